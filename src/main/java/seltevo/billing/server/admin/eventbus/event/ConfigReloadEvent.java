package seltevo.billing.server.admin.eventbus.event;

/**
 * Событие рестарта настроек модуля.
 */
public class ConfigReloadEvent extends BillingBusEvent {

	/**
	 * Module whose configuration EventBusListener reloads via reloadConfig.
	 */
	private int moduleId;
	
	/**
	 * @param moduleId - id модуля.
	 */
	public ConfigReloadEvent(int moduleId)
	{
		this.moduleId = moduleId;
	}
	
	/**
	 * @return id модуля, чью конфигурацию нужно перестартовать
	 */
	public int getModuleId()
	{
		return moduleId;
	}
}
