/*
 * Bean for a script function that adds a script id, title, script text and a list of linked event
 * type ids to the fields inherited from Revision.
 */
package seltevo.billing.server.script.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;

/**
 * Функция скрипта (строка script_function) и привязанные к ней события в виде "mid_eventId".
 */
public class Function extends Revision
{
	private int scriptId;
	private String title;
	private String script;
	/**
	 * Starts as an empty list, not null. The getter returns this same list object, so edits
	 * through it change this bean, and the setter replaces the reference, null included.
	 */
	private List<String> eventTypeIdList = new ArrayList<String>();

	public int getScriptId()
	{
		return scriptId;
	}

	public void setScriptId( int scriptId )
	{
		this.scriptId = scriptId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getScript()
	{
		return script;
	}

	public void setScript( String script )
	{
		this.script = script;
	}

	public List<String> getEventTypeIdList()
	{
		return eventTypeIdList;
	}

	public void setEventTypeIdList( List<String> eventTypeIdList )
	{
		this.eventTypeIdList = eventTypeIdList;
	}
}
