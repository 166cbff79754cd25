/*
 * Holds one link between a contract and a service: the contract id, the service id, an optional
 * dateFrom..dateTo range, a comment and, when it is loaded, the service title.
 * ContractServiceManager fills and saves these beans. The deprecated Calendar accessors convert to
 * and from the Date fields, so both styles read and write the same state.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ContractService implements Serializable
{
	private int	ID;
	private int	contractID;
	private int	serviceID;
	private Date dateFrom;
	private Date dateTo;
	private String	serviceTitle;
	/**
	 * Starts as an empty string, so getComment returns null only after setComment(null).
	 */
	private String	comment = "";

	public int getID()
	{
		return ID;
	}

	public void setID(int iD)
	{
		ID = iD;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setServiceID(int serviceID)
	{
		this.serviceID = serviceID;
	}

	public void setDateTo(Date date)
	{
		this.dateTo = date;
	}

	public void setDateFrom(Date date)
	{
		this.dateFrom = date;
	}

	public void setContractID(int contractID)
	{
		this.contractID = contractID;
	}

	public int getContractID()
	{
		return contractID;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public int getServiceID()
	{
		return serviceID;
	}

	/**
	 * @return Возвращает копирование объекта
	 */
    @Override
    public ContractService clone()
	{
		// The copy shares the same Date objects as the original, and its serviceTitle stays null.
		ContractService result = new ContractService();

		result.ID = this.ID;
		result.serviceID = this.serviceID;
		result.contractID = this.contractID;
		result.dateFrom = this.dateFrom;
		result.dateTo = this.dateTo;
		result.comment = this.comment;

		return(result);
	}
    @Deprecated
	public void setDate1(Calendar date1)
	{
		// A null Calendar clears dateFrom instead of being ignored.
		if(date1!=null)
			setDateFrom(date1.getTime());
		else
			setDateFrom(null);
	}
    @Deprecated
	public void setDate2(Calendar date2)
	{
		if(date2!=null)
			setDateTo(date2.getTime());
		else
			setDateTo(null);
	}
    @Deprecated
	public Calendar getDate1()
	{
		// Each call builds a new GregorianCalendar in the default time zone, so changing the
		// returned value does not alter the bean. A null result means no start date is set.
		Calendar cal = null;
		if(dateFrom !=null){
			cal = new GregorianCalendar();
			cal.setTime(dateFrom);
		}
		return cal;
	}
    @Deprecated
	public Calendar getDate2()
	{
		Calendar cal = null;
		if(dateTo !=null){
			cal = new GregorianCalendar();
			cal.setTime(dateTo);
		}
		return cal;
	}

	public String getServiceTitle()
	{
		return serviceTitle;
	}

	public void setServiceTitle(String serviceTitle)
	{
		this.serviceTitle = serviceTitle;
	}
	
	
	
}
