package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Значение параметра договора типа e-mail (строка contract_parameter_type_3).
 * В поле email может быть несколько адресов через запятую.
 */
public class ContractEmailParamValue
	implements Serializable
{
	private int emailId;
	private String email;
	/**
	 * Коды рассылок (contract_parameter_type_3_mail.mailid), на которые подписан адрес.
	 */
	private Set<Integer> mailSet = new HashSet<Integer>();

	public int getEmailId()
	{
		return emailId;
	}

	public void setEmailId( int emailId )
	{
		this.emailId = emailId;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail( String email )
	{
		this.email = email;
	}

	public Set<Integer> getMailSet()
	{
		return mailSet;
	}

	/**
	 * Адреса из поля email по одному, без пустых.
	 */
	public Vector<String> getEmailVector()
	{
		Vector<String> result = new Vector<String>();
		if( email != null )
		{
			for( String address : email.split( "[,;\\s]+" ) )
			{
				if( address.length() > 0 )
				{
					result.add( address );
				}
			}
		}
		return result;
	}
}
