/*
 * Base for a network access server entry. It holds the server's address, identifier, vendor code,
 * configuration, shared secret and a map of its connections keyed by NAS-Port text. Subclasses
 * register a connection and handle its start, update and stop through the abstract methods. Each
 * of these receives the request, the response and a master and a slave JDBC connection.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.radius.RadiusSetup;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.common.ParameterMap;

/**
 * Сервер доступа (NAS) и его соединения, по порту NAS (NAS-Port - десятичное число без знака).
 */
public abstract class Nas<C extends NasConnection<?>, S extends RadiusSetup, P>
{
	protected final S setup;
	protected final int id;
	protected final InetAddress nasIPAddress;
	protected final String nasIdentifier;
	protected final int vendorCode;
	protected final ParameterMap conf;
	protected final byte[] secret;
	protected final ConcurrentMap<String, C> connections;

	/**
	 * Наборы атрибутов авторизации attrset.* (настройки модуля, перекрытые настройками NAS).
	 */
	protected final Map<Integer, RadiusAttributeSet> attributeSetMap;

	public Nas( S setup, P processor, int id, Nas<C, S, P> oldNas, InetAddress nasIPAddress, String nasIdentifier, int vendorCode, ParameterMap conf,
				byte[] secret, ConcurrentMap<String, C> connections, String script, NasConnectionInspector inspector )
	{
		this.setup = setup;
		this.id = id;
		this.nasIPAddress = nasIPAddress;
		this.nasIdentifier = nasIdentifier;
		this.vendorCode = vendorCode;
		this.conf = conf;
		this.secret = secret;
		this.connections = connections;

		// Module-level sets are loaded first and the NAS's own attrset.* entries are put over
		// them, so a set with the same number in the NAS configuration replaces the module one.
		attributeSetMap = RadiusAttributeSet.newRadiusAttributeSetMap( setup, "attrset.", "attributes" );
		attributeSetMap.putAll( RadiusAttributeSet.newRadiusAttributeSetMap( conf, "attrset.", "attributes" ) );
	}

	public int getId()
	{
		return id;
	}

	public ParameterMap getConf()
	{
		return conf;
	}

	public String getNasIdentifier()
	{
		return nasIdentifier;
	}

	public InetAddress getNasIPAddress()
	{
		return nasIPAddress;
	}

	public int getVendorCode()
	{
		return vendorCode;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getSecret()
	{
		return secret;
	}

	public Collection<C> connections()
	{
		return connections.values();
	}

	/**
	 * Соединение на порту NAS из запроса или null.
	 */
	public C getConnection( RadiusPacket request )
	{
		RadiusAttribute port = request.getAttribute( -1, 5 );
		// Only an integer NAS-Port (type 5) is looked up, by its string form; a missing port or
		// another attribute type gives null.
		if( port instanceof RadiusAttribute.RadiusAttributeInteger )
		{
			return connections.get( port.toString() );
		}
		return null;
	}

	/**
	 * Регистрация соединения, авторизованного запросом request.
	 */
	public abstract boolean setConnection( C connection, RadiusPacket request, Connection con, Connection conSlave );

	public abstract void startConnection( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave );

	public abstract void updateConnection( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave );

	public abstract void stopConnection( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave );

	/**
	 * Вызывается, когда NAS исключен из списка или заменен при перечитывании списка.
	 */
	public void destroy()
	{
	}

	@Override
	public String toString()
	{
		// getHostAddress prints the literal IP without a reverse lookup.
		return "NAS [id=" + id + "; IP=" + nasIPAddress.getHostAddress() + "; identifier=" + nasIdentifier + "; vendor=" + vendorCode + "]";
	}
}
