/*
 * Serializable event carrying only a module id and a user id; the no-argument constructor leaves
 * both at 0.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.io.Serializable;

/**
 * Системное событие модуля.
 */
public class SystemEvent
	implements Serializable
{
	private int moduleId;
	private int userId;

	public SystemEvent()
	{
	}

	public SystemEvent( int moduleId, int userId )
	{
		this.moduleId = moduleId;
		this.userId = userId;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public int getUserId()
	{
		return userId;
	}
}
