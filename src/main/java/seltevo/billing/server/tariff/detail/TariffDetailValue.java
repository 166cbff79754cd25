package seltevo.billing.server.tariff.detail;

/**
 * Значение детальной агрегации: объём и стоимость по ключу.
 * Хранится в карте под самим собой как ключом.
 */
public class TariffDetailValue
	extends TariffDetailKey
{
	public long amount;
	public double cost;
	/** false - запись "весь объём до узла", не суммируется с другими */
	public boolean notRangeAll;

	public TariffDetailValue( int cid, int typeId, int serviceId )
	{
		this( cid, typeId, serviceId, 0, 0, true );
	}

	public TariffDetailValue( int cid, int typeId, int serviceId, long amount, double cost )
	{
		this( cid, typeId, serviceId, amount, cost, true );
	}

	public TariffDetailValue( int cid, int typeId, int serviceId, long amount, double cost, boolean notRangeAll )
	{
		super( cid, typeId, serviceId );
		this.amount = amount;
		this.cost = cost;
		this.notRangeAll = notRangeAll;
	}
}
