/*
 * Mutable holder for one contract memo: owning contract, author user id, time, subject, text and a
 * visibility flag. Time can be set but has no getter in this class.
 */
package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * Заметка договора (строка contract_comment). Новая заметка имеет id <= 0.
 */
public class ContractMemo
{
	/**
	 * Defaults to 0, which under the id <= 0 rule counts as a memo not yet stored.
	 */
	private int id;
	private int contractId;
	private Date time;
	private int userId;
	private String subject;
	private String comment;
	/**
	 * False by default until setVisibled is called.
	 */
	private boolean visibled;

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

	public void setTime( Date time )
	{
		this.time = time;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject( String subject )
	{
		this.subject = subject;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public boolean isVisibled()
	{
		return visibled;
	}

	public void setVisibled( boolean visibled )
	{
		this.visibled = visibled;
	}
}
