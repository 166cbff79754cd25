/*
 * Queues billing events in the script_event_queue table and runs the contract scripts that handle
 * them. addEvent serializes an event into that table. In process mode, the thread's run loop takes
 * the row with the lowest ID, deserializes it, passes it to processEvent and then deletes the row.
 * processEvent checks the contract, calls the optional extra processor, and then runs each
 * function bound to the event's module, plugin and type in every script active for the contract.
 * One shared instance is held in a static field that initProcessor sets.
 */
package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;
import seltevo.billing.server.script.bean.ScriptMachine;
import seltevo.billing.server.script.bean.ScriptMachineManager;
import seltevo.billing.server.script.bean.event.system.ContractCreateEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.NestedContext;

public class EventProcessor extends Thread 
{
    /**
     * Replaced on each initProcessor call; getProcessor returns null until the first call.
     */
    protected static EventProcessor processor;
    private static int GLOBAL_SCRIPT_ID = 0;

    /**
     * With processMode false the instance only queues events and processes them on demand. With
     * true it also starts the queue-polling thread.
     */
    public static void initProcessor(DefaultServerSetup setup, boolean processMode)
    {
        processor = new EventProcessor(setup, processMode, null);
    }
    
    public static void initProcessor(DefaultServerSetup setup, boolean processMode, ExtraEventProcessor extraProccessor)
    {
        processor = new EventProcessor(setup, processMode, extraProccessor);
    }

    public static EventProcessor getProcessor()
    {
        return processor;
    }

    private Logger log = Logger.getLogger("script");

    private DefaultServerSetup setup;

    /**
     * логировать выполнение функций по обработке событий
     */
    private boolean logFunctionProcess = false;
    private ExtraEventProcessor extraProccessor;

    protected EventProcessor(DefaultServerSetup setup, boolean processMode, ExtraEventProcessor extraProccessor)
    {
        this.setup = setup;
        // Any value above 0 turns on logging of function runs; a missing key counts as 0.
        logFunctionProcess = setup.getInt("log.function.process", 0) > 0;
        this.extraProccessor = extraProccessor;
        // start is called from the constructor, so polling begins as soon as the object exists.
        if (processMode)
            start();
    }
   
