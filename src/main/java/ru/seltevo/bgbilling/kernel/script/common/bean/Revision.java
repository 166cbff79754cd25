/*
 * Plain bean holding a script revision's id, the id of the user who made it and its timestamp,
 * with only getters and setters.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.sql.Timestamp;

/**
 * Ревизия скрипта: код, автор и время последнего изменения.
 */
public class Revision
{
	private int id;
	private int userId;
	private Timestamp timeRevision;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public Timestamp getTimeRevision()
	{
		return timeRevision;
	}

	public void setTimeRevision( Timestamp timeRevision )
	{
		this.timeRevision = timeRevision;
	}
}
