package seltevo.billing.server.task;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;

/**
 * Базовый класс периодических задач: setExecutingTime, initTask(setup, id, params), startTask.
 */
public abstract class TaskBase
{
	protected Setup setup;
	// параметры задачи, строки ключ=значение
	protected Preferences taskSetup;
	protected Logger log = Logger.getLogger(getClass());
	// начало описания задачи: время, на которое она выполняется
	protected String defaultDescription = "";

	private Calendar executingTime;
	private boolean initialized = false;

	public void setExecutingTime(Calendar time)
	{
		executingTime = time;
	}

	protected Calendar getOperatingTime()
	{
		return executingTime;
	}

	/**
	 * Инициализация задачи; параметры разбираются из строк params, затем вызывается initTask().
	 */
	public void initTask(Setup setup, int taskId, String params)
	{
		this.setup = setup;
		this.taskSetup = new DefaultSetup(params, "\n");
		if (executingTime == null)
		{
			executingTime = new GregorianCalendar();
		}
		defaultDescription = TimeUtils.format(executingTime, "dd.MM.yyyy HH:mm") + " ";
		initialized = initTask();
	}

	/**
	 * Выполнение задачи, если инициализация прошла успешно.
	 */
	public void startTask()
	{
		if (!initialized)
		{
			log.error("Task not initialized: " + getClass().getName());
			return;
		}
		long start = System.currentTimeMillis();
		log.info("Start: " + getDescription());
		executeTask();
		log.info("Finish: " + getDescription() + " (" + (System.currentTimeMillis() - start) + " ms)");
	}

	public abstract String getDescription();

	protected abstract boolean initTask();

	protected abstract void executeTask();
}
