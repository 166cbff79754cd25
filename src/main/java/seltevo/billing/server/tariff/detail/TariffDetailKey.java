package seltevo.billing.server.tariff.detail;

/**
 * Ключ детальной агрегации: договор, тип стоимости, услуга.
 * Равен любому ключу (и значению) с теми же полями.
 */
public class TariffDetailKey
{
	public final int cid;
	public final int typeId;
	public final int serviceId;

	public TariffDetailKey( int cid, int typeId, int serviceId )
	{
		this.cid = cid;
		this.typeId = typeId;
		this.serviceId = serviceId;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( !(obj instanceof TariffDetailKey) )
			return false;

		TariffDetailKey key = (TariffDetailKey)obj;
		return cid == key.cid && typeId == key.typeId && serviceId == key.serviceId;
	}

	@Override
	public int hashCode()
	{
		return (cid * 31 + typeId) * 31 + serviceId;
	}
}
