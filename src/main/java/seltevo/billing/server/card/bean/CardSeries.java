/*
 * Holds one card series' settings: its id, title, sum, payment type, two dates, contract pattern
 * and two service ids. It also holds display titles for the referenced items and an int freeCard,
 * all behind plain getters and setters that do no checks.
 */
package seltevo.billing.server.card.bean;

import java.util.Calendar;

public class CardSeries
{
	private int id;
	private String title;
	/**
	 * The sum is a float, the same type Card uses for summa.
	 */
	private float summ;
	private int paymentTypeId;
	/**
	 * The setters store the Calendar reference itself, so later changes the caller makes to that
	 * object show through here.
	 */
	private Calendar date1;
	private Calendar date2;
	/**
	 * These ids pair with the title fields below; the class sets neither one from the other.
	 */
	private int contractPatternId;
	private int serviceBalance;
	private int serviceActivate;
	//--attributes---------------------------------------------
	private String paymentTypeTitle;
	private String contractPatternTitle;
	private String serviceBalanceTitle;
	private String serviceActivateTitle;
	private int freeCard;
//---getters/setters------------------------------------------
	/**
	 * @return the freeCard
	 */
	public int getFreeCard()
	{
		return freeCard;
	}

	/**
	 * @param freeCard the freeCard to set
	 */
	public void setFreeCard(int freeCard)
	{
		this.freeCard = freeCard;
	}

	public int getContractPatternId()
	{
		return contractPatternId;
	}

	public void setContractPatternId(int contractPatternId)
	{
		this.contractPatternId = contractPatternId;
	}

	public Calendar getDate1()
	{
		return date1;
	}

	public void setDate1(Calendar date1)
	{
		this.date1 = date1;
	}

	public Calendar getDate2()
	{
		return date2;
	}

	public void setDate2(Calendar date2)
	{
		this.date2 = date2;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getPaymentTypeId()
	{
		return paymentTypeId;
	}

	public void setPaymentTypeId( int paymentTypeId )
	{
		this.paymentTypeId = paymentTypeId;
	}

	public int getServiceActivate()
	{
		return serviceActivate;
	}

	public void setServiceActivate( int serviceActivate )
	{
		this.serviceActivate = serviceActivate;
	}

	public int getServiceBalance()
	{
		return serviceBalance;
	}

	public void setServiceBalance( int serviceBalance )
	{
		this.serviceBalance = serviceBalance;
	}

	public float getSumm()
	{
		return summ;
	}

	public void setSumm(float summ)
	{
		this.summ = summ;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getContractPatternTitle()
	{
		return contractPatternTitle;
	}

	public void setContractPatternTitle( String contractPatternTitle )
	{
		this.contractPatternTitle = contractPatternTitle;
	}

	public String getPaymentTypeTitle()
	{
		return paymentTypeTitle;
	}

	public void setPaymentTypeTitle( String paymentTypeTitle )
	{
		this.paymentTypeTitle = paymentTypeTitle;
	}

	public String getServiceActivateTitle()
	{
		return serviceActivateTitle;
	}

	public void setServiceActivateTitle( String serviceActivateTitle )
	{
		this.serviceActivateTitle = serviceActivateTitle;
	}

	public String getServiceBalanceTitle()
	{
		return serviceBalanceTitle;
	}

	public void setServiceBalanceTitle( String serviceBalanceTitle )
	{
		this.serviceBalanceTitle = serviceBalanceTitle;
	}	
}
