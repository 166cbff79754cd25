/*
 * Extends the generic bus listener for the dialup RADIUS processor. After the base class has
 * handled script cache flushes, each event in the batch is matched against a chain of types and
 * routed to a handler that acts on live sessions. Most handlers walk every NAS connection through
 * processConnections and kill, drop or update the sessions of the affected login, contract or log
 * record. Login, session-break, session-drop and IP-change events are handled only when they carry
 * this module's id, while limit, status, tariff and tariff-option events are not filtered by
 * module. The tariff handlers borrow a pooled database connection for their reload and return it
 * in finally.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;
import seltevo.billing.server.admin.eventbus.event.StatusChangedEvent;
import seltevo.billing.server.admin.eventbus.event.TariffChangedEvent;
import seltevo.billing.server.admin.eventbus.event.TariffOptionChanged;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.Session;
import seltevo.billing.server.call.bean.busevent.LoginChangedEvent;
import seltevo.billing.server.call.bean.busevent.LoginDeleteEvent;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.dialup.bean.busevent.DialUpLoginIpChangedEvent;
import seltevo.billing.server.dialup.bean.busevent.DialupSessionBreakEvent;
import seltevo.billing.server.dialup.bean.busevent.DialupSessionDropEvent;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionManager;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpRadiusProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class EventBusListener extends seltevo.billing.server.processor.EventBusListener
{
    private DialUpRadiusProcessor processor;
    private RadiusSetup setup;
    
    public EventBusListener(DialUpRadiusProcessor processor, RadiusSetup setup)
    {
        this.processor = processor;
        this.setup = setup;
    }
    
    @Override
    public void eventOccured(List<BillingBusEvent> eventList)
    {
        // Runs first, so a script flush in the same batch takes effect before any dialup handler
        // runs.
        super.eventOccured(eventList);
        
        // Events are handled in batch order, and each matches at most one branch because the chain
        // is else-if; events of types not listed here are skipped.
        for (BillingBusEvent event : eventList)
        {
            if(event instanceof DialupSessionBreakEvent)
            {
                DialupSessionBreakEvent sbEvent = (DialupSessionBreakEvent)event;
                
                breakSession(sbEvent);
            }
            else
            if(event instanceof DialupSessionDropEvent)
            {
                DialupSessionDropEvent dEvent = (DialupSessionDropEvent)event;
                
                dropSession(dEvent);
            }
            else
            if(event instanceof LoginDeleteEvent)
            {
                LoginDeleteEvent delEvent = (LoginDeleteEvent)event;
                
                loginRemoved(delEvent);
            }
            else
            if(event instanceof LoginChangedEvent)
            {
                LoginChangedEvent lcEvent = (LoginChangedEvent)event;
                
                loginChanged(lcEvent);
            }
            else
            if(event instanceof DialUpLoginIpChangedEvent)
            {
                DialUpLoginIpChangedEvent ipChangedEvent = (DialUpLoginIpChangedEvent)event;
                
                loginIpsChanged(ipChangedEvent);
            }
            else
            if(event instanceof LimitChangedEvent)
            {
                LimitChangedEvent lcEvent = (LimitChangedEvent)event;
                
                changeLimit(lcEvent);
            }
            else
            if(event instanceof StatusChangedEvent)
            {
                StatusChangedEvent scEvent = (StatusChangedEvent)event;
                
                statusChanged(scEvent);
            }
            else if(event instanceof TariffChangedEvent)
            {
                TariffChangedEvent tcEvent = (TariffChangedEvent)event;
                
                tariffChanged(tcEvent);
            }
            else if(event instanceof TariffOptionChanged)
            {
                TariffOptionChanged toEvent = (TariffOptionChanged)event;
                
                tariffOptionChanged(toEvent);
            }
        }
    }
    
    private void loginRemoved(final LoginDeleteEvent delEvent)
    {
        if(delEvent.getModuleId() != setup.getModuleId())
        {
            return;
        }
        
        processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator()
        {
            @Override
            public boolean processConnection(DialUpNas nas, DialUpNasConnection con)
            {
                // Every connection whose session belongs to the deleted login is killed, not just
                // the first one found.
                if(con.getSession().getLogin().getId() == delEvent.getLoginId())
                {
                    con.getSession().addLogInfo("Killing session, because login was removed");
                    
                    con.kill(nas);
                }
                
                return true;
            }
        });
    }
    
    /**
     * Pushes the new limit into the contract of every live session with the event's contract id
     * and logs the amount; unlike the login handlers, it has no module check.
     */
    private void changeLimit(LimitChangedEvent lcEvent)
    {
        for(DialUpNasConnection con : processor.connections())
        {
            Session session = con.getSession();
            if(session.getContract().getID() == lcEvent.getContractId())
            {
                session.getContract().setBalanceLimit(lcEvent.getNewLimit());
                session.addLogInfo("Changing limit on " + Utils.formatBigDecimalSumm(lcEvent.getNewLimit()));
            }
        }
    }

    private void breakSession(final DialupSessionBreakEvent sbEvent)
    {
        if(sbEvent.getModuleId() != setup.getModuleId())
        {
            return;
        }
        
        processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator()
        {
            
            @Override
            public boolean processConnection(DialUpNas nas, DialUpNasConnection con)
            {
                // Matches on the session's log record id; the callback returns false for the match
                // and true for every other connection, and dropSession follows the same pattern.
                if(con.getSession().getLogRecordId() == sbEvent.getLogRecordId())
                {
                    con.getSession().addLogInfo("Killing connection by user request");
                    con.kill(nas);
                    
                    return false;
                }
                
                return true;
            }
        });
    }

    private void dropSession(final DialupSessionDropEvent dEvent)
    {
        if(dEvent.getModuleId() != setup.getModuleId())
        {
            return;
        }
        
        processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator()
        {
            
            @Override
            public boolean processConnection(DialUpNas nas, DialUpNasConnection nasCon)
            {
                // Unlike breakSession, this does not call kill on the connection; it asks the NAS
                // to drop whatever is on the session's NAS port.
                if(nasCon.getSession().getLogRecordId() == dEvent.getLogRecordId())
                {
                    nasCon.getSession().addLogInfo("Droping connection by user request");
                    nas.dropConnection(nasCon.getSession().getNasPort());
                    
                    return false;
                }
                
                return true;
            }
        });
    }

    private void statusChanged(final StatusChangedEvent scEvent)
    {
        // A new status of 0 returns at once and leaves sessions alone; any other value kills every
        // live connection of the contract, whatever module raised the event.
        boolean canWork = scEvent.getNewStatus() == 0;
        
        if(canWork)
            return;
        
        processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator()
        {
            @Override
            public boolean processConnection(DialUpNas nas, DialUpNasConnection con)
            {
                if(con.getSession().getContract().getID() == scEvent.getContractId())
                {
                    con.getSession().addLogInfo("Killing connection by status change");
                    con.kill(nas);
                }

                return true;
            }
        });
    }
    
    private void loginChanged(final LoginChangedEvent lcEvent)
    {
        if(lcEvent.getModuleId() != setup.getModuleId())
        {
            return;
        }
        
        // Evaluated once before the scan: the login is broken when its new status is false or its
        // end date is already past. Example: a dateTo of yesterday gives needBreak true even when
        // the status is true, and a null dateTo never triggers the date test.
        final boolean needBreak = !lcEvent.getNewStatus() || 
            (lcEvent.getDateTo() != null && TimeUtils.dateBefore(lcEvent.getDateTo(), new Date()));
        
        processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator()
        {
            
            @Override
            public boolean processConnection(DialUpNas nas, DialUpNasConnection con)
            {
                Login login = con.getSession().getLogin();
                
                if(login.getId() == lcEvent.getLoginId())
                {
                    if(needBreak)
                    {
                        con.kill(nas);
                        con.getSession().addLogInfo("Killing by LoginChange event");
                    }
                    else
                    {
                        // When the login stays usable, the validity period on the live session's
                        // login is updated in place from the event's dates, which may include a
                        // null end date.
                        login.setDate1(lcEvent.getDateFrom());
                        login.setDate2(lcEvent.getDateTo());
                        con.getSession().addLogInfo("Changing login period on " + TimeUtils.formatPeriod(lcEvent.getDateFrom(), lcEvent.getDateTo()));
                    }
                }
                
                return true;
            }
        });
    }

    private void loginIpsChanged(DialUpLoginIpChangedEvent ipChangedEvent)
    {
        if(ipChangedEvent.getModuleId() != setup.getModuleId())
        {
            return;
        }
        
        // IP list changes are handed to the processor's static address monitor, keyed by login id;
        // no sessions are touched here.
        processor.staticAddressMonitor.addrSetChanged(ipChangedEvent.getLoginId(), ipChangedEvent.getAddrList());
    }
    
    private void tariffChanged(final TariffChangedEvent tariffChanged)
    {
        // The pooled connection is closed in finally on every path, including when the scan
        // throws.
        Connection con = setup.getDBConnectionFromPool();
        
        try
        {
            // Built once and shared by every callback in this scan.
            final ContractManager contractManager = new ContractManager(con);
            
            processor.processConnections(new DialUpRadiusProcessor.ConnectionIterator()
            {
                
                @Override
                public boolean processConnection(DialUpNas nas, DialUpNasConnection con)
                {
                    // Inside the callback, con is the NAS connection parameter, which hides the
                    // outer database connection of the same name.
                    DialUpSessionRealtime session = con.getSession();
                    
                    int contractId = tariffChanged.getContractId();
                    
                    if(session.getContract().getID() == contractId)
                    {
                        // Reloads the contract's realtime tariff set for this module starting at
                        // the session's start time; both the new and the current set are then
                        // asked for the tree in force at the session's calculated stop time, so
                        // the comparison concerns the tree that applies to this session.
                        TariffTreeSet tts = contractManager.getRealtimeTariffTreeSet(contractId, session.getStartTime(), "dialup", setup.getModuleId(), true);
                        TariffModuleTree newTariffModuleTree = tts.getTree(session.getCalculatedStopTime());
                        
                        TariffTreeSet currentTts = session.getContract().getTts();
                        TariffModuleTree currentTree = currentTts.getTree(session.getCalculatedStopTime());
                        
                        session.addLogInfo("Tariff set was changed!");
                        
                        // The session is killed if the new set has no tree, if the current set has
                        // none or one with a different tree id, or if the ids match but timeAtInit
                        // differs; only when both the id and timeAtInit match is the new set
                        // swapped in and the session kept.
                        if(newTariffModuleTree == null)
                        {
                            session.addLogInfo("Not found current tariff in current tree");
                            
                            con.kill(nas);
                        }
                        else
                        {
                            if(currentTree == null || newTariffModuleTree.getTreeId() != currentTree.getTreeId())
                            {
                                session.addLogInfo("Current contract tariff was changed");
                                
                                con.kill(nas);
                            }
                            else
                            {
                                if(newTariffModuleTree.getTimeAtInit() != currentTree.getTimeAtInit())
                                {
                                    session.addLogInfo("Tariff tree was changed");
                                    
                                    con.kill(nas);
                                }
                                else
                                {
                                    session.addLogInfo("Reinit connection tree set");
                                    
                                    // Replaces the contract's tree set, so the live session
                                    // continues under the reloaded set without reconnecting.
                                    session.getContract().setTts(tts);
                                }
                            }
                        }
                    }
                    
                    return true;
                }
            });
        }
        catch(Exception e)
        {
            // Failures that reach this point are printed to standard error, not written through
            // the log4j logger used elsewhere.
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }
    
    /**
     * Reloads each live session's tariff options from the database as of that session's start time
     * and stores them on its contract; no session is killed and no module check is applied.
     */
    private void tariffOptionChanged(final TariffOptionChanged tariffOptionChanged)
    {
        Connection con = setup.getDBConnectionFromPool();
        
        try
        {
            ContractTariffOptionManager ctom = new ContractTariffOptionManager(con);
            
            for(DialUpNasConnection nasCon : processor.connections())
            {
                Session session = nasCon.getSession();
                
                int contractId = tariffOptionChanged.getContractId();

                if(session.getContract().getID() == contractId)
                {
                    ContractTariffOptionList tariffOptionList = ctom.getContractRealtimeTariffOptionList(contractId, session.getStartTime().getTime());
                    session.getContract().setTariffOptions(tariffOptionList);

                    session.addLogInfo("Tariff options was changed!");
                    // The full option list is written to the session log after the change message.
                    session.addLogInfo(tariffOptionList.toString());
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The borrowed connection is returned to the pool on every path.
            ServerUtils.closeConnection(con);
        }
    }
}
