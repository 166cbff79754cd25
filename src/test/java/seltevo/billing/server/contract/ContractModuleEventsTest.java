package seltevo.billing.server.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PaymentEvent;
import seltevo.billing.server.script.bean.event.system.ContractCloseEvent;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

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
		ModuleFiveEvent(int cid)
		{
			moduleId = 5;
			typeId = 1;
			contractId = cid;
		}
	}

	private Connection con;
	private Statement st;
	private int cid;

	@Before
	public void createContract() throws Exception
	{
		con = Server.getSetupData().getDBConnectionFromPool();
		st = con.createStatement();
		st.executeUpdate("INSERT INTO contract (title, date1) VALUES ('e5 модули', '2024-01-01')");
		cid = ServerUtils.lastInsertId(st);
	}

	@After
	public void deleteContract() throws Exception
	{
		st.executeUpdate("DELETE FROM contract_limit_manage WHERE cid=" + cid);
		st.executeUpdate("DELETE FROM object WHERE cid=" + cid);
		st.executeUpdate("DELETE FROM contract WHERE id=" + cid);
		ServerUtils.closeConnection(con);
	}

	private String query(String sql) throws Exception
	{
		ResultSet rs = st.executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	@Test
	public void queuedPaymentReachesLimitManager() throws Exception
	{
		st.executeUpdate("INSERT INTO contract_limit_manage (cid, clp_id, summ, rest, pids, status) VALUES (" + cid + ", 0, 100, 0, '', 0)");
		Payment payment = new Payment();
		payment.setID(777);
		payment.setContractID(cid);
		payment.setSumma(new BigDecimal("30"));
		payment.setDate(new java.util.Date());

		EventProcessor.getProcessor().addEvent(new PaymentEvent(0, payment));
		String sql = "SELECT CONCAT(status, ' ', pids) FROM contract_limit_manage WHERE cid=" + cid;
		for(int i = 0; i < 100 && !"1 777".equals(query(sql)); i++)
		{
			Thread.sleep(100);
		}
		assertEquals("1 777", query(sql));
	}

	@Test
	public void closeClosesOnlyOpenObjectsAndNotOnCheck() throws Exception
	{
		st.executeUpdate("INSERT INTO object (cid, type_id, date1) VALUES (" + cid + ", 1, '2024-01-01')");
		int open = ServerUtils.lastInsertId(st);
		st.executeUpdate("INSERT INTO object (cid, type_id, date1, date2) VALUES (" + cid + ", 1, '2024-01-01', '2024-02-01')");
		int closed = ServerUtils.lastInsertId(st);
		java.util.Date date = java.sql.Date.valueOf("2024-06-30");

		assertTrue(EventProcessor.getProcessor().processEvent(con, new ContractCloseEvent(0, cid, date, true)));
		assertNull(query("SELECT date2 FROM object WHERE id=" + open));

		assertTrue(EventProcessor.getProcessor().processEvent(con, new ContractCloseEvent(0, cid, date, false)));
		assertEquals("2024-06-30", query("SELECT date2 FROM object WHERE id=" + open));
		assertEquals("2024-02-01", query("SELECT date2 FROM object WHERE id=" + closed));
	}

	@Test
	public void moduleEventDoesNotReachKernelModules() throws Exception
	{
		// contract.Module принял бы событие с номером 1 за платёж (ClassCastException)
		assertTrue(EventProcessor.getProcessor().processEvent(con, new ModuleFiveEvent(cid)));
	}
}
