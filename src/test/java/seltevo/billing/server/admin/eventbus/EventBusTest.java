/*
 * Tests the billing event bus on the running server. An event published here must reach both a
 * listener registered in this process and a separate JVM started from the nested tester class.
 * ScriptFlushEvent and ConfigReloadEvent must also refresh the cached script functions and module
 * config. Each test cleans up in finally, either by removing the listener and killing the child
 * process or by deleting the rows it inserted.
 */
package seltevo.billing.server.admin.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.waitFor;

import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.TestUtils;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.ConfigReloadEvent;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;
import seltevo.billing.server.admin.eventbus.event.ScriptFlushEvent;
import seltevo.billing.server.script.bean.FunctionManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Шина событий: событие, опубликованное сервером, доходит до слушателей в этом и в другом процессе.
 */
public class EventBusTest extends ServerTestBase
{
	@Test
	public void publishedEventReachesListenerAndTesterProcess() throws Exception
	{
		// stderr is merged into stdout so that the single reader thread below sees all of the
		// child's output.
		Process tester = TestUtils.javaProcess(tester.class).redirectErrorStream(true).start();
		final AtomicInteger lines = new AtomicInteger();
		final BufferedReader out = new BufferedReader(new InputStreamReader(tester.getInputStream(), "UTF-8"));
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Counts the child's lines reporting an arrived event. The loop ends when the
					// child's output closes, and read errors end it silently.
					for(String line; (line = out.readLine()) != null; )
						if(line.equals("Пришел эвент"))
							lines.incrementAndGet();
				}
				catch(Exception e)
				{}
			}
		}.start();
		// A copy-on-write list is used because the listener may add to it while the test thread
		// streams over it.
		final List<BillingBusEvent> received = new CopyOnWriteArrayList<BillingBusEvent>();
		BillingEventBusListener listener = new BillingEventBusListener()
		{
			@Override
			public void eventOccured(List<BillingBusEvent> events)
			{
				received.addAll(events);
			}
		};
		BillingEventBus.addBusEventListener(listener);
		try
		{
			// первый опрос процесса отдаёт события, уже лежащие в таблице
			Thread.sleep(4000);
			// The count is taken before publishing, so only events reported after this point
			// satisfy the later check.
			final int before = lines.get();
			// Contract id -5 separates this test's event from any real contract's event.
			BillingEventBus.publish(new LimitChangedEvent(-5, new BigDecimal("12.50")));

			waitFor(15, () -> received.stream().anyMatch(e -> e instanceof LimitChangedEvent && ((LimitChangedEvent)e).getContractId() == -5));
			// Takes the last LimitChangedEvent received, since reduce keeps the later element of
			// each pair.
			LimitChangedEvent event = (LimitChangedEvent)received.stream().filter(e -> e instanceof LimitChangedEvent).reduce((a, b) -> b).get();
			assertEquals(new BigDecimal("12.50"), event.getNewLimit());
			// waitFor only returns the condition and never fails by itself, so the assertion after
			// it is what fails the test on timeout.
			waitFor(15, () -> lines.get() > before);
			assertTrue(lines.get() > before);
		}
		finally
		{
			BillingEventBus.removeBusEventListener(listener);
			tester.destroy();
		}
	}

	@Test
	public void scriptFlushAndConfigReloadReachKernelListener() throws Exception
	{
		final Setup setup = Server.getSetupData();
		final Connection con = setup.getDBConnectionFromPool();
		int configId = 0, fid = 0;
		try
		{
			// Module 905 gets its own config row, so the reload touches a config that no other
			// module uses.
			configId = execute(con, "INSERT INTO module_config (config) VALUES ('e5.key=1')");
			execute(con, "INSERT INTO module (id, config_id, name, title) VALUES (905, ?, 'e5', 'e5')", configId);
			setup.reloadConfig(con, 905);
			assertEquals("1", setup.getModuleSetup(905).get("e5.key", ""));

			final FunctionManager functions = new FunctionManager(con);
			// This first call reads the functions for script 9505, module 0 and event 16 while
			// none exist. The later assertion expects that empty result to stay unchanged until
			// the flush.
			assertEquals(0, functions.getEventProcessFunctions(9505, 0, 0, 16).size());
			fid = execute(con, "INSERT INTO script_function (script_id, title, code) VALUES (9505, 'e5', '')");
			execute(con, "INSERT INTO script_function_event_type (fid, mid, event_id) VALUES (" + fid + ", '0', '16')");
			// The function rows and the config change are written straight to the database, so the
			// caches still hold the old values until bus events arrive.
			execute(con, "UPDATE module_config SET config='e5.key=2' WHERE id=" + configId);
			// до события шины - старые значения из кэшей
			assertEquals(0, functions.getEventProcessFunctions(9505, 0, 0, 16).size());
			assertEquals("1", setup.getModuleSetup(905).get("e5.key", ""));

			BillingEventBus.publish(new ScriptFlushEvent());
			BillingEventBus.publish(new ConfigReloadEvent(905));
			// Both caches must be refreshed before the 15-second timeout, which means the test
			// needs both published events to be handled.
			waitFor(15, () -> functions.getEventProcessFunctions(9505, 0, 0, 16).size() == 1 && "2".equals(setup.getModuleSetup(905).get("e5.key", "")));
			assertEquals(1, functions.getEventProcessFunctions(9505, 0, 0, 16).size());
			assertEquals("2", setup.getModuleSetup(905).get("e5.key", ""));
		}
		finally
		{
			// Deletes in reverse order of creation, removing child rows before the rows they point
			// to.
			execute(con, "DELETE FROM script_function_event_type WHERE fid=" + fid);
			execute(con, "DELETE FROM script_function WHERE id=" + fid);
			execute(con, "DELETE FROM module WHERE id=905");
			execute(con, "DELETE FROM module_config WHERE id=" + configId);
			ServerUtils.closeConnection(con);
		}
	}
}
