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

	public int getID()
	{
		return id;
	}

	public void setID( int id )
	{
		this.id = id;
	}

	public String getModuleID()
	{
		return moduleId;
	}

	public void setModuleID( String moduleId )
	{
		this.moduleId = moduleId;
	}

	public String getEventID()
	{
		return eventId;
	}

	public void setEventID( String eventId )
	{
		this.eventId = eventId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}
}
