/*
 * Represents the end of a dial-up session as a local event. The constructor takes the contract id
 * and super id from the session on the given NAS connection, fixes the user id at 0, and keeps the
 * connection and the RADIUS stop packet for listeners. getSession asks the connection for its
 * session on every call.
 */
package ru.seltevo.bgbilling.modules.dialup.radius.event;

import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;

public class SessionStoppedEvent extends LocalEvent
{
	private DialUpNasConnection nasCon;
	private RadiusPacket stopPacket;

	public SessionStoppedEvent( int moduleId, DialUpNasConnection nasCon, RadiusPacket stopPacket )
	{
		// nasCon, its session and that session's contract must all be non-null, or a
		// NullPointerException is thrown here before either field is set.
		super( moduleId, nasCon.getSession().getContract().getID(), nasCon.getSession().getContract().getSuperId(), 0/*userId*/ );
		this.nasCon = nasCon;
		this.stopPacket = stopPacket;
	}

	public DialUpNasConnection getNasConnection()
	{
		return nasCon;
	}

	public DialUpSessionRealtime getSession()
	{
		return nasCon.getSession();
	}
	
	public RadiusPacket getStopPacket()
	{
		return stopPacket;
	}
}
