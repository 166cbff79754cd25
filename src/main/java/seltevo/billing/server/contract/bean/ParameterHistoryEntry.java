package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * Запись истории изменения параметра договора.
 */
public class ParameterHistoryEntry
{
	private String value;
	private Date date;
	private String user;

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser( String user )
	{
		this.user = user;
	}
}
