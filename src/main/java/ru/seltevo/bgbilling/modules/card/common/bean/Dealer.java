/*
 * Serializable bean holding one dealer record with its login data, percentages, contract
 * references, modes and counters. It only stores values through getters and setters and checks
 * nothing. The id starts at -1 until a stored id is set, which lets callers tell a new record from
 * a saved one.
 */
package ru.seltevo.bgbilling.modules.card.common.bean;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Учетная запись дилера (строка card_dealer_<mid>). Новая запись имеет id = -1.
 */
public class Dealer implements Serializable
{
	private int id = -1;
	private int type;
	private String title;
	/**
	 * getDate1 and getDate2 return the stored Calendar objects themselves, so a caller that
	 * changes one changes this dealer's value.
	 */
	private Calendar date1;
	private Calendar date2;
	private String login;
	private String password;
	private String pt;
	private String comment;
	private int params;
	/**
	 * Stored as a String, and setIp accepts any text without parsing it.
	 */
	private String ip;
	private int canselTime;
	/**
	 * cardPercent and payPercent are float, so a value such as 0.1 is held only approximately.
	 */
	private float cardPercent;
	private float payPercent;
	private String cardContract;
	private String payContract;
	private int payComissionType;
	/**
	 * Defaults to 0 until set.
	 */
	private int contractId;
	private int allowcontractsMode;
	private int error;
	/**
	 * The three stat counters are plain ints set from outside; nothing here increments them.
	 */
	private int statRequest;
	private int statFinded;
	private int statPayed;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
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

	public String getLogin()
	{
		return login;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public String getPt()
	{
		return pt;
	}

	public void setPt( String pt )
	{
		this.pt = pt;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public int getParams()
	{
		return params;
	}

	public void setParams( int params )
	{
		this.params = params;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp( String ip )
	{
		this.ip = ip;
	}

	public int getCanselTime()
	{
		return canselTime;
	}

	public void setCanselTime( int canselTime )
	{
		this.canselTime = canselTime;
	}

	public float getCardPercent()
	{
		return cardPercent;
	}

	public void setCardPercent( float cardPercent )
	{
		this.cardPercent = cardPercent;
	}

	public float getPayPercent()
	{
		return payPercent;
	}

	public void setPayPercent( float payPercent )
	{
		this.payPercent = payPercent;
	}

	public String getCardContract()
	{
		return cardContract;
	}

	public void setCardContract( String cardContract )
	{
		this.cardContract = cardContract;
	}

	public String getPayContract()
	{
		return payContract;
	}

	public void setPayContract( String payContract )
	{
		this.payContract = payContract;
	}

	public int getPayComissionType()
	{
		return payComissionType;
	}

	public void setPayComissionType( int payComissionType )
	{
		this.payComissionType = payComissionType;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getAllowcontractsMode()
	{
		return allowcontractsMode;
	}

	public void setAllowcontractsMode( int allowcontractsMode )
	{
		this.allowcontractsMode = allowcontractsMode;
	}

	public int getError()
	{
		return error;
	}

	public void setError( int error )
	{
		this.error = error;
	}

	public int getStatRequest()
	{
		return statRequest;
	}

	public void setStatRequest( int statRequest )
	{
		this.statRequest = statRequest;
	}

	public void setStatFinded( int statFinded )
	{
		this.statFinded = statFinded;
	}

	public void setStatPayed( int statPayed )
	{
		this.statPayed = statPayed;
	}
}
