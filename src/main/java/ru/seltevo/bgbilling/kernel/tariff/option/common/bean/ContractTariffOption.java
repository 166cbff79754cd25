/*
 * Serializable bean for one tariff option connected to a contract, filled from a
 * contract_tariff_option row with the option title joined in. It has no logic of its own.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Опция тарифа, подключенная договору (строка contract_tariff_option).
 * Опция действует с timeFrom до timeTo (не включая; null - без конца).
 */
public class ContractTariffOption implements Serializable
{
	private int id;
	private int optionId;
	/**
	 * Taken from tariff_option by a LEFT JOIN, so it is null when that row is missing.
	 */
	private String optionTitle;
	/**
	 * Filled from activated_time and deactivated_time; validity checks use timeFrom and timeTo,
	 * not these fields.
	 */
	private Date activatedTime;
	private Date deactivatedTime;
	/**
	 * ContractTariffOptionList.isActive compares this value with before(), so a null here throws
	 * there whenever a non-null end time is checked.
	 */
	private Date timeFrom;
	private Date timeTo;
	/**
	 * Read with getBigDecimal, so it is null when the column is SQL NULL.
	 */
	private BigDecimal summa;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getOptionId()
	{
		return optionId;
	}

	public void setOptionId( int optionId )
	{
		this.optionId = optionId;
	}

	public String getOptionTitle()
	{
		return optionTitle;
	}

	public void setOptionTitle( String optionTitle )
	{
		this.optionTitle = optionTitle;
	}

	public Date getActivatedTime()
	{
		return activatedTime;
	}

	public void setActivatedTime( Date activatedTime )
	{
		this.activatedTime = activatedTime;
	}

	public Date getDeactivatedTime()
	{
		return deactivatedTime;
	}

	public void setDeactivatedTime( Date deactivatedTime )
	{
		this.deactivatedTime = deactivatedTime;
	}

	public Date getTimeFrom()
	{
		return timeFrom;
	}

	public void setTimeFrom( Date timeFrom )
	{
		this.timeFrom = timeFrom;
	}

	public Date getTimeTo()
	{
		return timeTo;
	}

	public void setTimeTo( Date timeTo )
	{
		this.timeTo = timeTo;
	}

	public BigDecimal getSumma()
	{
		return summa;
	}

	public void setSumma( BigDecimal summa )
	{
		this.summa = summa;
	}
}
