package seltevo.billing.server.admin.eventbus.event;

/**
 * Событие перезагруза таск сервиса.
 */
public class ScheduledTaskReloadEvent extends BillingBusEvent
{
	/**
	 * Carries no data. Receivers act on the event type alone.
	 */
	public ScheduledTaskReloadEvent()
	{		
	}
}
