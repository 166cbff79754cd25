/*
 * Holds the module's NAS objects by id and rebuilds them from the database in load. load reads the
 * NASes valid today, converts each stored numeric IPv4 address to an InetAddress and has the
 * subclass build each NAS through newNas. The previous object and its connection map are passed
 * in, so live sessions carry over. The new map is published as an unmodifiable volatile reference,
 * the static instance is pointed at this list, and then all old NAS objects are destroyed. get,
 * nases and findNas read whichever map is current, without locking.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.call.bean.NAS;
import seltevo.billing.server.call.bean.NasManager;
import seltevo.billing.server.radius.RadiusSetup;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;

/**
 * Список NAS модуля из таблиц nas_&lt;mid&gt; и nas_config_&lt;mid&gt; (действующие на сегодня).
 */
public abstract class NasList<C extends NasConnection<?>, N extends Nas<C, ?, ?>>
{
	private static final Logger logger = Logger.getLogger( NasList.class );

	/**
	 * null until some list finishes load.
	 */
	private static volatile NasList<?, ?> instance;

	/**
	 * Empty before the first load and never changed in place; load swaps in a new map.
	 */
	private volatile Map<Integer, N> nasMap = Collections.emptyMap();

	protected abstract N newNas( RadiusSetup setup, RadiusProcessor<C, N, ?> processor, int id, N oldNas, InetAddress nasIPAddress, String nasIdentifier,
								 int vendorCode, ParameterMap conf, byte[] secret, ConcurrentMap<String, C> connections, String script,
								 NasConnectionInspector inspector );

	public static NasList<?, ?> getInstance()
	{
		return instance;
	}

	public N get( int nasId )
	{
		return nasMap.get( nasId );
	}

	public Collection<N> nases()
	{
		return nasMap.values();
	}

	/**
	 * NAS по адресу, с которого пришел запрос; при нескольких NAS на одном адресе - по NAS-Identifier.
	 */
	public N findNas( InetAddress address, String nasIdentifier )
	{
		N result = null;
		for( N nas : nasMap.values() )
		{
			if( nas.getNasIPAddress().equals( address ) )
			{
				// The first NAS on the address is taken, and a later one replaces it only when its
				// identifier equals nasIdentifier. For example, with NASes "a" and "b" on one
				// address, "b" returns b, while null or "c" returns the first in load order.
				if( result == null || (nasIdentifier != null && nasIdentifier.equals( nas.getNasIdentifier() )) )
				{
					result = nas;
				}
			}
		}
		return result;
	}

	/**
	 * Читает список NAS. NAS, уже бывший в списке, создается заново со своими соединениями,
	 * прежний объект уничтожается.
	 */
	public synchronized void load( RadiusSetup setup, RadiusProcessor<C, N, ?> processor, int mid )
	{
		Map<Integer, N> oldMap = nasMap;
		Map<Integer, N> newMap = new LinkedHashMap<Integer, N>();

		Connection con = setup.getDBConnectionFromPool();
		try
		{
			NasManager manager = new NasManager( con, mid );
			for( NAS nasData : manager.getNasList( new GregorianCalendar() ) )
			{
				manager.setNasConfig( nasData );
				long ip = nasData.getIpAddr();
				InetAddress address;
				try
				{
					// Unpacks the address high byte first; 167772161 gives 10.0.0.1.
					address = InetAddress.getByAddress( new byte[] { (byte)(ip >> 24), (byte)(ip >> 16), (byte)(ip >> 8), (byte)ip } );
				}
				catch( UnknownHostException e )
				{
					logger.error( e.getMessage(), e );
					// A NAS whose address cannot be built is left out of the new map, and its old
					// object is still destroyed below.
					continue;
				}

				N oldNas = oldMap.get( nasData.getId() );
				// The new NAS shares the old object's map, so connections survive the reload.
				ConcurrentMap<String, C> connections = oldNas != null ? oldNas.connections : new ConcurrentHashMap<String, C>();
				// A null secret is encoded as zero bytes.
				String secret = nasData.getSecret() != null ? nasData.getSecret() : "";

				N nas = newNas( setup, processor, nasData.getId(), oldNas, address, nasData.getIdentifier(), nasData.getVendor(), nasData.getConfig(),
					secret.getBytes( StandardCharsets.UTF_8 ), connections, nasData.getScript(), null );
				newMap.put( nas.getId(), nas );
				logger.info( "Loaded " + nas );
			}
		}
		finally
		{
			// If anything above throws, the connection is still returned and nasMap keeps the old
			// map.
			ServerUtils.closeConnection( con );
		}

		// Published before the old objects are destroyed, so readers switch to the new map first.
		nasMap = Collections.unmodifiableMap( newMap );
		instance = this;

		for( N nas : oldMap.values() )
		{
			// Every old object is destroyed, including those whose id came back, because a new
			// object replaced each one.
			nas.destroy();
		}
	}
}
