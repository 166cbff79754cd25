/*
 * Holds one prepaid card's data: module and record ids, code and PIN, dealer and sale date,
 * amount, validity dates, status, linked services, contract and activation date. Besides plain
 * accessors it checks a PIN and whether a date falls inside the validity period, builds a contract
 * name from the card code and a year, and renders a readable summary.
 */
package seltevo.billing.server.card.bean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * Карта предоплаченного обслуживания
 */
@XmlType(name="Card",namespace="http://ws.card.services.module.billing.seltevo")
public class Card
{
    /**
     * Values for status; a new card starts as CARD_LOCK.
     */
    public static final int CARD_LOCK=0;
    public static final int CARD_ACTIVE=1;
    public static final int CARD_ACTIVATE_CONTRACT=2;
    public static final int CARD_ACTIVATE_BALANCE=3;

    /**
     * Values for type; a new card defaults to TYPE_CURRENT_DB.
     */
    public final static int TYPE_CURRENT_DB = 1;
    public final static int TYPE_SUPER_DB = 2;

    private int type = TYPE_CURRENT_DB;
    /**
     * The numeric ids below start at -1 until they are set, while seriesId and dealerId start at
     * 0.
     */
    private int mid = -1;                                               // ID модуля
    private int id = -1;                                                // ID записи
    private int seriesId;
	private int cardCode = -1;                                          // код карты
	private String cardPinCode = null;                  			    // PIN-код карты
    private int dealerId;                                               // id диллера
    private Calendar dealerDate;                                        // дата сбыта карты диллеру
	/**
	 * The amount is held as a float.
	 */
	private float summa = 0;                    			            // Сумма на карте
	private Date dateBegin = null;                  			        // Дата начала действия карты
    private Date dateEnd = null;                        			    // Дата окончания действия карты
    private int status = CARD_LOCK;                                     // Статус карты
    private int servicePayID = -1;                                      // Услуга пополнеия для карты
    private int contractID = -1;                                        // ID договора
    private Date dateActivate = null;                                   // Дата активации карты
    private int payment_type = -1;                                      // зависимость оплаты
    private int pattern_id = -1;                                        // тип карт
    private int serviceActivateID = -1;                                 // Услуга для карты

    public String getCardPinCode() {
        return cardPinCode;
    }

    /**
     * проверка PIN-кода
     * @param value значение PIN-кода
     * @return  true если передан верный PIN-код иначе false
     */
    public boolean checkPinCode(String value)
    {
        // Returns false when either the given value or the stored PIN is null; otherwise it
        // compares them with case-sensitive equals, so "0123" and "123" differ.
        return value!=null&&getCardPinCode()!=null?value.equals(getCardPinCode()):false;
    }

    public void setID(int value)
    {
        id=value;
    }

    public int getID()
    {
        return id;
    }

    public void setCardCode(int value)
    {
        cardCode = value;
    }

    public  int getCardCode()
    {
        return cardCode;
    }

    public void setCardPinCode(String value)
    {
        cardPinCode = value;
    }

    public void setSumma(float value)
    {
        summa = value;
    }

    public float getSumma()
    {
        return summa;
    }

    public void setDateBegin(Date value)
    {
        dateBegin = value;
    }

    public Date getDateBegin()
    {
        return dateBegin;
    }

    public void setDateEnd(Date value)
    {
        dateEnd = value;
    }
        
    public Date getDateEnd()
    {
        return dateEnd;
    }

    public void setStatus(int value)
    {
        status = value;
    }
        
    public int getStatus()
    {
        return status;
    }

    public void setServicePayID(int servicePayID) {
        this.servicePayID = servicePayID;
    }

    public int getServicePayID()
    {
        return servicePayID;
    }

    public void setContractID(int value)
    {
        contractID = value;
    }
        
    public int getContractID()
    {
        return contractID;
    }    
    
    public void setDateActivate(Date value)
    {
        dateActivate = value;
    }
        
    public Date getDateActivate()
    {
        return dateActivate;
    }


    public boolean checkPeriod(Date value)
    {//значение должно лежать в пределах dateBegin - dateEnd
        // Both ends are inclusive and all three dates must be non-null. For example, with
        // dateBegin and dateEnd set to the same instant, only that exact instant passes, and a
        // card missing either date never passes.
        return value!=null&&dateBegin!=null&&!dateBegin.after(value)&&dateEnd!=null&&!value.after(dateEnd);
    }

    @Override
    public String toString() {
        // Null dates print as empty strings; other dates print as day.month.year, with the time
        // dropped. The summary also includes the PIN as stored.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        StringBuffer buf = new StringBuffer();
        buf.append("card [ id = ").append(getID())
                .append("; code = ").append(getCardCode())
                .append("; pinCode = ").append(cardPinCode)
                .append("; summa = ").append(getSumma())
                .append("; dateBegin = ").append(getDateBegin()==null?"":sdf.format(getDateBegin()))
                .append("; dateEnd = ").append(getDateEnd()==null?"":sdf.format(getDateEnd()))
                .append("; status = ").append(getStatus())
                .append("; sid_pay = ").append(servicePayID)
                .append("; sid_act = ").append(serviceActivateID)
                .append("; contractID = ").append(getContractID())
                .append("; dateActivate = ").append(getDateActivate()==null?"":sdf.format(getDateActivate()))
                .append(" ]");
        return buf.toString();
    }


    public int getPatternId() {
        return pattern_id;
    }

    public void setPatternId(int value) {
        pattern_id = value;
    }

    public void setPaymentType(int value) {
        payment_type = value;
    }

    public int getPaymentType() {
        return payment_type;
    }

    
    public int getMid()
    {
        return mid;
    }


    public void setMid(int mid)
    {
        this.mid = mid;
    }
    

    public int getServiceActivateID()
    {
        return serviceActivateID;
    }


    public void setServiceActivateID(int serviceActivateID)
    {
        this.serviceActivateID = serviceActivateID;
    }

    /**
     * Left-pads the card code with zeros to five digits, then adds a hyphen and the last two
     * digits of the year of time. For example, code 42 passes the <100, <1000 and <10000 checks,
     * so it gets three zeros and becomes K00042; code 7 gets four zeros, and code 123456 gets
     * none.
     */
    public String getContractName(Calendar time)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yy");
        StringBuffer title = new StringBuffer("K");
        if (getCardCode() < 10) {
            title.append('0');
        }
        if (getCardCode() < 100) {
            title.append('0');
        }
        if (getCardCode() < 1000) {
            title.append('0');
        }
        if (getCardCode() < 10000) {
            title.append('0');
        }
        title.append(getCardCode());
        title.append('-');
        title.append(sdf.format(time.getTime()));

        return title.toString();
    }


    public int getDealerId()
    {
        return dealerId;
    }


    public void setDealerId(int dealerId)
    {
        this.dealerId = dealerId;
    }
    

    public int getType()
    {
        return type;
    }


    public void setType(int type)
    {
        this.type = type;
    }


    public Calendar getDealerDate()
    {
        return dealerDate;
    }


    public void setDealerDate(Calendar dealerDate)
    {
        this.dealerDate = dealerDate;
    }


    public int getSeriesId()
    {
        return seriesId;
    }


    public void setSeriesId(int seriesId)
    {
        this.seriesId = seriesId;
    }
}
