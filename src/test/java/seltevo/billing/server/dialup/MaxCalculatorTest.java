/*
 * Checks the monthly maximum-traffic charge of a Dial-Up module that the test builds from scratch
 * as mid 906, with session tables for March 2001. The test inserts the module config, services, a
 * contract and session data, and runs MaxCalculator as of 1 April 2001. It then reads the
 * resulting contract_account and contract_balance rows. cleanUp runs before and after the test and
 * drops or deletes everything it created by fixed ids.
 */
package seltevo.billing.server.dialup;

import static org.junit.Assert.assertEquals;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.value;

import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.TestUtils;

import java.sql.Connection;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Обсчет максимального трафика: наибольший за месяц трафик из услуг max.traffic.sids
 * начисляется по услуге max.traffic.sid; 1-го числа обсчитывается прошедший месяц.
 */
public class MaxCalculatorTest extends ServerTestBase
{
	/**
	 * Module and contract ids; the session table suffix _906_200103 is built from mid 906 and the
	 * month.
	 */
	private static final int MID = 906, CID = 960620;
	private static final long MB = 1024 * 1024;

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
		execute(con, "DROP TABLE IF EXISTS session_detail_906_200103, log_session_906_200103");
		// module_config is found through a join on module, so this must run before the module row
		// is deleted.
		execute(con, "DELETE module_config FROM module_config JOIN module ON module.config_id=module_config.id WHERE module.id=?", MID);
		execute(con, "DELETE FROM module WHERE id=?", MID);
		execute(con, "DELETE FROM service WHERE mid=?", MID);
		execute(con, "DELETE FROM contract WHERE id=?", CID);
		TestUtils.delete(con, "cid=" + CID, "contract_service", "contract_account", "contract_balance");
	}

	@Test
	public void maxTrafficChargedForPreviousMonth() throws Exception
	{
		// Only 90601 and 90602 are compared. The larger monthly total is charged on 90603 at cost
		// 2.
		int configId = execute(con, "INSERT INTO module_config (config) VALUES ('max.traffic.sids=90601,90602\nmax.traffic.sid=90603\nmax.traffic.cost=2')");
		execute(con, "INSERT INTO module (id, config_id, name, title) VALUES (" + MID + ", " + configId + ", 'dialup', 'k6')");
		setup.reloadConfig(con, MID);
		execute(con, "INSERT INTO service (id, mid, title) VALUES (90601, " + MID + ", 'in'), (90602, " + MID + ", 'out'), (90603, " + MID + ", 'max'), (90604, " + MID + ", 'time')");
		execute(con, "INSERT INTO contract (id, title, date1) VALUES (" + CID + ", 'k6-max', '2001-01-01')");
		execute(con, "INSERT INTO contract_service (cid, sid, date1) VALUES (" + CID + ", 90603, '2001-01-01')");
		execute(con, "CREATE TABLE log_session_906_200103 (id INT NOT NULL, cid INT NOT NULL)");
		execute(con, "CREATE TABLE session_detail_906_200103 (session_id INT NOT NULL, dtime DATETIME NOT NULL, sid INT NOT NULL, amount BIGINT NOT NULL)");
		// Session 3 belongs to contract 1, so its 100 MB on 90602 is not counted for CID.
		execute(con, "INSERT INTO log_session_906_200103 VALUES (1, " + CID + "), (2, " + CID + "), (3, 1)");
		// For CID, 90601 totals 2 MB + 2 MB = 4 MB and 90602 totals 3 MB. The 100 MB on 90604 is
		// not in max.traffic.sids and is ignored.
		execute(con, "INSERT INTO session_detail_906_200103 VALUES (1, '2001-03-05 10:00', 90601, " + 2 * MB + "), (2, '2001-03-20 10:00', 90601, " + 2 * MB + "), "
			+ "(1, '2001-03-05 10:00', 90602, " + 3 * MB + "), (3, '2001-03-05 10:00', 90602, " + 100 * MB + "), (2, '2001-03-20 10:00', 90604, " + 100 * MB + ")");

		MaxCalculator calculator = new MaxCalculator();
		// Months in GregorianCalendar are zero-based, so this is 1 April 2001 and March is the
		// month processed.
		calculator.setExecutingTime(new GregorianCalendar(2001, 3, 1));
		// The parameter text mid=906 selects the module.
		calculator.initTask(setup, 0, "mid=" + MID);
		calculator.startTask();

		// входящий 4 МБ больше исходящего 3 МБ, по 2 за мегабайт
		assertEquals("8.00000", value(con, "SELECT summa FROM contract_account WHERE yy=2001 AND mm=3 AND sid=90603 AND cid=" + CID));
		// The balance is expected to carry the same 8, shown with two decimals.
		assertEquals("8.00", value(con, "SELECT summa3 FROM contract_balance WHERE yy=2001 AND mm=3 AND cid=" + CID));
	}
}
