/*
 * Checks that script functions bound to event types run when events fire: directly through
 * EventProcessor.processEvent, later through its queue via addEvent, through the kernel event
 * processor for local events, and before and after server actions. Each test gets a new contract
 * from createContract and registers functions through addFunction, which records their ids and
 * linked script ids. deleteContract then removes those rows and the contract. Queued results are
 * read with waitComment, because the script writes the contract comment only after addEvent has
 * returned.
 */
package seltevo.billing.server.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.value;
import static seltevo.billing.server.TestUtils.waitFor;

import seltevo.billing.common.BGException;
import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;
import seltevo.billing.server.script.bean.ScriptMachineManager;
import seltevo.billing.server.script.bean.event.AdditionalActionEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.task.MailCatcher;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.modules.dialup.server.wifi.event.WiFiGetLoginsOnEmailEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Pair;

/**
 * Скрипты на события: сразу и через очередь, ошибки скрипта, локальные события ядра,
 * события до и после действия.
 */
public class ScriptEventsTest extends ServerTestBase
{
	private Setup setup;
	private Connection con;
	private int cid;
	/**
	 * Ids of functions created in the current test; deleteContract walks this list to remove their
	 * event type bindings and rows.
	 */
	private List<Integer> functions = new ArrayList<Integer>();
	/**
	 * Script ids already linked to the contract in this test, so two functions of one script
	 * insert only one contract_script row.
	 */
	private Set<Integer> scripts = new HashSet<Integer>();

	@Before
	public void createContract() throws Exception
	{
		setup = Server.getSetupData();
		con = setup.getDBConnectionFromPool();
		// The int returned by execute for this INSERT is used as the contract id in every query
		// and event below.
		cid = execute(con, "INSERT INTO contract (title, date1) VALUES ('e5 скрипты', CURDATE())");
		// The script machine cache is flushed so each test starts with it empty.
		ScriptMachineManager.getManager().flushCache();
	}

	@After
	public void deleteContract() throws Exception
	{
		// A function's event type bindings are deleted before the function row itself;
		// contract_script rows go by contract id, so the scripts set needs no loop here.
		for(int fid : functions)
		{
			execute(con, "DELETE FROM script_function_event_type WHERE fid=?", fid);
			execute(con, "DELETE FROM script_function WHERE id=?", fid);
		}
		execute(con, "DELETE FROM contract_script WHERE cid=?", cid);
		execute(con, "DELETE FROM contract WHERE id=?", cid);
		ServerUtils.closeConnection(con);
	}

	/** Функция скрипта scriptId на событие "mid_eventId"; scriptId > 0 подключается к договору. */
	private Function addFunction(int scriptId, String eventTypeId, String code) throws Exception
	{
		// Script id 0 is used for functions not tied to a contract; the short-circuit keeps such
		// ids out of the scripts set and out of contract_script.
		if(scriptId > 0 && scripts.add(scriptId))
		{
			execute(con, "INSERT INTO contract_script (cid, script_id, date1) VALUES (?, ?, CURDATE())", cid, scriptId);
		}
		Function f = new Function();
		f.setScriptId(scriptId);
		f.setTitle("e5 " + eventTypeId);
		f.setScript(code);
		f.getEventTypeIdList().add(eventTypeId);
		// The id pushed into functions is read from f after updateFunction with the "new" key, so
		// cleanup finds every function this helper added.
		new FunctionManager(con).updateFunction("new", f);
		functions.add(f.getId());
		return f;
	}

	private String comment() throws Exception
	{
		return value(con, "SELECT comment FROM contract WHERE id=?", cid);
	}

	private String waitComment(String expected) throws Exception
	{
		// The comment is read again and returned, so the caller's assertEquals shows the actual
		// comment if the wait ended without a match.
		waitFor(10, () -> expected.equals(comment()));
		return comment();
	}

