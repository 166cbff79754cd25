/*
 * Carries one entry of the scheduled_task_run queue for viewing: its id, description, whether it
 * has been executed and its start time, each set through its own setter.
 */
package seltevo.billing.server.task.bean;

import java.util.Date;

/**
 * Запись очереди задач scheduled_task_run для просмотра.
 */
public class RunTaskBean
{
	private int id;
	private String description;
	private boolean executed;
	private Date startTime;

	public void setId(int id)
	{
		this.id = id;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setExecuted(boolean executed)
	{
		this.executed = executed;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}
}
