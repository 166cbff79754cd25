/*
 * Mutable record of one contract status change: the user who made it, the logged date, the status
 * code, a comment, the contract id and two further dates, date1 and date2. Every field except id
 * has a getter and a setter; id can only be set.
 */
package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * Запись лога изменения статуса договора (строка contract_status_log).
 */
public class ContractStatusLog
{
	private int id;
	private int userId;
	private Date date;
	private int status;
	private String comment;
	private int cid;
	/**
	 * date1 and date2 are separate from date and are stored by reference, so changing a passed
	 * Date later changes this record too.
	 */
	private Date date1;
	private Date date2;

	public void setId( int id )
	{
		this.id = id;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public int getCid()
	{
		return cid;
	}

	public void setCid( int cid )
	{
		this.cid = cid;
	}

	public Date getDate1()
	{
		return date1;
	}

	public void setDate1( Date date1 )
	{
		this.date1 = date1;
	}

	public Date getDate2()
	{
		return date2;
	}

	public void setDate2( Date date2 )
	{
		this.date2 = date2;
	}
}