	@Test
	public void functionRunsAtOnceAndFromQueue() throws Exception
	{
		// The script body uses event, setup, con and conSlave directly: it reports the http.port
		// setting and whether both connections are valid, then writes the action id into the
		// contract comment.
		addFunction(9501, "0_16", "event.addReport(setup.get(\"http.port\", \"\") + \" \" + con.isValid(1) + \" \" + conSlave.isValid(1));\n"
			+ "con.createStatement().executeUpdate(\"UPDATE contract SET comment='действие \" + event.getActionId() + \"' WHERE id=\" + event.getContractId());");

		AdditionalActionEvent event = new AdditionalActionEvent(cid, 1, 0);
		// processEvent runs the function before it returns, so the report and comment are checked
		// without waiting; for action 1 the comment becomes "действие 1".
		assertTrue(EventProcessor.getProcessor().processEvent(con, event));
		assertEquals(setup.get("http.port", "") + " true true", event.getReport());
		assertEquals("действие 1", comment());

		// addEvent only queues the event, so the comment for action 2 is awaited with waitComment.
		EventProcessor.getProcessor().addEvent(new AdditionalActionEvent(cid, 2, 0));
		assertEquals("действие 2", waitComment("действие 2"));
	}

	@Test
	public void onEventMethodRunsOncePerEvent() throws Exception
	{
		// Here the script declares an onEvent method instead of top-level statements.
		addFunction(9502, "0_16", "import seltevo.billing.server.script.bean.event.Event;\n"
			+ "import ru.seltevo.bgbilling.server.util.DefaultServerSetup;\nimport java.sql.Connection;\n"
			+ "void onEvent(Event event, DefaultServerSetup setup, Connection con, Connection conSlave) { event.addReport(\"on\" + event.getActionId()); }");
		// Each pass makes a fresh event, so an exact report of on1, then on2, shows the method ran
		// once for each event.
		for(int actionId = 1; actionId <= 2; actionId++)
		{
			AdditionalActionEvent event = new AdditionalActionEvent(cid, actionId, 0);
			EventProcessor.getProcessor().processEvent(con, event);
			assertEquals("on" + actionId, event.getReport());
		}
	}

	@Test
	public void scriptErrorIsLoggedMailedAndServerGoesOn() throws Exception
	{
		// The previous value is kept and restored in finally, so the changed error mail setting
		// does not leak into other tests even when an assertion fails.
		String oldMail = setup.get("script.error.mail", null);
		setup.set("script.error.mail", "admin@localhost");
		try(MailCatcher mail = new MailCatcher(setup))
		{
			// Action 1 calls an undefined method and fails; action 2 skips that call and writes
			// the comment, which later shows that the queue went on.
			Function f = addFunction(9503, "0_16", "if( event.getActionId() == 1 ) e5NoSuchMethod();\n"
				+ "con.createStatement().executeUpdate(\"UPDATE contract SET comment='после ошибки' WHERE id=\" + event.getContractId());");

			// журнал и письмо пишутся при log.function.process
			ScriptMachineManager.getManager().getScriptForFunction(f).runScript(setup, new AdditionalActionEvent(cid, 1, 0), true);

			// The process log is a per-month table, so its name is derived from the current date.
			String table = ServerUtils.getMonthTableName("log_function_process", new java.util.Date());
			assertEquals(f.getTitle(), value(con, "SELECT title FROM " + table + " WHERE cid=?", cid));
			assertTrue(value(con, "SELECT data FROM " + table + " WHERE cid=?", cid).contains("e5NoSuchMethod"));

			// The test then requires exactly one message, whose body names the missing method.
			List<MimeMessage> mails = mail.messages(1, 5000);
			assertEquals(1, mails.size());
			assertEquals("Ошибка работы BGBS скрипта", mails.get(0).getSubject());
			assertTrue(((String)mails.get(0).getContent()).contains("e5NoSuchMethod"));

			// ошибка в очереди не останавливает обработку следующих событий
			EventProcessor.getProcessor().addEvent(new AdditionalActionEvent(cid, 1, 0));
			// The comment can become "после ошибки" only if this event is handled after the
			// failing one queued just before it.
			EventProcessor.getProcessor().addEvent(new AdditionalActionEvent(cid, 2, 0));
			assertEquals("после ошибки", waitComment("после ошибки"));
			// This contract's log rows are removed here because deleteContract does not touch the
			// month table.
			execute(con, "DELETE FROM " + table + " WHERE cid=?", cid);
		}
		finally
		{
			setup.set("script.error.mail", oldMail);
		}
	}

