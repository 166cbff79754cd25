/*
 * Handles bus batches in this process: a ScriptFlushEvent flushes the script machine cache, and a
 * ConfigReloadEvent reloads the configuration of its module id. Other event types are ignored.
 */
package seltevo.billing.server.admin.eventbus;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.ConfigReloadEvent;
import seltevo.billing.server.admin.eventbus.event.ScriptFlushEvent;
import seltevo.billing.server.script.bean.ScriptMachineManager;

import java.sql.Connection;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Слушатель биллинговой шины.
 * Сбрасывает кэш скриптов и перезагружает конфигурацию модулей.
 */
public class EventBusListener implements BillingEventBusListener
{
	
	protected static Logger log = Logger.getLogger(EventBusListener.class);
	
	@Override
	public void eventOccured(List<BillingBusEvent> eventList)
	{
        // One pooled connection serves the whole batch and is closed in finally, even when the
        // batch holds no config reload.
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try
        {
	        // An exception from one event stops the rest of the batch, and each ScriptFlushEvent
	        // in the batch flushes the cache again.
	        for(BillingBusEvent event : eventList)
	        	if (event instanceof ScriptFlushEvent)
	        		ScriptMachineManager.getManager().flushCache();
	        	else if (event instanceof ConfigReloadEvent)
	        		Setup.getSetup().reloadConfig(con, ((ConfigReloadEvent) event).getModuleId());
        }
        catch(Exception e)
        {
        	log.error(e.getMessage(), e);
        }
        finally
        {
        	ServerUtils.closeConnection(con);
        }
	}

}
