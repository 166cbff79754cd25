package seltevo.billing.server.dialup.bean.event;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.script.bean.event.Event;

import java.util.Calendar;

/**
 * Класс события запроса периода действия логина. Соответсвует событию
 * {@link seltevo.billing.server.dialup.bean.event.DialUpEventNumbers#OPEN_PERIOD_REQUEST_EVENT}
 */

public class OpenPeriodRequestEvent extends Event
{

    /**
     * Stays false until setProcessed is called; nothing in this class changes it on its own.
     */
    private boolean processed = false; // true - если период открыт, иначе -
    // false.
    private Contract contract;
    /**
     * requestDate, periodStart and periodEnd start as null and are filled only through the
     * setters. Check isProcessed before relying on the period dates.
     */
    private Calendar requestDate;
    private Calendar periodStart;
    private Calendar periodEnd;
    private String loginName;

    /**
     * Конструктор.
     *
     * @param contract - договор, для которого требуется открыть новый период.
     * @param loginName - имя логина, вызывающего событие.
     */
    public OpenPeriodRequestEvent(int mid, Contract contract, String loginName)
    {
        this.moduleId = mid;
        // contract must not be null: its id is read here, and a null contract throws
        // NullPointerException from the constructor.
        this.contractId = contract.getID();
        this.contract = contract;
        typeId = DialUpEventNumbers.OPEN_PERIOD_REQUEST_EVENT;
        // loginName is stored as passed and may be null; nothing here checks it.
        this.loginName = loginName;
    }

    /**
     * Вернет дату запроса периода открытия.
     *
     * @return
     */
    public Calendar getRequestDate()
    {
        return requestDate;
    }

    /**
     * Возвращает признак обработки события - открыт период или нет.
     *
     * @return
     */
    public boolean isProcessed()
    {
        return processed;
    }

    /**
     * Возвращает дату начала открытого периода.
     *
     * @return
     */
    public Calendar getPeriodStart()
    {
        return periodStart;
    }

    /**
     * Устанавливает дату окончания.
     *
     */
    public void setPeriodEnd(Calendar periodEnd)
    {
        this.periodEnd = periodEnd;
    }

    /**
     * Устанавливает дату запроса.
     *
     * @param requestDate
     */
    public void setRequestDate(Calendar requestDate)
    {
        this.requestDate = requestDate;
    }

    /**
     * Устанавливает обработанность события.
     *
     * @param processed
     */
    public void setProcessed(boolean processed)
    {
        this.processed = processed;
    }

    /**
     * Устанавливает начало периода.
     *
     * @param periodStart
     */
    public void setPeriodStart(Calendar periodStart)
    {
        this.periodStart = periodStart;
    }

    /**
     * Вернет дату окончания периода.
     *
     * @return
     */
    public Calendar getPeriodEnd()
    {
        return periodEnd;
    }

    /**
     * Вернет имя логина, вызвавшего событие.
     *
     * @return
     */
    public String getLoginName()
    {
        return loginName;
    }

    /**
     * Вернет договор, для которого будет открыт период.
     *
     * @return
     */
    public Contract getContract()
    {
        return contract;
    }
}
