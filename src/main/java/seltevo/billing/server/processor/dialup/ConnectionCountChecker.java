/*
 * Enforces each login's session limit by sweeping all RADIUS connections of the processor every 30
 * seconds, in a thread started from the constructor. Each sweep builds a fresh per-login count of
 * working, non-fake connections and kills any connection that pushes its login past getMaxSession,
 * where a limit of 0 means no limit. The loop has no exit condition, so the thread runs for the
 * life of the process.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.server.call.bean.Login;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;

public class ConnectionCountChecker extends Thread
{
    private static Logger logger = Logger.getLogger("processor");
    
    private DialUpRadiusProcessor processor;

    public ConnectionCountChecker(DialUpRadiusProcessor processor)
    {
        this.processor = processor;
        
        logger.info("Connection count checker..");
        start();
    }

    @Override
    public void run()
    {
        while(true)
        {
            try
            {
                // Recreated for every sweep, so counts never carry over from one sweep to the
                // next.
                final Map<Integer, Integer> connectionCounts = new HashMap<Integer, Integer>();
                
                processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator()
                {
                    @Override
                    public boolean processConnection(DialUpNas nas, DialUpNasConnection con)
                    {
                        DialUpSessionRealtime session = con.getSession();
                        
                        // Connections whose status is not working are neither counted nor killed
                        // again.
                        if(con.getStatus() != NasConnection.Status.working)
                            // ignore connection to kill
                            return true;
                        
                        if(session.isFakeSession())
                            // ignore fake session
                            return true;
                        
                        Login login = session.getLogin();
                        int maxSessions = login.getMaxSession();
                        
                        Integer currentCount = connectionCounts.get(login.getId());
                        if(currentCount == null)
                            currentCount = 0;
                        currentCount++;
                        connectionCounts.put(login.getId(), currentCount);
                        
                        // Example: with a limit of 2, the first two working connections seen for
                        // the login get counts 1 and 2 and survive; the third gets 3, and since 2
                        // < 3 it is killed, as is every later one. Which connections survive
                        // depends on the order in which they are visited.
                        if(maxSessions != 0 && maxSessions < currentCount)
                        {
                            con.getSession().addLogInfo("Breaking connection by session count limit..");
                            con.kill(nas);
                        }
                        
                        return true;
                    }
                });
            }
            catch(Exception e)
            {
                // An exception aborts only the current sweep; the next one starts after the usual
                // 30-second pause.
                logger.error(e.getMessage(), e);
            }
            
            try
            {
                sleep(1000*30);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
