/*
 * Runs three kinds of background work on daemon threads. Enabled periodic tasks from
 * scheduled_task are checked once a minute, or at once after a ScheduledTaskReloadEvent. User
 * dispatches are sent each new hour. Queued run tasks are executed one at a time. The check loop
 * reloads the task list when the shared reload flag is set and hands due work to a cached thread
 * pool, and runHours keeps one task from being started twice in the same hour.
 */
package seltevo.billing.server.task;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.BillingEventBusListener;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.ScheduledTaskReloadEvent;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Планировщик: периодические задачи из scheduled_task (проверка раз в минуту и после
 * ScheduledTaskReloadEvent; задача выполняется один раз в каждом часе, подходящем под ее маски),
 * рассылки user_dispatch (раз в час) и последовательная очередь задач scheduled_task_run.
 */
public class Scheduler
	implements BillingEventBusListener
{
	private static final Logger log = Logger.getLogger(Scheduler.class);

	// пауза между проверками очереди, мс
	private static final long QUEUE_SLEEP = 5000;

	private final Setup setup;
	/**
	 * Each due task gets a thread of its own when none is idle, so a long task does not delay the
	 * others.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> newThread("ScheduledTask", r));

	/**
	 * Replaced whole on reload by the check thread, which is also its only reader.
	 */
	private List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
	// час (в мс) последнего запуска задачи по ее коду; ключ 0 - рассылки
	private final Map<Integer, Long> runHours = new HashMap<Integer, Long>();
	/**
	 * Starts true so the first pass loads the task list; it is guarded by this object's monitor,
	 * which also wakes the loop.
	 */
	private boolean reload = true;

	public Scheduler(Setup setup)
	{
		this.setup = setup;
	}

	public void start()
	{
		// Clears run counters left from earlier runs before any task can increment them.
		execute("DELETE FROM scheduled_periodic_run");
		BillingEventBus.addBusEventListener(this);
		startThread("Scheduler", this::checkLoop);
		startThread("RunTaskQueue", this::queueLoop);
	}

	@Override
	public void eventOccured(List<BillingBusEvent> events)
	{
		for (BillingBusEvent event : events)
		{
			if (event instanceof ScheduledTaskReloadEvent)
			{
				synchronized (this)
				{
					reload = true;
					notifyAll();
				}
			}
		}
	}

	private void checkLoop()
	{
		while (true)
		{
			try
			{
				boolean load;
				// Reading and clearing the flag under the lock means a reload event that arrives
				// during loading sets it again and causes another load.
				synchronized (this)
				{
					load = reload;
					reload = false;
				}
				if (load)
				{
					tasks = loadTasks();
					log.info("Scheduled tasks loaded: " + tasks.size());
				}
				check(new GregorianCalendar());
			}
			catch (Throwable e)
			{
				// Errors are logged and the loop continues; after a failed load, the previous task
				// list stays in use.
				log.error(e.getMessage(), e);
			}
			synchronized (this)
			{
				try
				{
					// Skips the wait if a reload arrived during the pass; wait releases the lock
					// so eventOccured can set the flag and notify.
					if (!reload)
					{
						wait(60000);
					}
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	/**
	 * Запускает задачи, маски которых подходят под time и которые еще не запускались в этом часе.
	 */
	private void check(final Calendar time)
	{
		Calendar hour = (Calendar)time.clone();
		// Truncating to the hour gives the key compared in isNewHour, e.g. 14:37:12.500 becomes
		// 14:00:00.000.
		TimeUtils.clear_MIN_MIL_SEC(hour);
		for (final ScheduledTask task : tasks)
		{
			// isNewHour runs only when the masks match, so an hour is recorded only for tasks
			// actually started.
			if (TimeUtils.checkMasks(time, (int)task.hours, (int)task.dw, (int)task.dm, (int)task.mm) && isNewHour(task.id, hour))
			{
				executor.execute(() -> runTask(task, time));
			}
		}
		// Dispatches use key 0 and no masks, so they go out on the first pass of each new hour,
		// including the first pass after start.
		if (isNewHour(0, hour))
		{
			executor.execute(() -> sendDispatches(time));
		}
	}

	private boolean isNewHour(int id, Calendar hour)
	{
		// put records this hour and returns the previous one, giving true on the first call for an
		// id or when the stored hour differs, e.g. a stored 13:00 with a 14:00 argument.
		Long last = runHours.put(id, hour.getTimeInMillis());
		return last == null || last != hour.getTimeInMillis();
	}

	private void runTask(ScheduledTask task, Calendar time)
	{
		try
		{
			// Needs an accessible no-arg constructor and a TaskBase subclass; any failure is
			// caught and logged below.
			TaskBase taskBase = (TaskBase)Class.forName(task.className).getDeclaredConstructor().newInstance();
			// The clone keeps this task's time fixed, since the same Calendar is shared by every
			// task of the pass.
			taskBase.setExecutingTime((Calendar)time.clone());
			taskBase.initTask(setup, task.id, task.params);
			// Counts concurrent runs per task id: the first run inserts amount 1 and an
			// overlapping run increments it (MySQL upsert syntax).
			execute("INSERT INTO scheduled_periodic_run (id, description, amount) VALUES (?, ?, 1) " +
				"ON DUPLICATE KEY UPDATE description=VALUES(description), amount=amount+1", task.id, taskBase.getDescription());
			try
			{
				taskBase.startTask();
			}
			finally
			{
				// Decremented in finally, so a task that throws still leaves the counter balanced.
				execute("UPDATE scheduled_periodic_run SET amount=amount-1 WHERE id=?", task.id);
			}
		}
		catch (Throwable e)
		{
			log.error("Task " + task.id + " " + task.className + ": " + e.getMessage(), e);
		}
	}

	private void sendDispatches(Calendar time)
	{
		List<UserDispatch> list;
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			list = UserDispatch.getDispatchList(con);
		}
		catch (Throwable e)
		{
			log.error(e.getMessage(), e);
			// If the list cannot be read, no dispatch is sent this hour, because the hour is
			// already marked in runHours.
			return;
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		for (UserDispatch dispatch : list)
		{
			try
			{
				// One failing dispatch is logged and the rest are still sent.
				dispatch.send(log, setup, time);
			}
			catch (Throwable e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}

	private void queueLoop()
	{
		while (true)
		{
			try
			{
				RunTask task;
				Connection con = setup.getDBConnectionFromPool();
				try
				{
					// The connection is closed before the task runs, so a long task does not hold
					// it.
					task = new RunTaskDataManager(con).getNextTask();
				}
				finally
				{
					ServerUtils.closeConnection(con);
				}
				if (task == null)
				{
					Thread.sleep(QUEUE_SLEEP);
					continue;
				}
				task.init(setup);
				log.info("Run task " + task.getQueueId() + ": " + task.getDescription());
				// Queued tasks run on this single thread, one after another, never overlapping.
				task.run();
			}
			catch (Throwable e)
			{
				// After any error, the loop pauses before polling again, so a repeating failure
				// does not spin.
				log.error(e.getMessage(), e);
				try
				{
					Thread.sleep(QUEUE_SLEEP);
				}
				catch (InterruptedException ie)
				{
					return;
				}
			}
		}
	}

	private List<ScheduledTask> loadTasks()
		throws SQLException
	{
		List<ScheduledTask> result = new ArrayList<ScheduledTask>();
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			PreparedStatement ps = con.prepareStatement("SELECT id, class_name, hours, dw, dm, mm, params FROM scheduled_task WHERE enabled=1");
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				ScheduledTask task = new ScheduledTask();
				task.id = rs.getInt(1);
				task.className = rs.getString(2);
				// Masks are read as long but narrowed to int in check, so only their low 32 bits
				// reach TimeUtils.checkMasks.
				task.hours = rs.getLong(3);
				task.dw = rs.getLong(4);
				task.dm = rs.getLong(5);
				task.mm = rs.getLong(6);
				task.params = rs.getString(7);
				result.add(task);
			}
			ps.close();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		return result;
	}

	private void execute(String query, Object... values)
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			PreparedStatement ps = con.prepareStatement(query);
			for (int i = 0; i < values.length; i++)
			{
				// Binds in order from index 1: execute(sql, 7, "x") binds 7 to the first ? and "x"
				// to the second.
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException e)
		{
			// SQL errors are only logged, so callers carry on even if the update did not happen.
			log.error(e.getMessage(), e);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	private static void startThread(String name, Runnable runnable)
	{
		newThread(name, runnable).start();
	}

	private static Thread newThread(String name, Runnable runnable)
	{
		Thread thread = new Thread(runnable, name);
		// Daemon threads do not keep the JVM alive once all non-daemon threads end.
		thread.setDaemon(true);
		return thread;
	}

	/**
	 * Строка scheduled_task: класс задачи, маски часов, дней недели, дней месяца и месяцев, параметры.
	 */
	private static class ScheduledTask
	{
		int id;
		String className;
		long hours, dw, dm, mm;
		String params;
	}
}
