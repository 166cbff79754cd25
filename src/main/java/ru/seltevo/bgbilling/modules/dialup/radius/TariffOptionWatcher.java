/*
 * Every five seconds, polls the tariff options of each contract that has a live session on one
 * NAS. A contract's current options are compared with those seen on the previous pass. When they
 * differ, the session is stopped and recalculated under the connection's lock, and the connection
 * is killed if the calculation returns false. The thread runs until the StopableThread working
 * flag is cleared.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;
import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.StopableThread;

/**
 * Монитор изменения тарифных опций договоров с сессиями на NAS. 
 */
public class TariffOptionWatcher
    extends StopableThread
{
    private static final Logger log = Logger.getLogger( TariffOptionWatcher.class );
    
    private static final int SLEEP_TIME = 5000;
    
    private DialUpNas nas;
    
    /**
     * Contract id to the option set seen on the previous pass. It is written only by this thread.
     */
    private Map<Integer, Set<Integer>> lastOptionsMap = new HashMap<Integer, Set<Integer>>();
    
    public TariffOptionWatcher( DialUpNas nas )
    {
        this.nas = nas;
        start();
    }
    
    @Override
    public void run()
    {
        log.info( "Starting TariffOptionWatcher for " + nas );
        
        while( working )
        {
            RadiusSetup setup = RadiusSetup.getSetup();
            Connection con = setup.getDBConnectionFromPool();
            Connection slaveCon = null;
            
            try
            {
                slaveCon = setup.getDBSlaveConnectionFromPool();
                Map<Integer, Set<Integer>> currentOptions = new HashMap<Integer, Set<Integer>>();
                
                Date now = new Date();
                
                for( DialUpNasConnection nasCon : nas.connections() )
                {
                    DialUpSessionRealtime session = nasCon.getSession();
                    
                    // Fake sessions and connections in the waiting state are never checked.
                    if( session.isFakeSession() || nasCon.getStatus() == NasConnection.Status.waiting )
                        continue;
                    
                    Contract contract = session.getContract();
                    
                    // Only the options in effect at this moment count.
                    Set<Integer> options = contract.getTariffOptions().options( now, now );
                    
                    currentOptions.put( contract.getId(), options );
                    
                    // A contract seen for the first time has no previous set, so that pass just
                    // records its options.
                    Set<Integer> prevOptions = lastOptionsMap.get( contract.getId() );
                    
                    // isEqualCollection compares the sets as collections, so order does not
                    // matter.
                    if( prevOptions != null && !CollectionUtils.isEqualCollection( prevOptions, options ) )
                    {
                        // Holding the connection's lock keeps the stop time and the calculation
                        // together against other code that locks the same connection.
                        synchronized( nasCon )
                        {
                            session.addLogInfo( "Tariff option set was changed." );
                            session.setStopTime( new GregorianCalendar() );
                            // A false result from calculate ends the session by killing the
                            // connection.
                            if( !session.calculate( setup, nasCon, con, setup.getLimitChecker(), true ) )
                                nasCon.kill( nas );
                        }
                    }
                }
                
                // The whole map is replaced, so contracts with no remaining live session are
                // forgotten. If the pass throws, this line is never reached and the old map is
                // kept.
                lastOptionsMap = currentOptions;
            }
            catch( Exception e )
            {
                log.error( e.getMessage(), e );
            }
            finally
            {
                ServerUtils.closeConnection( con, slaveCon );
            }
            
            try
            {
                sleep( SLEEP_TIME );
            }
            catch( Exception e )
            {
                log.error( e.getMessage(), e );
            }
        }
        
        log.info( "Stopping TariffOptionWatcher for " + nas );
    }
}
