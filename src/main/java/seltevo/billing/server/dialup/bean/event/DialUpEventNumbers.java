package seltevo.billing.server.dialup.bean.event;

/**
 * Values written to Event.typeId by the dialup event classes. They must stay distinct, or handlers
 * cannot tell the events apart.
 */
public class DialUpEventNumbers
{
    /**
     * событие запроса периода со стороны сервера
     */
    public static final int OPEN_PERIOD_REQUEST_EVENT = 1;

    /**
     * событие отключение по недостатку баланса.
     */
    public static final int DISCONNECTED_BY_BALANCE_EVENT = 2;

}