	@Test
	public void localEventRunsBoundFunctionsAtOnce() throws Exception
	{
		// Script id 0 leaves these functions unlinked from the contract; the event built below
		// with 1 as its second argument triggers the "1_" function, and the null subject checked
		// afterwards shows the "2_" one did not run.
		addFunction(0, "1_WiFiGetLoginsOnEmailEvent", "event.setEmailText(\"Логинов: \" + event.getLoginPasswords().size() + \", \" + con.isValid(1));");
		addFunction(0, "2_WiFiGetLoginsOnEmailEvent", "event.setEmailSubject(\"не тот модуль\");");

		List<Pair<String, String>> logins = Arrays.asList(new Pair<String, String>("login", "pswd"));
		WiFiGetLoginsOnEmailEvent event = new WiFiGetLoginsOnEmailEvent(logins, 1, -1, -1, 0);
		// The kernel processor runs bound functions inside request, so the event fields are read
		// right after it returns.
		ru.seltevo.bgbilling.kernel.event.EventProcessor.getInstance().request(event);
		assertEquals("Логинов: 1, true", event.getEmailText());
		assertEquals(null, event.getEmailSubject());

		addFunction(0, "3_WiFiGetLoginsOnEmailEvent", "e5NoSuchMethod();");
		try
		{
			// An event built with 3 triggers the failing "3_" function; its error must come back
			// as a BGException naming the missing method, otherwise fail ends the test.
			ru.seltevo.bgbilling.kernel.event.EventProcessor.getInstance().request(new WiFiGetLoginsOnEmailEvent(logins, 3, -1, -1, 0));
			fail("ошибка скрипта не передана");
		}
		catch(BGException e)
		{
			assertTrue(e.getMessage().contains("e5NoSuchMethod"));
		}
	}

	@Test
	public void actionBeforeEventRefusesAndAfterEventSeesResult() throws Exception
	{
		// Both functions belong to script 9504, so the contract is linked once; the "0_30"
		// function refuses the action when the request has deny=1, and the "0_31" function marks
		// the response root with the action name.
		addFunction(9504, "0_30", "if( \"1\".equals( event.getRequest().getParameter( \"deny\" ) ) ) event.setError( \"Запрещено скриптом: \" + event.getModule() + \".\" + event.getAction(), false );");
		addFunction(9504, "0_31", "event.getRootNode().setAttribute( \"e5\", event.getAction() );");

		Element data = action("tariff", "TreesWithModuleList", "mid", "1", "cid", String.valueOf(cid), "deny", "1").getDocumentElement();
		assertEquals("error", data.getAttribute("status"));
		assertEquals("Запрещено скриптом: tariff.TreesWithModuleList", data.getTextContent());
		// In DOM an attribute that was never set reads as an empty string, so this shows the
		// refused response carries no e5 mark.
		assertEquals("", data.getAttribute("e5"));

		// Without deny the action succeeds, and the "0_31" function has set e5 on its result.
		data = action("tariff", "TreesWithModuleList", "mid", "1", "cid", String.valueOf(cid)).getDocumentElement();
		assertEquals("ok", data.getAttribute("status"));
		assertEquals("TreesWithModuleList", data.getAttribute("e5"));
	}
}
