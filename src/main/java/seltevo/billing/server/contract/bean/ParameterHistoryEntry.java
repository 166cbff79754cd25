/*
 * Write-only holder for one history row of a contract parameter: the value as text, the change
 * date and the user as a name string.
 */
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

	public void setValue( String value )
	{
		this.value = value;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public void setUser( String user )
	{
		this.user = user;
	}
}
