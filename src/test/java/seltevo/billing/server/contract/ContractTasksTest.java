/*
 * Exercises the periodic contract tasks against the database. LimitRestorer runs both in-process
 * and through its main in a child JVM, and ContractStatusSetter has its status changes observed on
 * the event bus. DebtMailSender and the balance dispatch are checked with mail caught by
 * MailCatcher. Each test inserts contracts through contract() and starts tasks through run(),
 * which sets the execution time to now, initialises the task with id 1 and a parameter string,
 * then starts it. cleanUp clears the contracts and their dependent tables before and after every
 * test.
 */
package seltevo.billing.server.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.intValue;
import static seltevo.billing.server.TestUtils.value;

import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.TestUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.BillingEventBusListener;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;
import seltevo.billing.server.admin.eventbus.event.StatusChangedEvent;
import seltevo.billing.server.contract.bean.DispatchBalance;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.task.MailCatcher;
import seltevo.billing.server.task.TaskBase;

import java.sql.Connection;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Периодические задачи договоров, LimitRestorer.main и рассылка баланса.
 */
public class ContractTasksTest extends ServerTestBase
{
	private static final int CID = 960610;
	/**
	 * Cleanup covers four ids, although the tests use only CID and CID + 1.
	 */
	private static final String CIDS = "960610,960611,960612,960613";
	private static final int PID = 9606;

	private Setup setup = Server.getSetupData();
	private Connection con;

	@Before
	public void setUp() throws Exception
	{
		con = setup.getDBConnectionFromPool();
		cleanUp();
	}

	@After
	public void tearDown() throws Exception
	{
		cleanUp();
		ServerUtils.closeConnection(con);
	}

	private void cleanUp() throws Exception
	{
		TestUtils.delete(con, "id IN (" + CIDS + ")", "contract");
		TestUtils.delete(con, "cid IN (" + CIDS + ")", "contract_limit_period", "log_contract_limit", "contract_status", "contract_balance", "contract_payment",
			"contract_parameter_type_3", "user_dispatch");
	}

	private void contract(int cid, String closesumma, int status) throws Exception
	{
		// The title k6-<cid> is what the mail tests later look for in the message text; closesumma
		// is passed as a string.
		execute(con, "INSERT INTO contract (id, title, date1, closesumma, status) VALUES (?, ?, '2024-01-01', ?, ?)", cid, "k6-" + cid, closesumma, status);
	}

	private void run(TaskBase task, String params)
	{
		task.setExecutingTime(new GregorianCalendar());
		task.initTask(setup, 1, params);
		task.startTask();
	}

	@Test
	public void zeroLimitTaskIsOnlyDeleted() throws Exception
	{
		contract(CID, "-100", 0);
		// A due limit period with value 0: the row must disappear without leaving a
		// log_contract_limit entry.
		execute(con, "INSERT INTO contract_limit_period (cid, dt, value) VALUES (" + CID + ", CURDATE(), 0)");
		run(new LimitRestorer(), "");
		assertEquals("0", value(con, "SELECT COUNT(*) FROM contract_limit_period WHERE cid=" + CID));
		assertEquals("0", value(con, "SELECT COUNT(*) FROM log_contract_limit WHERE cid=" + CID));
	}

