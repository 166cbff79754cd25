package seltevo.billing.server.admin.eventbus.event;

/**
 * Событие флеша скриптовой машины.
 */
public class ScriptFlushEvent extends BillingBusEvent
{
	/**
	 * No fields. EventBusListener flushes the script cache when it receives one.
	 */
	public ScriptFlushEvent()
	{
	}
}
