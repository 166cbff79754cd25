/*
 * Serializable holder that links a contract to a tariff plan group for the period date1 to date2,
 * with a comment; it only stores values through getters and setters.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Связка контракта с группой тариф. планов
 */
public class ContractTariffGroup implements Serializable
{
    private int ID;
    private int contractID;
    private int tariffGroupID;
    /**
     * The getters return the stored Calendar objects themselves, so changes to them show up here.
     */
    private Calendar date1;
    private Calendar date2;
    /**
     * Defaults to an empty string, so a new object returns a non-null comment.
     */
    private String comment = "";

    public int getID()
    {
        return ID;
    }

    public void setID(int ID)
    {
        this.ID = ID;
    }

    public int getTariffGroupID()
    {
        return tariffGroupID;
    }

    public void setTariffGroupID(int tariffGroupID)
    {
        this.tariffGroupID = tariffGroupID;
    }

    public void setDate2(Calendar date2)
    {
        this.date2 = date2;
    }

    public void setDate1(Calendar date1)
    {
        this.date1 = date1;
    }

    public void setContractID(int contractID)
    {
        this.contractID = contractID;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public Calendar getDate1()
    {
        return date1;
    }

    public Calendar getDate2()
    {
        return date2;
    }

    public int getContractID()
    {
        return contractID;
    }

    public String getComment()
    {
        return comment;
    }
}