	@Test
	public void limitRestorerMainRestoresDueLimits() throws Exception
	{
		contract(CID, "-110", 0);
		// Closesumma is -110, with two due periods of -30 (today and yesterday) and one of -50 in
		// three days. Each due value is taken off the limit: -110 + 30 = -80, then -80 + 30 = -50.
		// That gives the two events, the final -50.00 and two log rows, while the future period
		// stays.
		execute(con, "INSERT INTO contract_limit_period (cid, dt, value) VALUES (" + CID + ", CURDATE(), -30), (" + CID + ", CURDATE() - INTERVAL 1 DAY, -30), ("
			+ CID + ", CURDATE() + INTERVAL 3 DAY, -50)");
		int lastEvent = intValue(con, "SELECT IFNULL(MAX(id), 0) FROM billing_event_bus");
		// main runs in its own JVM; inheritIO sends its output to the test console.
		Process process = TestUtils.javaProcess(LimitRestorer.class).inheritIO().start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String limits = "";
		// Other contracts may post to the same bus, so only LimitChangedEvent of CID is collected,
		// in bus order.
		for(Object event : TestUtils.busEvents(con, lastEvent))
			if(event instanceof LimitChangedEvent && ((LimitChangedEvent)event).getContractId() == CID)
				limits += ((LimitChangedEvent)event).getNewLimit() + " ";
		assertEquals("-80.00 -50.00 ", limits);
		assertEquals("-50.00", value(con, "SELECT closesumma FROM contract WHERE id=" + CID));
		assertEquals("1", value(con, "SELECT COUNT(*) FROM contract_limit_period WHERE cid=" + CID + " AND dt > CURDATE()"));
		assertEquals("-50.00 -80.00", value(con, "SELECT GROUP_CONCAT(nvalue ORDER BY nvalue DESC SEPARATOR ' ') FROM log_contract_limit WHERE cid=" + CID));
	}

	@Test
	public void contractStatusSetterAppliesDueStatuses() throws Exception
	{
		// Filled by the bus listener and read by the polling loop below, hence a concurrent list.
		// The listener is removed in finally so it does not stay registered for other tests.
		final List<StatusChangedEvent> events = new CopyOnWriteArrayList<StatusChangedEvent>();
		BillingEventBusListener listener = (List<BillingBusEvent> list) -> {
			for(BillingBusEvent e : list)
				if(e instanceof StatusChangedEvent && Arrays.asList(CID, CID + 1).contains(((StatusChangedEvent)e).getContractId()))
					events.add((StatusChangedEvent)e);
		};
		BillingEventBus.addBusEventListener(listener);
		try
		{
			// статус, действующий с вчерашнего дня
			contract(CID, "0", 0);
			execute(con, "INSERT INTO contract_status (cid, status, date1) VALUES (" + CID + ", 4, CURDATE() - INTERVAL 1 DAY)");
			// статус закончился 10 дней назад: со следующего дня - 0
			contract(CID + 1, "0", 3);
			// Contract CID + 1 currently has status 3 from a period that ended ten days ago. So
			// status 0 is expected, with status_date set to the day after date2, which is nine
			// days ago.
			execute(con, "INSERT INTO contract_status (cid, status, date1, date2) VALUES (" + (CID + 1) + ", 3, CURDATE() - INTERVAL 20 DAY, CURDATE() - INTERVAL 10 DAY)");
			run(new ContractStatusSetter(), "");

			assertEquals("4", value(con, "SELECT status FROM contract WHERE id=" + CID));
			assertEquals(value(con, "SELECT CURDATE() - INTERVAL 1 DAY"), value(con, "SELECT status_date FROM contract WHERE id=" + CID));
			assertEquals("0", value(con, "SELECT status FROM contract WHERE id=" + (CID + 1)));
			assertEquals(value(con, "SELECT CURDATE() - INTERVAL 9 DAY"), value(con, "SELECT status_date FROM contract WHERE id=" + (CID + 1)));
			// Waits up to 100 × 100 ms = 10 s for the two status events.
			for(int i = 0; i < 100 && events.size() < 2; i++)
				Thread.sleep(100);
			assertEquals(2, events.size());
			for(StatusChangedEvent e : events)
				assertEquals(e.getContractId() == CID ? 4 : 0, e.getNewStatus());
		}
		finally
		{
			BillingEventBus.removeBusEventListener(listener);
		}
	}

