package seltevo.billing.server.tariff.voice.bean;

/**
 * Строка карты зон: префикс номера и зона, в которую он попадает.
 */
public class ZoneMapItem
{
	private String code;
	private int zone;

	public ZoneMapItem( String code, int zone )
	{
		this.code = code;
		this.zone = zone;
	}

	public String getCode()
	{
		return code;
	}

	public int getZone()
	{
		return zone;
	}
}
