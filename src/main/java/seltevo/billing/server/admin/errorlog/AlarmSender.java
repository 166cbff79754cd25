/*
 * Static alarm hub: initSender stores the server settings, drops earlier checks and, on its first
 * call only, starts one mail thread and one checker that runs every registered DatabaseCheckTask
 * 60 s after start and then 60 s after each pass ends. sendAlarm always logs the alarm and, when
 * the settings give a non-blank alarm.mail and initSender has run, queues the mail on the single
 * sender thread so the caller does not wait for sending. needAlarmSend lets callers throttle
 * repeats per key. Both threads are daemons, so they do not keep the JVM running.
 */
package seltevo.billing.server.admin.errorlog;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.util.MailMsg;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.Utils;

/**
 * Рассылка тревог на адреса из настройки alarm.mail (через запятую) и периодические
 * проверки, которые их поднимают.
 */
public class AlarmSender
{
	private static final Logger log = Logger.getLogger(AlarmSender.class);

	// период проверок, с
	private static final int CHECK_PERIOD = 60;

	/**
	 * volatile so the checker and sender threads see the newest settings after a later initSender
	 * call.
	 */
	private static volatile DefaultServerSetup setup;
	// время последней тревоги по ключу
	private static final Map<String, Long> sendTimes = new HashMap<String, Long>();
	/**
	 * Copy-on-write so registration and the clear in initSender can happen while runTasks
	 * iterates; each pass walks a snapshot.
	 */
	private static final List<DatabaseCheckTask> tasks = new CopyOnWriteArrayList<DatabaseCheckTask>();
	private static ExecutorService sender;
	private static ScheduledExecutorService checker;

	/**
	 * Настройки для писем; зарегистрированные ранее проверки снимаются.
	 */
	public static synchronized void initSender(DefaultServerSetup setup)
	{
		AlarmSender.setup = setup;
		tasks.clear();
		// Executors are built only once; later calls just replace the settings and clear the
		// tasks, and the existing schedule keeps running with the new setup.
		if (sender == null)
		{
			sender = Executors.newSingleThreadExecutor(r -> newThread(r, "AlarmSender"));
			checker = Executors.newSingleThreadScheduledExecutor(r -> newThread(r, "AlarmChecker"));
			checker.scheduleWithFixedDelay(AlarmSender::runTasks, CHECK_PERIOD, CHECK_PERIOD, TimeUnit.SECONDS);
		}
	}

	public static void registerAlarmTask(DatabaseCheckTask task)
	{
		tasks.add(task);
	}

	/**
	 * true, если тревога key не отправлялась последние minInterval мс; время отправки
	 * тогда запоминается.
	 */
	public static synchronized boolean needAlarmSend(String key, long time, long minInterval)
	{
		Long last = sendTimes.get(key);
		// Example: last send at 1000, minInterval 5000, time 4000 gives 3000 < 5000, so false and
		// the stored time stays 1000; time 7000 gives true and stores 7000. A key seen for the
		// first time always returns true.
		if (last != null && time - last < minInterval)
		{
			return false;
		}
		sendTimes.put(key, time);
		return true;
	}

	/**
	 * Пишет тревогу в журнал и отправляет письмо в отдельном потоке.
	 */
	public static void sendAlarm(AlarmErrorMessage message, long time)
	{
		log.error("Alarm " + message.getKey() + ": " + message.getSubject() + "\n" + message.getMessage());
		// Read once into a local so the queued mail uses the same settings even if initSender
		// replaces them meanwhile.
		final DefaultServerSetup setup = AlarmSender.setup;
		final String to = setup != null ? setup.get("alarm.mail", null) : null;
		if (Utils.isBlankString(to) || sender == null)
		{
			return;
		}
		final String text = TimeUtils.formatFullDate(new Date(time)) + "\n" + message.getMessage();
		sender.execute(() -> {
			try
			{
				new MailMsg(setup).sendMessageEx(to, message.getSubject(), text, "text/plain");
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
		});
	}

	private static void runTasks()
	{
		for (DatabaseCheckTask task : tasks)
		{
			// Each check is wrapped so a failing task is logged without stopping the others; an
			// escaping exception would also end the fixed-delay schedule.
			try
			{
				task.check(setup);
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}

	private static Thread newThread(Runnable r, String name)
	{
		Thread thread = new Thread(r, name);
		thread.setDaemon(true);
		return thread;
	}
}
