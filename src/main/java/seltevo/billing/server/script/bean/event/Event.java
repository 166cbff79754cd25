/*
 * Serializable base for billing events. Subclasses fill the protected module, contract, user, type
 * and plugin fields, and the creation time is captured when the object is built. Serialization
 * lets an event be stored in the queue table and read back.
 */
package seltevo.billing.server.script.bean.event;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Класс описывающий событие в биллинге
 **/
public abstract class Event implements Serializable
{
	protected int moduleId;
	/**
	 * Contract defaults to -1 and user to 0 when a subclass leaves them unset. Module, type and
	 * plugin default to 0.
	 */
	protected int contractId = -1;
	protected int userId = 0;
	protected int typeId;
	protected int pluginId;

	// когда было сгенерировано событие
	private Calendar generateTime = new GregorianCalendar();

	public int getModuleId()
	{
		return moduleId;
	}

	@Deprecated
	public int getModuleID()
	{
		return moduleId;
	}

	public int getContractId()
	{
		return contractId;
	}

	@Deprecated
	public int getContractID()
	{
		return contractId;
	}

	public int getUserId()
	{
		return userId;
	}

	public int getTypeId()
	{
		return typeId;
	}

	@Deprecated
	public int getTypeID()
	{
		return typeId;
	}

	public Calendar getGenerateTime()
	{
		return generateTime;
	}

	@Override
	public String toString()
	{
		// For example, a ChargeEvent for cid 5 and user 2 yields "Event <class name> cid: 5;
		// module: 0; type: …; userId: 2".
		StringBuffer result = new StringBuffer("Event ");
		result.append(this.getClass().getName());
		result.append(" cid: ");
		result.append(contractId);
		result.append("; module: ");
		result.append(moduleId);
		result.append("; type: ");
		result.append(typeId);
		result.append("; userId: ");
		result.append(userId);
		return result.toString();
	}

	public int getPluginId()
	{
		return pluginId;
	}
}
