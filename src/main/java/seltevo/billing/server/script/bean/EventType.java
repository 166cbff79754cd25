/*
 * Mutable holder for one script event type: a numeric id, the module id and event id kept as
 * strings, and a title, each filled through its setter.
 */
package seltevo.billing.server.script.bean;

/**
 * Тип события для скриптов (строка script_event_type).
 */
public class EventType
{
	private int id;
	private String moduleId;
	private String eventId;
	private String title;

	public void setID( int id )
	{
		this.id = id;
	}

	public void setModuleID( String moduleId )
	{
		this.moduleId = moduleId;
	}

	public void setEventID( String eventId )
	{
		this.eventId = eventId;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}
}
