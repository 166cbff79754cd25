package seltevo.billing.server.admin.eventbus.event;

import java.io.Serializable;

/**
 * Базовое биллинговое событие на шине.
 */
public abstract class BillingBusEvent implements Serializable
{

}
