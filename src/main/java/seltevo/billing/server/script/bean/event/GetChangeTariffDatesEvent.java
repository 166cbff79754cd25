/*
 * Event asking handlers for the dates on which a contract may change tariff within a tariff group.
 * It supplies a reference date and the source and target tariff IDs.
 */
package seltevo.billing.server.script.bean.event;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;

/**
 * событие получения дат возможной смены тарифа
 */
public class GetChangeTariffDatesEvent extends Event
{
	private Date date;

	private TariffGroup tariffGroup;

	/**
	 * Stays null until a handler calls setDateList, so getDateList can return null.
	 */
	private List<Date> dateList;

	// идентификатор тарифа на который производится смена
	private int toTariffId = -1;
	// идентификатор тарифа с которого производится смена
	private int fromTariffId = -1;

	public GetChangeTariffDatesEvent(int UserID, int cid, TariffGroup tariffGroup, Date date, int fromTariffId,
			int toTariffId)
	{
		this.userId = UserID;
		moduleId = 0;
		typeId = KernelEventNumbers.GET_TARIFF_CHANGE_DATES;
		this.date = date;
		this.contractId = cid;
		this.tariffGroup = tariffGroup;
		// Both tariff IDs are stored as given; the constructor overwrites the -1 initial values.
		this.toTariffId = toTariffId;
		this.fromTariffId = fromTariffId;

	}

	public List<Date> getDateList()
	{
		return dateList;
	}

	public void setDateList(List<Date> dateList)
	{
		this.dateList = dateList;
	}

	public Date getDate()
	{
		return date;
	}

	public TariffGroup getTariffGroup()
	{
		return tariffGroup;
	}

	public int getToTariffId()
	{
		return toTariffId;
	}

	public int getFromTariffId()
	{
		return fromTariffId;
	}

}
