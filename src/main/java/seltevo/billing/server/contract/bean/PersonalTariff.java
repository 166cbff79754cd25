/*
 * Mutable holder for a personal tariff of a contract: title, the dates date1 and date2, a tree id,
 * a position and the contract id. contractId can only be read here and treeId only written.
 */
package seltevo.billing.server.contract.bean;

import java.util.Calendar;

/**
 * Персональный тариф договора (строка contract_tree_link). Новый тариф имеет id <= 0.
 */
public class PersonalTariff
{
	private int id;
	private String title;
	private Calendar date1;
	private Calendar date2;
	private int treeId;
	/**
	 * Plain ordering value; nothing here makes it unique among a contract's tariffs.
	 */
	private int pos;
	private int contractId;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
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

	public void setTreeId( int treeId )
	{
		this.treeId = treeId;
	}

	public int getPos()
	{
		return pos;
	}

	public void setPos( int pos )
	{
		this.pos = pos;
	}

	public int getContractId()
	{
		return contractId;
	}
}
