/*
 * Packs a NAS connection and a name string into a local event. The contract id and super id come
 * from the connection's session, and the user id is fixed at 0. getSession reads through the
 * connection each time rather than storing the session.
 */
package ru.seltevo.bgbilling.modules.dialup.radius.event;

import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;

public class TariffZoneChangedEvent extends LocalEvent
{
	private DialUpNasConnection nasCon;
	private String eventName;

	public TariffZoneChangedEvent( int moduleId, DialUpNasConnection nasCon, String eventName )
	{
		super( moduleId, nasCon.getSession().getContract().getID(), nasCon.getSession().getContract().getSuperId(), 0/*userId*/ );
		this.nasCon = nasCon;
		// Stored exactly as passed, with no check, so it may be null or empty.
		this.eventName = eventName;
	}

	public DialUpNasConnection getNasConnection()
	{
		return nasCon;
	}

	public DialUpSessionRealtime getSession()
	{
		return nasCon.getSession();
	}

	public String getEventName()
	{
		return eventName;
	}
}
