/*
 * Finds sessions whose IP address has just become a static address of some login, and kills them.
 * It keeps per-login static address lists with date ranges and their union for the current date.
 * The union is rebuilt on each per-login change and in a thread that reloads everything just after
 * each midnight. Each rebuild compares the old union with the new one, and every session on a
 * newly added address is killed.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.dialup.bean.IpAddr;
import seltevo.billing.server.dialup.bean.LoginIpManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Монитор изменения привязки статических адресов.
 * Разрывает сессии с адресами, ставшими статическими во время работы сервера.
 */
public class StaticAddressMonitor
    extends Thread
{
    private static final Logger log = Logger.getLogger( StaticAddressMonitor.class );
        
    // статические адреса по логинам
    private volatile Map<Integer, List<IpAddr>> ipAddrMap = new ConcurrentHashMap<Integer, List<IpAddr>>();
    // текущий набор активных статических адресов
    public volatile Set<Long> currentStaticAddressSet;
    
    private final DialUpRadiusProcessor processor;
    private final DefaultServerSetup setup;
    private final int moduleId;
    
    public StaticAddressMonitor( DialUpRadiusProcessor processor, DefaultServerSetup setup, int moduleId )
    {
        this.processor = processor;
        this.setup = setup;
        this.moduleId = moduleId;
        
        // Loading before start ensures that currentStaticAddressSet is filled before run first
        // reads it.
        load();
        start();
    }
    
    @Override
    public void run()
    {
        while( true )
        {
            try
            {           
                // Sleeps until ten seconds past the next midnight, so date ranges that begin on
                // the new day become active.
                Calendar nextDay = new GregorianCalendar();
                nextDay.add( Calendar.DAY_OF_YEAR, 1 );
                TimeUtils.clear_HOUR_MIN_MIL_SEC( nextDay );
                nextDay.set( Calendar.SECOND, 10 );
                sleep( nextDay.getTimeInMillis() - System.currentTimeMillis() );
                
                Set<Long> prevAddressSet = currentStaticAddressSet;
                load();
                
                Set<Long> newStaticAddressSet =
                    new HashSet<Long>( CollectionUtils.subtract( currentStaticAddressSet, prevAddressSet ) );
                killSessionWithAddresses( newStaticAddressSet );
            }
            catch( Exception e )
            {
                // Failures are only logged, and the daily loop keeps running.
                log.error( e.getMessage(), e );
            }
        }
    }
    
    private void load()
    {
        log.info( "Reload static addresses.." );
        
        Connection con = setup.getDBConnectionFromPool();
        
        try
        {
            // If this load fails, the previous map stays in place, and the union below is still
            // recomputed from it.
            ipAddrMap = new LoginIpManager( con, moduleId ).getRealtimeAddressMap();
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
        
        currentStaticAddressSet = getActiveAddressSet( ipAddrMap, new Date() );
    }
    
    /**
     * Returns a login's active addresses at the given date, filtered by realm as in the list
     * overload below.
     */
    public List<Long> getActiveAddressList( int loginId, Date date, String realm )
    {
        List<Long> result = new ArrayList<Long>();
        loadActiveAddresses( loginId, date, realm, result );
        return result;
    }
    
    /** Обновляет набор адресов логина. */
    public void addrSetChanged( int loginId, List<IpAddr> newAddrList )
    {
        // One timestamp serves both the before and after sets, so only the new address list causes
        // a difference.
        Date curdate = new Date();
        
        // старый набор активных адресов
        Set<Long> oldAddrSet = getActiveAddressSet( loginId, curdate, null );
        // обновление набора
        ipAddrMap.put( loginId, newAddrList );
        // новый набор активных адресов
        Set<Long> newAddrSet = getActiveAddressSet( loginId, curdate, null );
        
        // разрыв сессий с вновь привязанными адресами
        processAddressSetChange( oldAddrSet, newAddrSet );
        
        // обновление набора всех актуальных статических адресов
        currentStaticAddressSet = getActiveAddressSet( ipAddrMap, curdate );
    }
    
    private void processAddressSetChange( Set<Long> oldAddrSet, Set<Long> newAddrSet )
    {
        // находим адреса, появившиеся в новом наборе
        Collection<Long> newStaticAddressSet = CollectionUtils.subtract( newAddrSet, oldAddrSet );
        killSessionWithAddresses( new HashSet<Long>( newStaticAddressSet ) );
    }
    
    private void killSessionWithAddresses( final Set<Long> newStaticAddressSet )
    {
        // The log line is written even when the set is empty, but connections are only scanned
        // when it holds addresses.
        log.info( "Killing sessions with addresses: " + Utils.listToString( newStaticAddressSet ) );
        if( newStaticAddressSet.size() > 0 )
        {
            processor.processConnections( new DialUpRadiusProcessor.ConnectionIterator()
            {
                @Override
                public boolean processConnection( DialUpNas nas, DialUpNasConnection con )
                {
                    NasConnection.Status status = con.getStatus();
                    // Connections that are waiting or stopped are skipped, and only those with a
                    // live status are checked and killed.
                    if( status != NasConnection.Status.waiting && status != NasConnection.Status.stopped )
                    {
                        if( newStaticAddressSet.contains( con.getSession().getIpAddress() ) )
                            con.kill( nas );
                    }
                    
                    return true;
                }
            } );
        }
    }
    
    /**
     * Collects the union of all logins' active addresses, with no realm filter.
     */
    private Set<Long> getActiveAddressSet( final Map<Integer, List<IpAddr>> addrMap, Date date )
    {
        Set<Long> result = new HashSet<Long>( addrMap.size() * 2 );
        
        for( List<IpAddr> addrList : addrMap.values() )
            result.addAll( getActiveAddressSet( addrList, date, null ) );
        
        return result;
    }
    
    private Set<Long> getActiveAddressSet( final int loginId, Date date, String realm )
    {
        Set<Long> result = new HashSet<Long>();
        loadActiveAddresses( loginId, date, realm, result );
        return result;
    }
    
    private void loadActiveAddresses( int loginId, Date date, String realm, Collection<Long> result )
    {
        List<IpAddr> addrList = ipAddrMap.get( loginId );
        if( addrList != null )
            result.addAll( getActiveAddressSet( addrList, date, realm ) );
    }
    
    /**
     * An address counts when its date range covers the date and either no realm is asked for, the
     * address has a blank realm (which matches any realm), or the realms are equal.
     */
    private Set<Long> getActiveAddressSet( final List<IpAddr> addrList, Date date, String realm )
    {
        Set<Long> result = new HashSet<Long>( addrList.size() );
        
        for( IpAddr addr : addrList )
            if( TimeUtils.dateInRange( date, addr.date1, addr.date2 ) )
                if( realm == null || Utils.isBlankString( addr.realm ) || realm.equals( addr.realm ) )
                    result.add( addr.ipAddr );
        
        return result;
    }
}
