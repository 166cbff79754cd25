package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** 
 * Оплата услуг.
 */
public class Payment implements Serializable
{
	/**
	 * ID платежа.
	 */
	private int id = -1;

	/**
	 * пользователь, добавивший платеж.
	 */
	private int userID = -1;

	/**
	 * ID договора, для платежа.
	 */
	private int contractID = -1;

	/**
	 * ID типа платежа.
	 */
	private int paymentTypeID = -1;

	/**
	 * Период к которому относится.
	 */
	private Date date = null;

	/**
	 * Описание.
	 */
	private String comment = "";

	/**
	 *	Сумма платежа.
	 */
	private BigDecimal summa = BigDecimal.ZERO;
	
	private String timeChange = null;

	/**
	 * Конструктор.
	 */
	public Payment()
	{
	}

	/**
	 * Получить идентификатор платежа.
	 */
	public int getID()
	{
		// Returns -1 until setID is called; the other ids also start at -1.
		return id;
	}

	/**
	 * Установить идентификатор платежа.
	 * @param id
	 */
	public void setID(int id)
	{
		this.id = id;
	}

	/**
	 * получить ID типа платежа.
	 */
	public int getPaymentTypeID()
	{
		return paymentTypeID;
	}

	/**
	 * Установить ID типа платежа.
	 * @param paymentTypeID
	 */
	public void setPaymentTypeID(int paymentTypeID)
	{
		this.paymentTypeID = paymentTypeID;
	}

	/**
	 * Установить описание платежа.
	 * @param comment
	 */
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * Установить пользователя, добавившего платеж.
	 * @param userID
	 */
	public void setUserID(int userID)
	{
		this.userID = userID;
	}

	/**
	 * Установить сумму платежа.
	 * @param summa
	 */
	@Deprecated
	public void setSumma(float summa)
	{
		// new BigDecimal(float) keeps the exact binary value, so 0.1f becomes
		// 0.100000001490116119384765625, not 0.1.
		this.summa = new BigDecimal( summa );
	}

	/**
	 * Установить сумму платежа.
	 * @param summa
	 */
	@Deprecated
	public void setSumma(double summa)
	{
		this.summa = new BigDecimal( summa );
	}

	/**
	 * Установить сумму платежа.
	 * @param summa
	 */
	public void setSumma(BigDecimal summa)
	{
		// Accepts null, after which getSumma returns null instead of the ZERO default.
		this.summa = summa;
	}

	/**
	 *	Установить ID договора, для которого добавлен платеж.
	 */
	public void setContractID( int contractID )
	{
		this.contractID = contractID;
	}

	/**
	 *  Установить дату.
	 */
	@Deprecated
	public void setDate(Calendar date)
	{
		if (date != null)
		{
			// Keeps only the instant, so later changes to the Calendar do not reach this payment.
			this.date = date.getTime();
		}
		else
		{
			this.date = null;
		}
	}
	
	public void setDate(Date date)
	{
		// The Date is stored as passed, so later changes to it show through getPaymentDate.
		this.date = date;
	}

	/**
	 * Получить дату.
	 */
	@Deprecated
	public Calendar getDate()
	{
		Calendar calendar = null;

		if (date != null)
		{
			// Builds a new calendar in the default time zone on each call, so changing it does not
			// alter the stored date. Returns null when no date is set.
			calendar = new GregorianCalendar();
			calendar.setTime(date);
		}

		return calendar;
	}
	
	public Date getPaymentDate()
	{
		return date;
	}

	/**
	 *	Получить идентификатор контракта.
	 */
	public int getContractID()
	{
		return contractID;
	}

	/**
	 * Получить сумму платежа.
	 */
	public BigDecimal getSumma()
	{
		return summa;
	}

	/**
	 *	Получить идентификатор пользователя, добавившего данную запись в базу.
	 */
	public int getUserID()
	{
		return userID;
	}

	/**
	 *	Получить комментарий к платежу.
	 */
	public String getComment()
	{
		return comment;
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
