/*
 * Resolves an IP address to the realtime session that owns it, for traffic accounting. A session
 * is registered under its own address and under each routed network it carries. Lookups try the
 * exact address map first and then fall back to a range search over the network ranges. The copy
 * constructor shares both structures with the old inspector.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.IpNet;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.common.util.RangeSet;
import ru.seltevo.common.util.Ranger;

public class TrafficInspector
{
    /**
     * One routed network as an inclusive address range, together with the session that announced
     * it.
     */
    static class RouteNet
    {
        final Long fromAddr;
        final Long toAddr;

        final DialUpSessionRealtime session;

        RouteNet( Long fromAddr, Long toAddr, DialUpSessionRealtime session )
        {
            this.fromAddr = fromAddr;
            this.toAddr = toAddr;

            this.session = session;
        }

        /**
         * Hash and equality use only the range bounds. Two sessions announcing the same network
         * count as one entry, and removing either one removes that entry.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + fromAddr.hashCode();
            result = prime * result + toAddr.hashCode();
            return result;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;

            if( obj == null )
                return false;

            RouteNet other = (RouteNet)obj;

            if( !fromAddr.equals( other.fromAddr ) )
                return false;

            if( !toAddr.equals( other.toAddr ) )
                return false;

            return true;
        }

    }

    /**
     * Supplies each range's bounds to RangeSet.
     */
    private static final Ranger<RouteNet, Long> routeNetRanger = new Ranger<RouteNet, Long>()
    {
        @Override
        public Long getMinValue( RouteNet r )
        {
            return r.fromAddr;
        }

        @Override
        public Long getMaxValue( RouteNet r )
        {
            return r.toAddr;
        }
    };

    /**
     * Addresses are ordered numerically.
     */
    private static final Comparator<Long> routeNetComparator = new Comparator<Long>()
    {
        @Override
        public int compare( Long o1, Long o2 )
        {
            return o1.compareTo( o2 );
        }
    };

    private final ConcurrentMap<Long, DialUpSessionRealtime> sessions;
    private final RangeAddressSet nets;

    static class RangeAddressSet
        extends RangeSet<Long, RouteNet>
    {
        public RangeAddressSet()
        {
            super( routeNetRanger, routeNetComparator, RouteNet.class, Long.class );
        }
    }

    /**
     * The new inspector shares the old one's map and range set rather than copying them, so
     * registrations made through either are visible to both.
     */
    public TrafficInspector( TrafficInspector old )
    {
        if( old != null )
        {
            sessions = old.sessions;
            nets = old.nets;
        }
        else
        {
            this.sessions = new ConcurrentHashMap<Long, DialUpSessionRealtime>( 256 );
            this.nets = new RangeAddressSet();
        }
    }

    public TrafficInspector()
    {
        this.sessions = new ConcurrentHashMap<Long, DialUpSessionRealtime>( 256 );
        this.nets = new RangeAddressSet();
    }

    public DialUpSessionRealtime getSession( long ip )
    {
        // An exact address match wins over any network range that also contains the address.
        DialUpSessionRealtime result = sessions.get( ip );

        if( result == null )
        {
            RouteNet net = nets.search( ip );
            if( net != null )
                return net.session;
        }

        return result;
    }

    private Set<RouteNet> getRouteNets( DialUpSessionRealtime session )
    {
        // Each network and mask is turned into its first and last address. A session with no
        // networks yields the shared empty set.
        Set<IpNet> nets = session.getIpNetSet();

        if( nets.size() > 0 )
        {
            Set<RouteNet> result = new HashSet<RouteNet>( 2 );

            for( IpNet net : session.getIpNetSet() )
            {
                long[] range = IPUtils.netMaskToRange( net.net, net.mask );

                result.add( new RouteNet( range[0], range[1], session ) );
            }

            return result;
        }

        return Collections.emptySet();
    }

    public void startSession( DialUpSessionRealtime session, boolean sendRequest )
    {
        session.addLogInfo( "IP address register on collector" );

        // A later session on the same address replaces the earlier one in the exact map.
        sessions.put( session.getIpAddress(), session );
        nets.addAll( getRouteNets( session ) );
    }

    public void stopSession( DialUpSessionRealtime session )
    {
        // The remove succeeds only if this very session is still the one registered under its
        // address. A stale stop therefore leaves a newer session's address and networks in place.
        if( sessions.remove( session.getIpAddress(), session ) )
        {
            nets.removeAll( getRouteNets( session ) );

            session.addLogInfo( "IP address unregistred from collector" );
        }
    }
}
