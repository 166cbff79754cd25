/*
 * Serializable holder for one contract object: its id, owning contract, object type id and the
 * dates date1 and date2, all read and written through getters and setters. ObjectManager fills it
 * from the object table and writes it back there.
 */
package seltevo.billing.server.contract.object.bean;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Объект договора (строка object). Новый объект имеет id <= 0.
 */
public class ContractObject implements Serializable
{
	private int id;
	private int contractId;
	private int typeId;
	/**
	 * ObjectManager fills both dates through TimeUtils.convertDateToCalendar, so what a null
	 * column becomes depends on that helper.
	 */
	private Calendar date1;
	private Calendar date2;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
	}

	public Calendar getDate1()
	{
		return date1;
	}

	public void setDate1( Calendar date1 )
	{
		this.date1 = date1;
	}

	public Calendar getDate2()
	{
		return date2;
	}

	public void setDate2( Calendar date2 )
	{
		this.date2 = date2;
	}
}