    /**
     * Serializes the whole event and inserts the bytes as one queue row, so the event and
     * everything it references must be serializable. Any failure is printed and the event is not
     * queued; no error reaches the caller.
     */
    public void addEvent(Event event)
    {
        log.info("Add event to queue " + event.toString() );
        Connection con = setup.getDBConnectionFromPool();
        PreparedStatement ps = null;
        try
        {        
            String query = "INSERT INTO script_event_queue (event) VALUES (?)";
            ps = con.prepareStatement(query);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(event);
            ps.setBytes(1, bos.toByteArray());
            ps.executeUpdate();
            ps.close();
        }
            catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (ps != null)
                try { ps.close(); } catch (Exception e) {}
            ServerUtils.closeConnection(con);
        }
    }
    
    @Override
	public void run()
    {
        NestedContext.push("script");        
    
        log.info("Starting event processor...");   
        
        // The loop never exits; each pass takes a fresh pooled connection and closes it in
        // finally.
        while (true)
        {
            boolean wasEvent = false;
            Event event = null;
            Connection con = setup.getDBConnectionFromPool();
            Statement st = null;
            try
            {        
                // LIMIT 1 with ORDER BY id picks the oldest row by ID. At most one event is
                // handled per pass, and events run in ID order.
                String query = "SELECT id, event FROM script_event_queue ORDER BY id LIMIT 1";
                st = con.createStatement();
                ResultSet rs = st.executeQuery(query);
                        
                while (rs.next())
                {
                    wasEvent = true;
                    int id = rs.getInt(1);
                    log.info("Found event id="+id);
                    // Deserialization and processing errors are caught here, so the row is still
                    // deleted below. A bad event is dropped, not retried.
                    try
                    {
                        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(2)));
                        event = (Event)ois.readObject();
                        processEvent(con, event);
                    }
                    catch (Exception ex)
                    {
                        log.error(ex.getMessage(), ex);
                    }
                    
                    // удаляем из базы обработанное событие
                    Statement st2 = con.createStatement();
                    // If the delete itself fails, the outer catch logs it and the same row is read
                    // again on the next pass.
                    query = "DELETE FROM script_event_queue WHERE id="+id;
                    try { st2.executeUpdate(query); }
                    finally { st2.close(); }
                }
                rs.close();
                st.close();
            }
            catch (Exception ex)
            {
                log.error(ex.getMessage(), ex);
            }
            finally
            {
                if (st != null)
                    try { st.close(); } catch (Exception e) {}
                ServerUtils.closeConnection(con);
            }
            
            try
            {
                // After a pass that found a row, the loop continues at once. An empty queue waits
                // one second, and an interrupt only ends that wait early.
                if (!wasEvent)
                    sleep(1000);
            }
            catch (InterruptedException e)
            {} 
        }
    }

    @Deprecated
	public final boolean processEvent(Event event)
    {
        return processEvent( event, "no" );
    }

	/**
	 * Passes "no" as mid, which only drops the mid suffix from the log messages.
	 */
	public final boolean processEvent( Connection con, Event event )
    {
		return processEvent( con, event, "no" );
	}

	@Deprecated
    public final boolean processEvent(Event event, String mid)
    {
    	// Borrows and returns its own pooled connection, unlike the variants that take one from
    	// the caller.
    	Connection con = setup.getDBConnectionFromPool();
    	try
    	{
    		return processEvent( con, event, mid );
    	}
    	finally 
    	{
    		ServerUtils.closeConnection(con);
    	}
    }
    
    /**
     * Sets the script log context for the call and pops it in finally. The result stays true if
     * processContractEvent throws, because the exception is only logged.
     */
    public final boolean processEvent( Connection con, Event event, String mid )
    {
    	NestedContext.push("script");
        
        boolean result = true;

        try 
        {
            result = processContractEvent( con, event, mid );
        }
        catch (Exception e) 
        {
            log.error(e.getMessage(), e);
        }
        finally
        {
            NestedContext.pop();
        }
        return result;
    }
    
    /**
     * Runs every function registered under script 0 for the event's module, plugin and type. A
     * failing function is printed and the others still run.
     */
    private void processGlobalEvent( Connection con, Event event, String mid  )
    {   
        log.info("Process global event:" + event.toString() + ("no".equals( mid ) ? "" : ( "; for mid: " + mid )) );
        List<Function> functionList = new FunctionManager(con).getEventProcessFunctions(GLOBAL_SCRIPT_ID, event.getModuleId(), event.getPluginId(), event.getTypeId());
        for(Function f : functionList)
        {   
            ScriptMachine machine = ScriptMachineManager.getManager().getScriptForFunction(f);
           
            try
            {
                machine.runScript( setup, event, logFunctionProcess );
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Returns false only when the contract is missing for an event other than ContractCreateEvent.
     * In every other case the extra processor's result decides, and the result is true when there
     * is no extra processor.
     */
    private boolean processContractEvent( Connection con, Event event, String mid )
    {
        boolean result = true;
        int cid = event.getContractId();
        
        log.info("Process event cid:" + cid + "; event:" + event.toString() + ("no".equals( mid ) ? "" : ( "; for mid: " + mid )) );
        
        ContractManager contractManager = new ContractManager(con); 
        Contract contract = contractManager.getContractById(cid);
        
        // ContractCreateEvent passes with a null contract, so code below must allow contract to be
        // null, as the payment branch does.
        if(contract == null && !(event instanceof ContractCreateEvent))
        {
            // нет договора что бы что-то сделать 
            log.error("Wrong event process contract not found cid:" + cid);
        
            return false;
        }
        
        // Runs before any contract script, and also when script handling is skipped below.
        if (extraProccessor != null)
            result &= extraProccessor.processEvent( setup, con, event, mid );
        
        // Events with both module 0 and type 0 skip script handling.
        if (event.getModuleId() != 0 || event.getTypeId() != 0)
        {
	        // пробегаем по скриптам и находим скрипты, которые зависят от текущего события
	        List<ContractScript> scriptList = new ContractScriptManager(con).getContractScriptList(cid, new GregorianCalendar());
	        // Uses the scripts active for the contract at this moment. For each script, the
	        // functions matching the event's module, plugin and type run in list order.
	        for(ContractScript contractScript : scriptList)
	        {
	            if( log.isDebugEnabled() )
	                log.debug("Process event with user script ID: " + contractScript.getScriptID() );
	            
	            List<Function> functionList = new FunctionManager(con).getEventProcessFunctions(contractScript.getScriptID(), event.getModuleId(), event.getPluginId(), event.getTypeId());
	            
	            for(Function f : functionList)
	            {   
	                ScriptMachine machine = ScriptMachineManager.getManager().getScriptForFunction(f);
	               
	                // A failing function is printed and skipped, so later functions and scripts
	                // still run.
	                try
	                {
	                    machine.runScript( setup, event, logFunctionProcess );
	                }
	                catch (Exception ex)
	                {
	                    ex.printStackTrace();
	                }
	            }
	        }
	
	        // A payment on a super contract is processed again for each dependent sub-contract by
	        // rewriting contractId on the same object. After the loop the event holds the last
	        // sub-contract's ID, and the recursive results are ignored.
	        if( event instanceof PaymentEvent )
	        {
	            if( contract != null && contract.isSuper() )
	            {
	                if( log.isDebugEnabled() )
	                    log.debug("Process payment event for sub contracts");
	                
	                // For example, if the list yields 11 and 12, the event runs for cid 11 and
	                // then cid 12. A sub-contract that is itself a super contract recurses
	                // further.
	                for( int subId: Utils.toIntegerList(contract.getDependSubList()) )
	                {
	                    event.contractId = subId;
	                    processEvent( con, event, mid );
	                }
	            }
	        }
        }
        else
        {
        	log.info("Skipping script processing..");
        }
        
        return result;
    }
}
