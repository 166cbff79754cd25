/*
 * Runs one background thread per NAS that periodically kills sessions opened in another calendar
 * month or before a configured border time. The constructor reads the NAS config and starts the
 * thread only when month.break is positive. The run method then makes a pass over the NAS's
 * connections about once a minute until working is cleared. Each pass kills a random half of the
 * candidates, at most 100 of them, and holds back while the master database pool is busy.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.radius.RadiusSetup;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.StopableThread;

public class ConnectionBreaker extends StopableThread
{
    private static Logger logger = Logger.getLogger("processor");
    
    private final int monthBreakPeriod;
    
    private DialUpNas nas;
    
    public ConnectionBreaker(DialUpNas nas)
    {
        this.nas = nas;
        ParameterMap nasConf = nas.getConf();
        // month.break acts only as an on switch: any value above 0 starts the thread, while 0 or
        // an absent key leaves the breaker idle.
        int monthWrap = nasConf.getInt("month.break", 0);
        if(monthWrap > 0)
        {
            start();
            logger.info("Starting connections month breaker " + nas.getNasIdentifier());
        }
        
        monthBreakPeriod = nasConf.getInt("month.break.period", 3600);
    }

    @Override
    public void run()
    {
        Iterator<DialUpNasConnection> iter = null;
        Random random = new Random();
        
        // One minute in milliseconds, used both as the upper bound of the random start delay and
        // as the pause between passes.
        int wait = 1000*60;
        try
        {
            // Staggers the first pass by a random 0 to just under 60 seconds, so breakers created
            // together do not begin their passes at the same instant.
            sleep(random.nextInt(wait));
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        
        logger.info("Starting ConnectionBreaker for: " + nas);
        while(working)
        {
            Calendar now = new GregorianCalendar();
            int month = now.get(Calendar.MONTH);
            // Read again on every pass, so a changed drop.session.before.time setting applies from
            // the next pass; when the result is null the border test is off and only the month
            // test applies.
            Calendar borderTime = TimeUtils.parseCalendar(RadiusSetup.getSetup().get("drop.session.before.time", null), "dd.MM.yyyy HH:mm:ss");
            
            iter = nas.connections().iterator();
            // With no connections the thread waits a minute and fetches a fresh iterator; if that
            // is still empty, the inner loop below does nothing this pass.
            if(iter == null || !iter.hasNext())
            {
                try
                {
                    sleep(1000*60);
                }
                catch(Exception e)
                {
                    logger.error(e.getMessage(), e);
                }
                iter = nas.connections().iterator();
            }
            
            try
            {
                // Caps kills per pass: each kill decrements it, and the 100th kill brings it to 0
                // and ends the pass; remaining candidates wait for the next pass, which starts
                // with a fresh iterator.
                int maxCount = 100;
                while(iter.hasNext())
                {
                    DialUpNasConnection con = iter.next();
                    Calendar startTime = con.getSession().getStartTime();
                    
                    if(startTime != null)
                    {
                        // sessions started in a previous month or before the configured border time
                        if(startTime.get(Calendar.MONTH) != month || (borderTime != null && startTime.before(borderTime)))
                        {
                            con.getSession().addLogDebug("Candidate to month break..");
                            
                            // While the master pool load is above 0.2, the candidate waits in
                            // random steps of up to 5 seconds and logs each skip, so no kill
                            // happens until the load drops.
                            while(Setup.getSetup().getMasterPoolLoad() > 0.2)
                            {
                                con.getSession().addLogInfo("Month break skip by database load");
                                sleep(random.nextInt(1000*5));
                            }
                            
                            // A coin flip picks about half of the candidates; the others stay
                            // candidates and are tried again on later passes.
                            if(random.nextInt(2) == 1)
                            {
                                maxCount--;
                                con.kill(nas);
                                con.getSession().addLogInfo("Month break, maxCount=" + maxCount);
                                // A one-second pause after every kill spaces them out, so a pass
                                // with 100 kills takes at least 100 seconds.
                                sleep(1000);
                                
                                if(maxCount == 0)
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Any exception, including an interrupt during one of the sleeps, ends the current
                // pass early; the outer loop still goes on to its one-minute wait.
                logger.error(e.getMessage(), e);
            }

            try
            {
                sleep(wait);
            }
            catch(Exception e)
            {
                logger.error(e.getMessage(), e);
            }
        }
        logger.info("Stopping ConnectionBreaker for: " + nas);
    }
}
