/*
 * Holds one charge against a contract as a serializable bean: its id, contract, charge type, date,
 * amount, the user who entered it, a comment and a change time. The date is stored as a
 * java.util.Date and the deprecated Calendar accessors convert to and from it. Each Id/ID accessor
 * pair reads or writes the same field, so either spelling gives the same result.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Charge implements Serializable
{
    /**
     * -1 marks a charge that is not yet stored; ChargeManager.updateCharge inserts any charge
     * whose id is zero or below and then stores the generated key here.
     */
    private int id = -1;
    private int contractId;
    private int chargeTypeId;
    private Date date;
    /**
     * A new charge holds zero and an empty comment, so saving one without setting them writes 0
     * and an empty string rather than NULL; date starts null.
     */
    private BigDecimal summa = BigDecimal.ZERO;
    private int userId;
    private String comment = "";
    /**
     * Only filled from the time_change column when a row is read; ChargeManager.updateCharge never
     * writes it.
     */
    private String timeChange = null;

    public int getId()
    {
        return id;
    }

    @Deprecated
    public int getID()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    @Deprecated
    public void setID(int id)
    {
        this.id = id;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public void setUserID(int userID)
    {
        userId = userID;
    }

    @Deprecated
    public void setSumma(float summa)
    {
        // new BigDecimal(float) keeps the float's exact binary value, so 0.5f gives 0.5 but 0.1f
        // gives a long binary expansion.
        this.summa = new BigDecimal(summa);
    }

    public void setSumma(BigDecimal summa)
    {
        this.summa = summa;
    }

    public void setContractId(int contractId)
    {
        this.contractId = contractId;
    }

    public void setContractID(int contractID)
    {
        contractId = contractID;
    }

    @Deprecated
    public void setDate(Calendar date)
    {
        if(date != null)
        {
            this.date = date.getTime();
        }
        else
        {
            this.date = null;
        }
    }

    public void setChargeDate(Date date)
    {
        this.date = date;
    }

    public void setChargeTypeId(int chargeTypeId)
    {
        this.chargeTypeId = chargeTypeId;
    }

    public void setChargeTypeID(int chargeTypeID)
    {
        chargeTypeId = chargeTypeID;
    }

    @Deprecated
    public Calendar getDate()
    {
        // Returns a new GregorianCalendar on each call, in the default time zone, or null when no
        // date is set, so changing the result leaves this charge's date as it was.
        Calendar cal = null;
        if(date != null)
        {
            cal = new GregorianCalendar();
            cal.setTime(date);
        }
        return cal;
    }

    public Date getChargeDate()
    {
        return date;
    }

    public int getContractId()
    {
        return contractId;
    }

    public int getContractID()
    {
        return contractId;
    }

    public BigDecimal getSumma()
    {
        return summa;
    }

    public int getUserId()
    {
        return userId;
    }

    public int getUserID()
    {
        return userId;
    }

    public String getComment()
    {
        return comment;
    }

    public int getChargeTypeID()
    {
        return chargeTypeId;
    }

    public String getTimeChange()
    {
        return timeChange;
    }

    public void setTimeChange(String timeChange)
    {
        this.timeChange = timeChange;
    }

}
