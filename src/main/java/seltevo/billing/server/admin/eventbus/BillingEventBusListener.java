package seltevo.billing.server.admin.eventbus;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

import java.util.List;

/**
 * Интерфейс биллингового подписчика шины.
 * Используется для получения событий шины.
 */
public interface BillingEventBusListener
{

    /**
     * Оповестить подписчика об опубликованных событиях.
     * @param event - опубликованные события на шине.
     */
    void eventOccured(List<BillingBusEvent> event);
}
