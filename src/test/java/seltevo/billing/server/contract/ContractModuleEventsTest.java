/*
 * Tests that contract events reach the kernel's contract module through EventProcessor. Each test
 * works on a contract row that is created before it and deleted afterwards, together with that
 * contract's limit-manage and object rows. The tests cover three cases: a queued payment updating
 * a limit-manage row, a contract close setting end dates only on open objects and not during a
 * check, and an event from another module passing through without being handled as a payment.
 */
package seltevo.billing.server.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.value;
import static seltevo.billing.server.TestUtils.waitFor;

import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.TestUtils;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PaymentEvent;
import seltevo.billing.server.script.bean.event.system.ContractCloseEvent;

import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * События договора доходят до модуля договоров ядра (contract.Module).
 */
public class ContractModuleEventsTest extends ServerTestBase
{
	/** Событие модуля 5 с тем же номером, что у платежа ядра. */
	static class ModuleFiveEvent extends Event
	{
		/**
		 * Module 5 with type 1 gives the same type number as the kernel payment event, so only the
		 * module id tells the two apart.
		 */
		ModuleFiveEvent(int cid)
		{
			moduleId = 5;
			typeId = 1;
			contractId = cid;
		}
	}

	private Connection con;
	private int cid;

	@Before
	public void createContract() throws Exception
	{
		con = Server.getSetupData().getDBConnectionFromPool();
		cid = execute(con, "INSERT INTO contract (title, date1) VALUES ('e5 модули', '2024-01-01')");
	}

	@After
	public void deleteContract() throws Exception
	{
		// Child rows are removed before the contract, and then the connection is given back.
		TestUtils.delete(con, "cid=" + cid, "contract_limit_manage", "object");
		execute(con, "DELETE FROM contract WHERE id=?", cid);
		ServerUtils.closeConnection(con);
	}

	@Test
	public void queuedPaymentReachesLimitManager() throws Exception
	{
		// A limit-manage entry with status 0 and empty pids. The payment is expected to turn it
		// into status 1 with its own id recorded.
		execute(con, "INSERT INTO contract_limit_manage (cid, clp_id, summ, rest, pids, status) VALUES (?, 0, 100, 0, '', 0)", cid);
		Payment payment = new Payment();
		payment.setID(777);
		payment.setContractID(cid);
		payment.setSumma(new BigDecimal("30"));
		payment.setDate(new java.util.Date());

		// addEvent queues the event rather than handling it in this call, so the result is polled
		// with waitFor for up to 10 seconds.
		EventProcessor.getProcessor().addEvent(new PaymentEvent(0, payment));
		String sql = "SELECT CONCAT(status, ' ', pids) FROM contract_limit_manage WHERE cid=" + cid;
		// CONCAT joins status and pids into one string, so status 1 with pids 777 (the payment id)
		// reads "1 777".
		waitFor(10, () -> "1 777".equals(value(con, sql)));
		assertEquals("1 777", value(con, sql));
	}

	@Test
	public void closeClosesOnlyOpenObjectsAndNotOnCheck() throws Exception
	{
		int open = execute(con, "INSERT INTO object (cid, type_id, date1) VALUES (?, 1, '2024-01-01')", cid);
		int closed = execute(con, "INSERT INTO object (cid, type_id, date1, date2) VALUES (?, 1, '2024-01-01', '2024-02-01')", cid);
		java.util.Date date = java.sql.Date.valueOf("2024-06-30");

		// With the last argument true the close is only a check, so the open object's date2 stays
		// null.
		assertTrue(EventProcessor.getProcessor().processEvent(con, new ContractCloseEvent(0, cid, date, true)));
		assertNull(value(con, "SELECT date2 FROM object WHERE id=" + open));

		// A real close sets date2 on the open object to the close date, while the object that was
		// already closed keeps its own earlier end date.
		assertTrue(EventProcessor.getProcessor().processEvent(con, new ContractCloseEvent(0, cid, date, false)));
		assertEquals("2024-06-30", value(con, "SELECT date2 FROM object WHERE id=" + open));
		assertEquals("2024-02-01", value(con, "SELECT date2 FROM object WHERE id=" + closed));
	}

	@Test
	public void moduleEventDoesNotReachKernelModules() throws Exception
	{
		// contract.Module принял бы событие с номером 1 за платёж (ClassCastException)
		assertTrue(EventProcessor.getProcessor().processEvent(con, new ModuleFiveEvent(cid)));
	}
}
