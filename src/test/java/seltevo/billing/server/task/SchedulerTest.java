/*
 * Tests the server's scheduler against the real database and event bus. The periodic test inserts
 * scheduled_task rows whose day, month and weekday bit masks do or do not match today, publishes a
 * reload event, then polls the contract tables for the effects. The queue test puts a counting
 * RunTask and an unreadable row into scheduled_task_run, then checks that the task runs exactly
 * once and its row is removed. setUp and tearDown delete test rows by their fixed contract ids and
 * 'test=k6' params, and tearDown reloads the scheduler afterwards.
 */
package seltevo.billing.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.value;
import static seltevo.billing.server.TestUtils.waitFor;

import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.TestUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.ScheduledTaskReloadEvent;
import seltevo.billing.server.contract.ContractStatusSetter;
import seltevo.billing.server.contract.LimitRestorer;
import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Планировщик сервера: задачи из scheduled_task по маскам после ScheduledTaskReloadEvent
 * и очередь scheduled_task_run.
 */
public class SchedulerTest extends ServerTestBase
{
	private static final int CID = 960601, CID2 = 960602;
	/**
	 * Static so that each run counts no matter which CountingTask instance the scheduler executes.
	 */
	static final AtomicInteger runs = new AtomicInteger();

	private Connection con;

	@Before
	public void setUp() throws Exception
	{
		con = Server.getSetupData().getDBConnectionFromPool();
		cleanUp();
	}

	@After
	public void tearDown() throws Exception
	{
		cleanUp();
		// Reloads after the delete so the scheduler drops the test tasks.
		BillingEventBus.publish(new ScheduledTaskReloadEvent());
		ServerUtils.closeConnection(con);
	}

	private void cleanUp() throws Exception
	{
		execute(con, "DELETE FROM scheduled_task WHERE params LIKE 'test=k6%'");
		execute(con, "DELETE FROM contract WHERE id IN (?, ?)", CID, CID2);
		TestUtils.delete(con, "cid IN (" + CID + "," + CID2 + ")", "contract_limit_period", "contract_status", "log_contract_limit");
	}

	@Test
	public void periodicTasksRunByMasksAfterReload() throws Exception
	{
		Calendar now = new GregorianCalendar();
		// Each mask holds a single bit. Calendar weekdays map Monday..Sunday to bits 1..7, e.g.
		// Monday (2): (2+5)%7+1 = 1. Calendar.MONTH is zero-based, so January is bit 1. The second
		// task uses bit 2 (day 1) unless today is day 1, in which case it uses 4 (day 2), so it
		// never matches today.
		long dw = 1L << ((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1), dm = 1L << now.get(Calendar.DAY_OF_MONTH), mm = 1L << (now.get(Calendar.MONTH) + 1);
		// A close sum of -100 with a limit period that ended yesterday is what the matching
		// restorer task must undo.
		execute(con, "INSERT INTO contract (id, title, date1, closesumma) VALUES (" + CID + ", 'k6-sched', '2024-01-01', -100)");
		execute(con, "INSERT INTO contract_limit_period (cid, dt, value) VALUES (" + CID + ", CURDATE() - INTERVAL 1 DAY, -100)");
		execute(con, "INSERT INTO contract (id, title, date1, status) VALUES (" + CID2 + ", 'k6-sched2', '2024-01-01', 0)");
		// A pending status change dated yesterday; contract status stays 0 only if neither
		// status-setter task runs.
		execute(con, "INSERT INTO contract_status (cid, status, date1) VALUES (" + CID2 + ", 4, CURDATE() - INTERVAL 1 DAY)");
		// сегодня, этот день месяца и месяц - задача выполняется
		int id = execute(con, "INSERT INTO scheduled_task (class_name, dw, dm, mm, params) VALUES ('" + LimitRestorer.class.getName() + "', " + dw + ", " + dm + ", " + mm + ", 'test=k6')");
		// другой день месяца - не выполняется
		execute(con, "INSERT INTO scheduled_task (class_name, dm, params) VALUES ('" + ContractStatusSetter.class.getName() + "', " + (dm == 2 ? 4 : 2) + ", 'test=k6')");
		// выключена - не выполняется
		execute(con, "INSERT INTO scheduled_task (class_name, params, enabled) VALUES ('" + ContractStatusSetter.class.getName() + "', 'test=k6', 0)");

		BillingEventBus.publish(new ScheduledTaskReloadEvent());
		waitFor(20, () -> "0.00".equals(value(con, "SELECT closesumma FROM contract WHERE id=" + CID)));
		assertEquals("0.00", value(con, "SELECT closesumma FROM contract WHERE id=" + CID));
		assertEquals("0", value(con, "SELECT COUNT(*) FROM contract_limit_period WHERE cid=" + CID));
		waitFor(20, () -> "0".equals(value(con, "SELECT amount FROM scheduled_periodic_run WHERE id=" + id)));
		assertTrue(value(con, "SELECT description FROM scheduled_periodic_run WHERE id=" + id).endsWith("Задача восстановления лимитов."));
		// Extra time for any wrongly scheduled task to change the status.
		Thread.sleep(1000);
		assertEquals("0", value(con, "SELECT status FROM contract WHERE id=" + CID2));
	}

	@Test
	public void queuedTaskRunsOnceAndIsRemoved() throws Exception
	{
		runs.set(0);
		// The task and the broken row are committed together, so the scheduler sees both at once.
		con.setAutoCommit(false);
		new RunTaskDataManager(con).addTask(new CountingTask());
		// строка очереди, которую нельзя прочитать, новее задачи, но не держит очередь
		execute(con, "INSERT INTO scheduled_task_run (data, description) VALUES (X'00', 'k6 broken task')");
		con.commit();
		con.setAutoCommit(true);
		waitFor(20, () -> runs.get() > 0 && "0".equals(value(con, "SELECT COUNT(*) FROM scheduled_task_run WHERE description='k6 counting task'")));
		assertEquals("0", value(con, "SELECT COUNT(*) FROM scheduled_task_run WHERE description='k6 counting task'"));
		// Gives the scheduler several more cycles, so a second run would show up in the counter.
		Thread.sleep(6000);
		assertEquals(1, runs.get());
		// Removed by hand because cleanUp does not touch scheduled_task_run.
		execute(con, "DELETE FROM scheduled_task_run WHERE description='k6 broken task'");
	}

	public static class CountingTask extends RunTask
	{
		@Override
		public String getDescription()
		{
			return "k6 counting task";
		}

		@Override
		protected void executeTask()
		{
			runs.incrementAndGet();
		}
	}
}
