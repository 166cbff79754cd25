/*
 * Holds one status period of a contract: the contract id, a numeric status code, an optional
 * dateFrom..dateTo range and a comment. Several deprecated accessors read and write the same two
 * Date fields, either directly or through Calendar conversion. statusToString turns a status code
 * into its display label.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ContractStatus implements Serializable{
    private int id;
    private int contractId;
    private int status;
    private Date dateFrom;
    private Date dateTo;
    /**
     * Starts empty, so the comment stays non-null until setComment(null) is called.
     */
    private String comment = "";

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }
    @Deprecated
	public Calendar getDate1() {
		// Builds a new GregorianCalendar in the default time zone on each call, and returns null
		// when no start date is set.
		Calendar calendar = null;
		if(dateFrom!=null){
			calendar = new GregorianCalendar();
			calendar.setTime(dateFrom);
		}
		return calendar;
	}
    @Deprecated
	public Date getFromDate(){
    	return dateFrom;
    }
    @Deprecated
    public void setDate1(Calendar date) {
		// Cleared first, so a null Calendar leaves dateFrom null instead of keeping the old value.
		dateFrom = null;
		if(date!=null)
			dateFrom = date.getTime();
	}
    @Deprecated
    public void setFromDate(Date date){
    	dateFrom = date;
    }
	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom)
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo(Date dateTo)
	{
		this.dateTo = dateTo;
	}
	@Deprecated
	public Calendar getDate2() {
		Calendar calendar = null;
		if(dateTo!=null){
			calendar = new GregorianCalendar();
			calendar.setTime(dateTo);
		}
		return calendar;
	}
    @Deprecated
	public Date getToDate(){
    	return dateTo;
    }
    @Deprecated
	public void setDate2(Calendar date) {
		dateTo = null;
		if(date!=null)
			dateTo = date.getTime();
	}
    @Deprecated
    public void setToDate(Date date){
    	dateTo = date;
    }
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public ContractStatus clone(){
        // Every field except id is copied. The copy gets id 0, and its Date objects are shared
        // with the original.
        ContractStatus result = new ContractStatus();
        result.setContractId(this.contractId);
        result.setComment(this.comment);
        result.setDateFrom(this.dateFrom);
        result.setDateTo(this.dateTo);
        result.setId(0);
        result.setStatus(this.status);
        return(result);
    }

    //===========================================================

    public final static String statusToString(int status){
        // Codes 0 to 5 get labels. Any other code falls through the switch and is returned as its
        // decimal text, so 7 gives "7".
        String result = String.valueOf(status);
        switch(status){
            case 0: result = "активен"; break;
            case 1: result = "в отключении"; break;
            case 2: result = "отключен"; break;
            case 3: result = "закрыт"; break;
            case 4: result = "приостановлен"; break;
            case 5: result = "в подключении"; break;
        }
        return result;
    }
}
