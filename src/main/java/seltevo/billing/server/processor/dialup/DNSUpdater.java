/*
 * Keeps dynamic DNS A records in step with dialup sessions by sending TSIG-signed RFC 2136 updates
 * through dnsjava. A single shared instance is made by initUpdater, which shuts down any earlier
 * one. The instance is active only when the zone, the resolver and both key settings are
 * non-blank, and only then is its thread started. Session code calls registerHost and
 * unregisterHost, which just enqueue tasks. The worker thread drains the queue in order: a
 * register replaces the host's A record, and an unregister deletes the host's records unless a
 * later live session has the same host name.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.common.IPUtils;

import java.util.Calendar;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.xbill.DNS.Name;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.Type;
import org.xbill.DNS.Update;

import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.StopableThread;
import ru.seltevo.common.Utils;

public class DNSUpdater extends StopableThread
{
    /**
     * Null until initUpdater runs for the first time; getUpdater returns whichever instance is
     * current.
     */
    private static DNSUpdater updater;
    
    public static void initUpdater(Preferences setup, DialUpRadiusProcessor processor)
    {
        // Re-initialising discards the old instance together with its queue; tasks still queued on
        // it are not carried over to the new one.
        if(updater != null)
            updater.shutdown();
      
        updater = new DNSUpdater(setup, processor);
    }
    
    public static DNSUpdater getUpdater()
    {
        return updater;
    }
    
    private Logger log = Logger.getLogger("processor");
    
    private boolean updateDNS = false;
    
    /**
     * Lock-free queue shared by the session threads that add tasks and the single worker that
     * polls; tasks run in the order they were added, so a register followed by an unregister for
     * the same session keeps that order.
     */
    private Queue<Task> queue = new ConcurrentLinkedQueue<Task>();
    
    private String zone;
    private String dnsResolver;
    private String sharedKeyName;
    private String sharedKeyValue;
    private int ttl;
    
    private DialUpRadiusProcessor processor;
    
    private DNSUpdater(Preferences setup, DialUpRadiusProcessor processor)
    {
        zone = setup.get("dyn.dns.zone", null);
        dnsResolver = setup.get("dyn.dns.resolver", null);
        sharedKeyName = setup.get("dyn.dns.shared.key.name", null);
        sharedKeyValue = setup.get("dyn.dns.shared.key.value", null);
        // TTL in seconds put on every A record; 3600 when dyn.dns.ttl is not set.
        ttl = setup.getInt("dyn.dns.ttl", 3600);
        
        // If any of the four settings is blank, updateDNS stays false, the thread is never
        // started, and both enqueue methods do nothing.
        updateDNS = Utils.notBlankString(zone) && Utils.notBlankString(dnsResolver)
            && Utils.notBlankString(sharedKeyName)
            && Utils.notBlankString(sharedKeyValue);
        
        this.processor = processor;
        
        log.info("Dynamic DNS init => " + updateDNS);
        if(updateDNS)
        {
            log.info("zone: " + zone + "; resolver: " + dnsResolver + "; sharedKeyName: " + sharedKeyName);
            start();
        }
    }
    
    @Override
    public void run()
    {
        while(working)
        {
            try
            {
                Task task = queue.poll();
                if(task != null)
                {
                    if(task.type == Task.TYPE_REGISTER)
                    {
                        regHost(task.session);
                    }
                    else
                    {
                        unregHost(task.session);
                    }
                }
                else
                {
                    // Polls every 100 ms when the queue is empty rather than blocking, so a
                    // cleared working flag is seen within about that time.
                    sleep(100);
                }
            }
            catch(Exception ex)
            {
                // A failure is logged and the loop moves on to the next task; regHost and
                // unregHost catch their own exceptions, so this mostly covers the dispatch step.
                log.error(ex.getMessage(), ex);
            }
        }
        
        log.info("Stopping DnsUpdater");
    }
    
    public void registerHost(DialUpSessionRealtime session)
    {
        // Sessions whose dynamic DNS type is anything other than 1 or 2 are never queued, for
        // register or unregister.
        int dnsType = session.getDynDNSType();
        
        // 1 - host name by login, 2 - host name by login name
        if(updateDNS && (dnsType == 1 || dnsType == 2))
        {
            Task task = new Task();
            task.type = Task.TYPE_REGISTER;
            task.session = session;
            queue.add(task);
        }
    }
    
    public void unregisterHost(DialUpSessionRealtime session)
    {
        int dnsType = session.getDynDNSType();
        
        if(updateDNS && (dnsType == 1 || dnsType == 2))
        {
            Task task = new Task();
            task.type = Task.TYPE_UNREGISTER;
            task.session = session;
            queue.add(task);
        }
    }
    
    private void regHost(DialUpSessionRealtime session)
    {
        Name zone = null;
        Name host = null;

        Resolver res = null;
        try
        {
            zone = Name.fromString(this.zone);
            host = Name.fromString(getHostName(session), zone);

            Update update = new Update(zone);

            // replace drops any existing A records at the host and adds one for the session's
            // address, so a reconnect with a new IP overwrites the old record instead of adding a
            // second one.
            update.replace(host, Type.A, ttl, IPUtils.convertLongIpToString(session.getIpAddress()));

            session.addLogInfo("Register dynamic host " + host + " => " + IPUtils.convertLongIpToString(session.getIpAddress()));

            // A new resolver is built for each update; it sends over UDP and signs the message
            // with HMAC-MD5, using the configured key name and secret.
            res = new SimpleResolver(dnsResolver);
            res.setTSIGKey(new TSIG(TSIG.HMAC_MD5, sharedKeyName, sharedKeyValue));
            res.setTCP(false);
            res.send(update);
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }
    
    private void unregHost(DialUpSessionRealtime session)
    {
        Name zone = null;
        Name host = null;
        
        Resolver res = null;
        
        try
        {
            String closedLogin = getHostName(session);
            Calendar closedStart = session.getStartTime();
            
            // Without a start time there is nothing to compare later sessions against, so the
            // record is left in place.
            if(closedStart == null)
            {
                session.addLogInfo("Skip remove DNS record, becouse startTime=null");
                return;
            }
            
            // The closed session may appear in this scan itself; because after() is strict, an
            // equal start time never blocks the delete, and only a strictly later session with the
            // same host name does.
            for(DialUpNasConnection nasCon : processor.connections())
            {
                DialUpSessionRealtime dialupSession = nasCon.getSession();
                
                String login = getHostName(dialupSession);
                
                if(login.equals(closedLogin))
                {
                    Calendar startTime = dialupSession.getStartTime();
                    if(startTime != null && startTime.after(closedStart))
                    {
                        session.addLogInfo("DNS not removed, find later session");
                        return;
                    }
                }
            }
            
            zone = Name.fromString(this.zone);
            host = Name.fromString(closedLogin, zone);

            session.addLogInfo("Unregister dynamic host " + host);

            Update update = new Update(zone);

            // delete(host) removes every record at that name, not only the A record.
            update.delete(host);

            res = new SimpleResolver(dnsResolver);
            res.setTSIGKey(new TSIG(TSIG.HMAC_MD5, sharedKeyName, sharedKeyValue));
            res.setTCP(false);

            res.send(update);
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * Builds the host label used by both register and unregister, relative to the zone. For type 2
     * the login name is lower-cased and every '@' becomes '-', so 'User@Realm' gives 'user-realm'.
     * Otherwise the login's getLogin value is used, and if the login name has an '@' that is not
     * its first character, '-' plus the text after that first '@' is appended: value L with name
     * 'x@dom' gives 'L-dom', and the realm is not lower-cased.
     */
    private String getHostName(DialUpSessionRealtime session)
    {
        String result = null;
        
        int dynDNSType = session.getDynDNSType();
        
        String loginName = session.getLoginName();
        
        if(dynDNSType == 2)
        {
            result = loginName.replace('@', '-').toLowerCase();
        }
        else
        {
            result = String.valueOf(session.getLogin().getLogin());
            int pos = loginName.indexOf('@');
            if(pos > 0)
            {
                result = result + "-" + loginName.substring(pos + 1);
            }
        }
        
        return result;
    }
    
    /**
     * Queued unit of work; type defaults to TYPE_REGISTER, and run treats any value other than
     * TYPE_REGISTER as an unregister.
     */
    private static class Task
    {
        public static final int TYPE_REGISTER = 1;
        public static final int TYPE_UNREGISTER = 2;
        
        public int type = TYPE_REGISTER;
        public DialUpSessionRealtime session;
    }
}
