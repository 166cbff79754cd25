/*
 * Mutable holder for one scheduled change of a contract limit: the contract, the date it applies,
 * the user who created it, the amount and a flag for tasks created by the contract. id and
 * createByContract can only be written here.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Задача на изменение лимита договора на дату (строка contract_limit_period).
 * subSumm - величина, на которую лимит изменится в эту дату.
 */
public class LimitChangeTask
{
	private int id;
	private int contractId;
	/**
	 * Stored by reference; changing the passed Calendar later moves the task date too.
	 */
	private Calendar date;
	private int userId;
	/**
	 * Its sign is not checked here, so the direction of the change depends only on the value
	 * passed in.
	 */
	private BigDecimal subSumm;
	private boolean createByContract;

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

	public Calendar getDate()
	{
		return date;
	}

	public void setDate( Calendar date )
	{
		this.date = date;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public BigDecimal getSubSumm()
	{
		return subSumm;
	}

	public void setSubSumm( BigDecimal subSumm )
	{
		this.subSumm = subSumm;
	}

	public void setCreateByContract( boolean createByContract )
	{
		this.createByContract = createByContract;
	}
}
