/*
 * Drives the subscriber web cabinet of the dialup module and the public reject-reason page over
 * HTTP, checking both the returned HTML and the database. setUp creates two contracts, each with a
 * login and a calculation period in a different year, plus one NAS with an IPN config and one
 * session for the first login. The second contract stands for someone else's data that requests
 * try to reach. All requests in a test share one CookieManager, so a sign-in made through web
 * carries over to later webAction calls. tearDown deletes everything by the fixed ids.
 */
package seltevo.billing.server.dialup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.value;

import java.net.CookieManager;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.TestUtils;

/**
 * Личный кабинет абонента Dial-Up (webexecuter, mid 1) и страница причины отказа (pubexecuter).
 */
public class DialUpWebTest
	extends ServerTestBase
{
	private static final int CID = 991101;
	/**
	 * OTHER_CID and OTHER_LID form a second contract, used to check that a signed-in user cannot
	 * reach foreign data.
	 */
	private static final int OTHER_CID = 991102;
	private static final int LID = 991101;
	private static final int OTHER_LID = 991102;
	private static final int NAS = 991101;
	private static final int IPN_MID = 9911;

	private Setup setup;
	private Connection con;
	private String sessionTable;
	private int sessionId;
	/**
	 * JUnit creates a new test instance for each method, so each test starts with no cookies and
	 * is not signed in.
	 */
	private CookieManager cookies = new CookieManager();

	@Before
	public void setUp()
		throws Exception
	{
		setup = Server.getSetupData();
		con = setup.getDBConnectionFromPool();
		Calendar month = new GregorianCalendar();
		TimeUtils.clear_HOUR_MIN_MIL_SEC( month );
		month.set( Calendar.DAY_OF_MONTH, 1 );
		sessionTable = TestUtils.sessionTable( con, setup, month );
		cleanUp();

		// The second contract has an empty password, used to check that such a contract cannot
		// sign in.
		execute( con, "INSERT INTO contract (id, title, pswd, date1) VALUES (?, 'w11 кабинет', 'cpass', '2024-01-01'), (?, 'w11 чужой', '', '2024-01-01')", CID, OTHER_CID );
		execute( con, "INSERT INTO contract_module (cid, mid) VALUES (?, 1), (?, 1)", CID, OTHER_CID );
		execute( con, "INSERT INTO user_login_1 (id, cid, login, pswd, date1) VALUES (?, ?, 991101, 'lpass', '2024-01-01'), (?, ?, 991102, 'x', '2024-01-01')",
			LID, CID, OTHER_LID, OTHER_CID );
		// Each contract's period is in a different year, 2030 for CID and 2031 for OTHER_CID, so
		// ShowPeriods reveals whose periods it read.
		execute( con, "INSERT INTO calculate_period_1 (cid, start, end) VALUES (?, '2030-01-01', '2030-01-31'), (?, '2031-01-01', '2031-01-31')", CID, OTHER_CID );
		execute( con, "INSERT INTO nas_config_1 (id, config) VALUES (?, ?)", NAS, "ipn.source.id=3\r\nipn.module.id=" + IPN_MID );
		execute( con, "INSERT INTO nas_1 (id, ipaddr, identifier, config_id) VALUES (?, INET_ATON('10.99.11.1'), 'w11', ?)", NAS, NAS );
		// One session of 3600 s, cost 1.5, 1048576 in / 2097152 out on the first day of the month,
		// matching the totals checked on the sessions and balance pages.
		sessionId = execute( con, "INSERT INTO " + sessionTable + " (lid, nas_id, nas_port, session_id, session_start, session_stop, session_time, session_cost, " +
			"from_number, to_number, input_octets, output_octets, status, lr, ipaddr, login_name, sid_time, fake) " +
			"VALUES (?, ?, '1', 'w11', ?, ?, 3600, 1.5, '111', '222', 1048576, 2097152, 0, 0, INET_ATON('192.168.11.1'), '991101', 0, 0)",
			LID, NAS, TimeUtils.format( month, "yyyy-MM-dd 10:00:00" ), TimeUtils.format( month, "yyyy-MM-dd 11:00:00" ) );
	}

	@After
	public void tearDown()
		throws Exception
	{
		cleanUp();
		ServerUtils.closeConnection( con );
	}

	@Test
	public void signIn()
		throws Exception
	{
		// With mid 1 the user signs in by login and login password; a wrong password keeps the
		// login form.
		String html = web( "login", "991101", "pswd", "wrong", "mid", "1" );
		assertTrue( html, html.contains( "Неверный логин или пароль" ) && html.contains( "Вход в личный кабинет" ) );
		// пустой пароль договора не пускает
		html = web( "login", "w11 чужой", "pswd", "", "mid", "0" );
		assertTrue( html, html.contains( "Неверный логин или пароль" ) );
		// без входа действие не выполняется
		html = web( "module", "dialup", "mid", "1", "action", "ChangeLoginPassword", "lid", "" + LID, "pswd", "hack" );
		assertTrue( html.contains( "Вход в личный кабинет" ) );
		assertEquals( "lpass", value( con, "SELECT pswd FROM user_login_1 WHERE id=" + LID ) );

		html = web( "login", "991101", "pswd", "lpass", "mid", "1" );
		assertTrue( html, html.contains( "Договор <b>w11 кабинет</b>" ) );
		// The cabinet menu links every dialup action, with & escaped as &amp; in the HTML.
		for( String action : new String[] { "ShowSessions", "ShowLoginsBalance", "ChangeLoginPassword", "ShowPeriods", "DynDnsChange" } )
			assertTrue( action, html.contains( "module=dialup&amp;mid=1&amp;action=" + action ) );

		assertTrue( web( "logout", "1" ).contains( "Вход в личный кабинет" ) );
		// With mid 0 the user signs in by contract title and contract password instead.
		assertTrue( web( "login", "w11 кабинет", "pswd", "cpass", "mid", "0" ).contains( "Договор <b>w11 кабинет</b>" ) );
	}

	@Test
	public void webLoginEventRefusedByScript()
		throws Exception
	{
		// A password is set so the other contract would otherwise pass sign-in, leaving only the
		// script to refuse it.
		execute( con, "UPDATE contract SET pswd='opass' WHERE id=?", OTHER_CID );
		// Script bound to ContractWebLoginEvent that calls w11Refused only for OTHER_CID. That
		// name is expected to appear in the page while the login form stays.
		int fid = execute( con, "INSERT INTO script_function (script_id, title, code) VALUES (0, 'w11', 'if( event.getContractId() == " + OTHER_CID + " ) w11Refused();')" );
		try
		{
			execute( con, "INSERT INTO script_function_event_type (fid, mid, event_id) VALUES (?, '0', 'ContractWebLoginEvent')", fid );
			String html = web( "login", "w11 чужой", "pswd", "opass", "mid", "0" );
			assertTrue( html, html.contains( "w11Refused" ) && html.contains( "Вход в личный кабинет" ) );
			// The same script still lets the first contract in.
			assertTrue( web( "login", "w11 кабинет", "pswd", "cpass", "mid", "0" ).contains( "Договор <b>w11 кабинет</b>" ) );
		}
		finally
		{
			// The script rows are removed here because cleanUp does not touch them.
			execute( con, "DELETE FROM script_function_event_type WHERE fid=?", fid );
			execute( con, "DELETE FROM script_function WHERE id=?", fid );
		}
	}

	@Test
	public void sessionsAndDetailRequest()
		throws Exception
	{
		web( "login", "991101", "pswd", "lpass", "mid", "1" );
		String html = webAction( "ShowSessions" );
		// The user's own session is listed with its id as a form value, its traffic pair and the
		// totals line.
		assertTrue( html, html.contains( "value=\"" + sessionId + "\"" ) && html.contains( "1048576 / 2097152" ) && html.contains( "Сессий: 1, время: 01:00:00, стоимость: 1.50" ) );

		// createDetail=1 makes the page file a detail request; a mail without a domain is refused.
		html = webAction( "ShowSessions", "session_id", "" + sessionId, "mail", "w11", "createDetail", "1" );
		assertTrue( html, html.contains( "Некорректный E-Mail!" ) );
		html = webAction( "ShowSessions", "session_id", "" + sessionId, "mail", "w11@example.ru", "createDetail", "1" );
		assertTrue( html, html.contains( "Заявка на детализацию принята" ) );
		// The accepted request queues a task with the login, source 3 from the NAS config, and the
		// address.
		assertEquals( "991101 3 w11@example.ru", value( con, "SELECT CONCAT_WS(' ', login, source_id, email) FROM ipn_detail_task WHERE mid=" + IPN_MID ) );
	}

	@Test
	public void balancePeriodsPasswordAndDns()
		throws Exception
	{
		web( "login", "991101", "pswd", "lpass", "mid", "1" );
		String html = webAction( "ShowLoginsBalance" );
		// One row per login: login, session count 1, time 01:00:00, cost 1.50.
		assertTrue( html, html.contains( "991101[  ]</td><td>1</td><td>01:00:00</td><td>1.50</td>" ) );

		// договор берется из сессии, а не из запроса
		html = webAction( "ShowPeriods", "cid", "" + OTHER_CID );
		// The cid parameter is ignored: the page shows the 2030 period of the signed-in contract,
		// not the 2031 one.
		assertTrue( html, html.contains( "01.01.2030" ) && !html.contains( "01.01.2031" ) );

		// A foreign lid is rejected, and the other login's password stays as it was.
		html = webAction( "ChangeLoginPassword", "lid", "" + OTHER_LID, "pswd", "hack" );
		assertTrue( html, html.contains( "Ошибка параметров запроса" ) );
		assertEquals( "x", value( con, "SELECT pswd FROM user_login_1 WHERE id=" + OTHER_LID ) );
		html = webAction( "ChangeLoginPassword", "lid", "" + LID, "pswd", "" );
		assertTrue( html, html.contains( "Пароль не может быть пустым" ) );
		html = webAction( "ChangeLoginPassword", "lid", "" + LID, "pswd", "newpass" );
		assertTrue( html, html.contains( "Пароль логина 991101 изменен" ) );
		assertEquals( "newpass", value( con, "SELECT pswd FROM user_login_1 WHERE id=" + LID ) );
		// The password log records the change with user -1.
		assertEquals( "-1", value( con, "SELECT user FROM log_login_pswd WHERE mid=1 AND lid=" + LID ) );

		// Field dns_<lid> carries the choice per login. The saved value is selected in the form,
		// shown in the balance table and stored as login parameter dialup.dns.
		html = webAction( "DynDnsChange", "save", "1", "dns_" + LID, "2" );
		assertTrue( html, html.contains( "<option value=\"2\" selected>" ) && html.contains( "991101[  ]</td><td>2</td>" ) );
		assertEquals( "2", value( con, "SELECT value FROM login_parameter_1 WHERE name='dialup.dns' AND lid=" + LID ) );
	}

	@Test
	public void dispatches()
		throws Exception
	{
		web( "login", "991101", "pswd", "lpass", "mid", "1" );
		assertTrue( webAction( "ShowLoginsBalance" ).contains( "action=DispatchAmount" ) );
		// Repeated dw values go as separate parameters. The page shows them compacted as 1-3,5,
		// and the stored params hold them as dw=46.
		String html = webAction( "DispatchAmount", "email", "w11@example.ru", "dw", "1", "dw", "2", "dw", "3", "dw", "5" );
		assertTrue( html, html.contains( "<td>w11@example.ru</td><td>1-3,5</td>" ) );
		assertEquals( "seltevo.billing.server.dialup.bean.DispatchLoginsAmount Наработка логинов dw=46\n",
			value( con, "SELECT CONCAT_WS(' ', class_name, title, params) FROM user_dispatch WHERE cid=" + CID ) );
		// Id of the amount dispatch, used below to try deleting it through both actions.
		int amountId = Integer.parseInt( value( con, "SELECT id FROM user_dispatch WHERE cid=" + CID ) );

		assertTrue( webAction( "ShowSessions" ).contains( "action=DispatchSession" ) );
		// A session dispatch for a foreign login is refused.
		html = webAction( "DispatchSession", "email", "w11s@example.ru", "lid", "" + OTHER_LID );
		assertTrue( html, html.contains( "Ошибка параметров запроса" ) );
		html = webAction( "DispatchSession", "email", "w11s@example.ru", "lid", "" + LID );
		// The session dispatch page lists only session dispatches, so the amount dispatch address
		// is absent. Its params store dw=0 and the lid.
		assertTrue( html, html.contains( "<td>w11s@example.ru</td><td>каждый день</td><td>991101</td>" ) && !html.contains( "w11@example.ru" ) );
		assertEquals( "dw=0\nlid=" + LID + "\n", value( con, "SELECT params FROM user_dispatch WHERE class_name LIKE '%DispatchLoginSessions' AND cid=" + CID ) );

		// чужая и другого вида рассылка не удаляется
		webAction( "DispatchSession", "delete", "" + amountId );
		assertEquals( "2", value( con, "SELECT COUNT(*) FROM user_dispatch WHERE cid=" + CID ) );
		// Deleting through its own action removes it, leaving only the session dispatch.
		html = webAction( "DispatchAmount", "delete", "" + amountId );
		assertFalse( html, html.contains( "w11@example.ru" ) );
		assertEquals( "1", value( con, "SELECT COUNT(*) FROM user_dispatch WHERE cid=" + CID ) );
	}

	@Test
	public void rejectToAcceptPage()
		throws Exception
	{
		execute( con, "INSERT INTO dialup_reject_to_accept_1 (ip, cid, code) VALUES (INET_ATON('127.0.0.1'), ?, 9)", CID );
		String html = page( cookies, "pubexecuter", "mid", "1", "action", "RejectToAccept" );
		assertTrue( html, html.contains( "баланс ниже лимита" ) && html.contains( "Договор <b>w11 кабинет</b>" ) );
	}

	private String web( String... params )
		throws Exception
	{
		// Every cabinet page goes through webexecuter with the shared cookies.
		return page( cookies, "webexecuter", params );
	}

	private String webAction( String action, String... params )
		throws Exception
	{
		// Prepends module, mid and action, six entries in all, to the caller's name-value pairs.
		// For example, webAction("ShowPeriods", "cid", "5") sends module=dialup, mid=1,
		// action=ShowPeriods, cid=5.
		String[] all = new String[params.length + 6];
		String[] head = { "module", "dialup", "mid", "1", "action", action };
		System.arraycopy( head, 0, all, 0, head.length );
		System.arraycopy( params, 0, all, head.length, params.length );
		return web( all );
	}

	private void cleanUp()
		throws Exception
	{
		// Clears every table the tests write to, dependents before contracts, logins and NAS. It
		// also runs in setUp, so leftovers from an interrupted run do not clash with the fixed
		// ids.
		execute( con, "DELETE FROM dialup_reject_to_accept_1 WHERE ip=INET_ATON('127.0.0.1')" );
		execute( con, "DELETE FROM user_dispatch WHERE cid IN (?, ?)", CID, OTHER_CID );
		execute( con, "DELETE FROM login_parameter_1 WHERE lid IN (?, ?)", LID, OTHER_LID );
		execute( con, "DELETE FROM login_parameter_log_1 WHERE lid IN (?, ?)", LID, OTHER_LID );
		execute( con, "DELETE FROM log_login_pswd WHERE mid=1 AND lid IN (?, ?)", LID, OTHER_LID );
		execute( con, "DELETE FROM " + sessionTable + " WHERE lid=?", LID );
		execute( con, "DELETE FROM ipn_detail_task WHERE mid=?", IPN_MID );
		execute( con, "DELETE FROM nas_1 WHERE id=?", NAS );
		execute( con, "DELETE FROM nas_config_1 WHERE id=?", NAS );
		execute( con, "DELETE FROM calculate_period_1 WHERE cid IN (?, ?)", CID, OTHER_CID );
		execute( con, "DELETE FROM user_login_1 WHERE id IN (?, ?)", LID, OTHER_LID );
		execute( con, "DELETE FROM contract_module WHERE cid IN (?, ?)", CID, OTHER_CID );
		execute( con, "DELETE FROM contract WHERE id IN (?, ?)", CID, OTHER_CID );
	}
}
