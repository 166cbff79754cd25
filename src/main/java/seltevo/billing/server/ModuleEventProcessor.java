/*
 * Event dispatcher plugged into the kernel event processor that chooses which module instances an
 * event reaches and calls moduleAction on each. A mid other than "no" names one module; with "no",
 * targets come from the created contract's pattern or from the contract's module set, and kernel
 * modules are added for events not tied to a module. The result is true only when every call
 * succeeded.
 */
package seltevo.billing.server;

import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.ExtraEventProcessor;
import seltevo.billing.server.script.bean.event.system.ContractCreateEvent;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.Utils;

/**
 * Передаёт события модулям (moduleAction): при mid "no" - модулям ядра и всем модулям договора
 * (создаваемого договора - модулям шаблона), иначе только модулю mid. Событие модуля
 * (moduleId не 0) получает только этот модуль.
 */
public class ModuleEventProcessor
	implements ExtraEventProcessor
{
	private static final Logger log = Logger.getLogger( ModuleEventProcessor.class );

	@Override
	public boolean processEvent( DefaultServerSetup setup, Connection con, Event event, String mid )
	{
		List<Integer> mids = new ArrayList<Integer>();
		if( !"no".equals( mid ) )
		{
			mids.add( Utils.parseInt( mid, -1 ) );
		}
		else if( event instanceof ContractCreateEvent )
		{
			for( String patternMid : ( (ContractCreateEvent)event ).getPattern().getModuleList() )
			{
				mids.add( Utils.parseInt( patternMid, -1 ) );
			}
		}
		else
		{
			mids.addAll( new ModuleAndServiceManager( con ).getContractModuleSet( event.getContractId() ) );
		}

		boolean result = true;
		// Kernel modules are called with mid 0, and only for events whose own moduleId is 0.
		if( "no".equals( mid ) && event.getModuleId() == 0 )
		{
			for( ApplicationModule module : Server.getKernelModules() )
			{
				result &= moduleAction( module, con, 0, event );
			}
		}
		for( int moduleId : mids )
		{
			ApplicationModule module = Server.getModuleInstance( moduleId );
			// Mids without a loaded instance are skipped, and an event with a moduleId reaches
			// only that mid.
			if( module != null && ( event.getModuleId() == 0 || event.getModuleId() == moduleId ) )
			{
				// &= does not short-circuit, so every later module is still called after a
				// failure.
				result &= moduleAction( module, con, moduleId, event );
			}
		}
		return result;
	}

	private boolean moduleAction( ApplicationModule module, Connection con, int mid, Event event )
	{
		try
		{
			module.moduleAction( con, mid, event );
			return true;
		}
		catch( Exception e )
		{
			// Failures are logged and reported as false instead of thrown, so one module cannot
			// stop the rest.
			log.error( "Module " + module.getClass().getName() + " mid=" + mid + ": " + e.getMessage(), e );
			return false;
		}
	}
}