	@Test
	public void debtMailSenderMailsDebtors() throws Exception
	{
		for(int cid : new int[] { CID, CID + 1 })
		{
			contract(cid, "-100", 0);
			// Both contracts get the same limit and the same future limit period; only their
			// balances differ, -50 for CID and +50 for CID + 1. Only CID's address is expected to
			// receive mail.
			execute(con, "INSERT INTO contract_limit_period (cid, dt, value) VALUES (" + cid + ", CURDATE() + INTERVAL 5 DAY, -100)");
			execute(con, "INSERT INTO contract_balance (cid, yy, mm, summa1) VALUES (" + cid + ", YEAR(CURDATE()), MONTH(CURDATE()), " + (cid == CID ? -50 : 50) + ")");
			execute(con, "INSERT INTO contract_parameter_type_3 (cid, pid, email) VALUES (" + cid + ", " + PID + ", 'k6-" + cid + "@localhost')");
		}
		try(MailCatcher mail = new MailCatcher(setup))
		{
			// без email.pid задача не выполняется
			run(new DebtMailSender(), "");
			// Parameters are newline-separated key=value pairs; email.pid points at the
			// contract_parameter_type_3 rows inserted above with PID.
			run(new DebtMailSender(), "email.pid=" + PID + "\nemail.subject=k6 долг");
			// The first read waits for a message. After a one-second pause, a second read with
			// zero as its last argument lets a late extra message show up, so the size check would
			// catch a second mail.
			List<MimeMessage> messages = mail.messages(1, 10000);
			Thread.sleep(1000);
			messages = mail.messages(1, 0);
			assertEquals(1, messages.size());
			assertEquals("k6-" + CID + "@localhost", messages.get(0).getAllRecipients()[0].toString());
			assertEquals("k6 долг", messages.get(0).getSubject());
			String text = (String)messages.get(0).getContent();
			assertTrue(text, text.contains("k6-" + CID) && text.contains("-50.00"));
		}
	}

	@Test
	public void dispatchBalanceMailsBalanceOncePerDay() throws Exception
	{
		contract(CID, "0", 0);
		// With summa1 100, summa2 50 and summa3 30, the expected text shows 120.00, which matches
		// 100 + 50 - 30. The payment row supplies the comment the text must list.
		execute(con, "INSERT INTO contract_balance (cid, yy, mm, summa1, summa2, summa3) VALUES (" + CID + ", YEAR(CURDATE()), MONTH(CURDATE()), 100, 50, 30)");
		execute(con, "INSERT INTO contract_payment (cid, dt, summa, comment) VALUES (" + CID + ", CURDATE(), 50, 'k6 платеж')");
		String insert = "INSERT INTO user_dispatch (cid, class_name, title, email, params) VALUES (" + CID + ", '" + DispatchBalance.class.getName() + "', 'k6 баланс', ";
		// Threshold 1000 is above 120, so this dispatch is the one expected to mail.
		execute(con, insert + "'k6-1@localhost', 'balance_limit=1000\n')");
		// баланс 120 не ниже порога 100 - не отправляется
		execute(con, insert + "'k6-2@localhost', 'balance_limit=100\n')");
		try(MailCatcher mail = new MailCatcher(setup))
		{
			// Two passes over the dispatch list: a single message shows the second pass sends
			// nothing. Filtering by contract skips dispatch rows of other contracts in the
			// database.
			for(int i = 0; i < 2; i++)
				for(UserDispatch dispatch : UserDispatch.getDispatchList(con))
					if(dispatch.getContractID() == CID)
						dispatch.send(Logger.getLogger(getClass()), setup, new GregorianCalendar());
			List<MimeMessage> messages = mail.messages(1, 10000);
			Thread.sleep(1000);
			messages = mail.messages(1, 0);
			assertEquals(1, messages.size());
			assertEquals("k6-1@localhost", messages.get(0).getAllRecipients()[0].toString());
			assertEquals("k6 баланс", messages.get(0).getSubject());
			String text = (String)messages.get(0).getContent();
			assertTrue(text, text.contains("k6-" + CID) && text.contains("120.00") && text.contains("k6 платеж"));
		}
	}
}
