/*
 * Identifier of one zone map, holding only its id, fixed at construction.
 */
package seltevo.billing.server.tariff.voice.bean;

/**
 * Карта зон модуля.
 */
public class ZoneMap
{
	private int id;

	public ZoneMap( int id )
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
}
