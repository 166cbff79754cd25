/*
 * Drives Dial-Up operator actions for module 1 through the action helper of ServerTestBase, then
 * checks database rows, returned XML and caught mail. setUp builds two contracts on one tariff,
 * their logins, and five sessions of May 2005 with details and old charges. The tests cover queued
 * recalculations with mailed reports and a direct SessionsRecalculator run by group mask. They
 * also cover dispatch editors, RADIUS pairs and legacy users, Wi-Fi actions of module 981
 * configured inside its own test, module name checking, and deletion of session charges. cleanUp
 * runs before and after each test and also drops the per-module tables and the script function a
 * test may create.
 */
package seltevo.billing.server.dialup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.delete;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.value;

import java.sql.Connection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.TestUtils;
import seltevo.billing.server.dialup.bean.DispatchLoginSessions;
import seltevo.billing.server.dialup.bean.DispatchLoginsAmount;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;
import seltevo.billing.server.script.bean.ScriptMachineManager;
import seltevo.billing.server.task.MailCatcher;

/**
 * Операторские действия Dial-Up (mid 1) через исполнитель: пересчеты в очереди задач, редакторы
 * рассылок, команды и пары RADIUS, Wi-Fi (модуль 981 со своими настройками), прочее.
 * Сессии мая 2005: тариф - время 0.6 за 60 с, трафик 1 за 1 МБ (узлы cost).
 */
public class DialUpOperatorActionsTest
	extends ServerTestBase
{
	/**
	 * Each login id equals its contract's id; WIFI_MID is the module created only by the Wi-Fi
	 * test.
	 */
	private static final int CID = 981001, CID2 = 981002, LID = 981001, LID2 = 981002, WIFI_MID = 981;

	private Setup setup;
	private Connection con;
	private int function;

	@Before
	public void setUp()
		throws Exception
	{
		setup = Server.getSetupData();
		con = setup.getDBConnectionFromPool();
		// Month 4 is May in GregorianCalendar, the month whose _200505 tables are filled below.
		TestUtils.sessionTable( con, setup, new GregorianCalendar( 2005, 4, 1 ) );
		cleanUp();

		execute( con, "INSERT INTO service (id, mid, title) VALUES (981001, 1, 'd10 time'), (981002, 1, 'd10 traffic')" );
		// gr 32 is bit 5, the same as the group mask 1L << 5 passed to SessionsRecalculator, so
		// only CID is picked by group; CID2 has gr 0.
		execute( con, "INSERT INTO contract (id, title, date1, gr) VALUES (?, 'd10 recalc', '2005-01-01', 32), (?, 'd10 other', '2005-01-01', 0)", CID, CID2 );
		execute( con, "INSERT INTO contract_service (cid, sid, date1) VALUES (?, 981001, '2005-01-01'), (?, 981002, '2005-01-01')", CID, CID );
		execute( con, "INSERT INTO tariff_plan (id, title) VALUES (981001, 'd10')" );
		execute( con, "INSERT INTO tariff_tree (id) VALUES (981001)" );
		execute( con, "INSERT INTO tariff_tree_link (tpid, tree_id) VALUES (981001, 981001)" );
		execute( con, "INSERT INTO module_tariff_tree (id, tree_id, mid, lm) VALUES (981001, 981001, 1, 1)" );
		// The root node covers both services. Sid 981001 costs 0.6 per 60 units and sid 981002
		// costs 1 per 1048576 units. So 3600 s cost 3600 / 60 × 0.6 = 36, 1800 s cost 18, and
		// 2097152 bytes cost 2.
		execute( con, "INSERT INTO mtree_node (id, mtree_id, parent_node, type, data, pos) VALUES (981001, 981001, 0, 'module_multi_service', 'sids=981001,981002', 1), "
			+ "(981002, 981001, 981001, 'module_multi_service', 'sids=981001', 2), (981003, 981001, 981002, 'cost', 'price=0.6\ndivisor=60', 3), "
			+ "(981004, 981001, 981001, 'module_multi_service', 'sids=981002', 4), (981005, 981001, 981004, 'cost', 'price=1\ndivisor=1048576', 5)" );
		execute( con, "INSERT INTO contract_tariff (cid, tpid, date1) VALUES (?, 981001, '2005-01-01'), (?, 981001, '2005-01-01')", CID, CID2 );
		execute( con, "INSERT INTO user_login_1 (id, cid, login, pswd, date1) VALUES (?, ?, 981001, 'pw', '2005-01-01'), (?, ?, 981002, 'pw', '2005-01-01')", LID, CID, LID2, CID2 );
		// 1, 2 - в периоде пересчета, 3 - после, 4 - фиктивная, 5 - другого договора; у 3 и 5 старая стоимость
		execute( con, "INSERT INTO log_session_1_200505 (id, lid, nas_id, nas_port, session_id, session_start, session_stop, session_time, session_cost, from_number, to_number, "
			+ "input_octets, output_octets, status, lr, ipaddr, login_name, sid_time, fake) VALUES "
			+ "(981001, ?, 0, '1', 'a', '2005-05-10 10:00', '2005-05-10 11:00', 3600, 0, '', '555', 0, 0, 1, 0, 0, '981001', 981001, 0), "
			+ "(981002, ?, 0, '1', 'b', '2005-05-20 10:00', '2005-05-20 10:30', 1800, 0, '', '555', 0, 0, 1, 0, 0, '981001', 981001, 0), "
			+ "(981003, ?, 0, '1', 'c', '2005-05-25 10:00', '2005-05-25 10:30', 1800, 5, '', '', 0, 0, 1, 0, 0, '981001', 981001, 0), "
			+ "(981004, ?, 0, '1', 'f', '2005-05-12 10:00', '2005-05-12 10:30', 1800, 0, '', '', 0, 0, 1, 0, 0, '981001', 981001, 1), "
			+ "(981005, ?, 0, '1', 'o', '2005-05-12 10:00', '2005-05-12 10:30', 1800, 7, '', '', 0, 0, 1, 0, 0, '981002', 981001, 0)", LID, LID, LID, LID, LID2 );
		// Detail rows hold the amounts the tariff is applied to: session 981001 has 3600 s of time
		// and 2097152 bytes of traffic.
		execute( con, "INSERT INTO session_detail_1_200505 (session_id, sid, cid, dtime, amount) VALUES (981001, 981001, ?, '2005-05-10 10:00', 3600), "
			+ "(981001, 981002, ?, '2005-05-10 10:00', 2097152), (981002, 981001, ?, '2005-05-20 10:00', 1800), (981003, 981001, ?, '2005-05-25 10:00', 1800), "
			+ "(981004, 981001, ?, '2005-05-12 10:00', 1800), (981005, 981001, ?, '2005-05-12 10:00', 1800)", CID, CID, CID, CID, CID, CID2 );
		// Old per-session charges of 99, 5 and 7, and the old contract totals of 104 and 50 below,
		// let the tests tell recalculated values from untouched ones.
		execute( con, "INSERT INTO session_account_1_200505 (cid, session_id, sid, summa) VALUES (?, 981001, 981001, 99), (?, 981003, 981001, 5), (?, 981005, 981001, 7)", CID, CID, CID2 );
		execute( con, "INSERT INTO contract_account (yy, mm, cid, sid, summa) VALUES (2005, 5, ?, 981001, 104), (2005, 5, ?, 981002, 50)", CID, CID );
	}

	@After
	public void tearDown()
		throws Exception
	{
		cleanUp();
		ServerUtils.closeConnection( con );
	}

	private void cleanUp()
		throws Exception
	{
		execute( con, "DELETE FROM log_session_1_200505 WHERE id BETWEEN 981001 AND 981005" );
		delete( con, "session_id BETWEEN 981001 AND 981005", "session_detail_1_200505", "session_account_1_200505" );
		delete( con, "cid IN (" + CID + ", " + CID2 + ")", "contract_service", "contract_account", "contract_balance", "contract_tariff", "user_login_1", "user_dispatch",
			"contract_parameter_type_3" );
		execute( con, "DELETE FROM contract WHERE id IN (?, ?)", CID, CID2 );
		execute( con, "DELETE FROM service WHERE id IN (981001, 981002)" );
		execute( con, "DELETE FROM tariff_plan WHERE id=981001" );
		execute( con, "DELETE FROM tariff_tree WHERE id=981001" );
		execute( con, "DELETE FROM tariff_tree_link WHERE tpid=981001" );
		execute( con, "DELETE FROM module_tariff_tree WHERE id=981001" );
		execute( con, "DELETE FROM mtree_node WHERE mtree_id=981001" );
		execute( con, "DELETE FROM radius_pair WHERE mid=?", WIFI_MID );
		execute( con, "DELETE FROM dialup_user WHERE id=981001" );
		execute( con, "DELETE FROM dialup_user_alias WHERE du_id=981001" );
		execute( con, "DELETE FROM dialup_radius_pair WHERE du_id=981001" );
		// These per-module tables are created by the Wi-Fi test; IF EXISTS lets cleanUp run before
		// they exist.
		execute( con, "DROP TABLE IF EXISTS user_login_981, user_alias_981" );
		// module_config is found through the module row, so it must be deleted before the module
		// itself.
		execute( con, "DELETE module_config FROM module_config INNER JOIN module ON module.config_id=module_config.id WHERE module.id=?", WIFI_MID );
		execute( con, "DELETE FROM module WHERE id=?", WIFI_MID );
		// function stays 0 until the Wi-Fi test saves its script function.
		execute( con, "DELETE FROM script_function_event_type WHERE fid=?", function );
		execute( con, "DELETE FROM script_function WHERE id=?", function );
	}

	/** Пересчет сессий, перерасчет максимумов и обработка трафика ставятся в очередь, выполняются и присылают отчет. */
	@Test
	public void recalculationsAreQueuedRunAndMailed()
		throws Exception
	{
		try( MailCatcher mail = new MailCatcher( setup ) )
		{
			// The range 01.05–21.05 for CID covers the sessions of the 10th, 12th and 20th. The
			// one on the 12th is fake, so the report counts two sessions.
			ok( action( "dialup", "RecalculateSessions", "date1", "01.05.2005", "date2", "21.05.2005", "contracts", CID + "", "mail", "op@mail.local" ) );
			ok( action( "dialup", "MaxRecalculate", "date", "01.05.2005", "cids", CID + "", "mail", "op@mail.local" ) );
			ok( action( "dialup", "SessionTrafficProcess", "date1", "01.05.2005", "date2", "31.05.2005", "mail", "op@mail.local" ) );
			// Waits for the three report mails, one per queued action, for up to 40 seconds.
			List<MimeMessage> messages = mail.messages( 3, 40000 );
			assertEquals( 3, messages.size() );
			MimeMessage report = null;
			Set<String> subjects = new TreeSet<String>();
			for( MimeMessage message : messages )
			{
				subjects.add( message.getSubject() );
				if( message.getSubject().equals( "Пересчет сессий DialUP завершен" ) )
					report = message;
			}
			// TreeSet sorts the subjects, so the compared string does not depend on mail arrival
			// order.
			assertEquals( "[DialUP traffic process result, Обсчет максимальных трафиков DialUP завершен, Пересчет сессий DialUP завершен]", subjects.toString() );
			assertTrue( ((String)report.getContent()).contains( "05.2005: договоров 1, сессий 2" ) );
		}
		// час времени 36 и 2 МБ - 2; полчаса - 18; остальные сессии не тронуты
		assertEquals( "38.00000 18.00000 5.00000 0.00000 7.00000", value( con, "SELECT GROUP_CONCAT(session_cost ORDER BY id SEPARATOR ' ') FROM log_session_1_200505 WHERE id BETWEEN 981001 AND 981005" ) );
		assertEquals( "981001:36.00000 981002:2.00000", value( con, "SELECT GROUP_CONCAT(sid, ':', summa ORDER BY sid SEPARATOR ' ') FROM session_account_1_200505 WHERE session_id=981001" ) );
		// начисления договора собраны заново из session_account (старые 104 и 50 заменены)
		assertEquals( "981001:59.00000 981002:2.00000", value( con, "SELECT GROUP_CONCAT(sid, ':', summa ORDER BY sid SEPARATOR ' ') FROM contract_account WHERE cid=" + CID ) );
		// summa3 is 59 + 2 = 61.
		assertEquals( "61.00", value( con, "SELECT summa3 FROM contract_balance WHERE yy=2005 AND mm=5 AND cid=" + CID ) );
	}

	/** Группы выбирают договоры; без date2 - до конца месяца; начисление по услуге без сессий убирается. */
	@Test
	public void groupsChooseContractsAndAccountIsRebuilt()
		throws Exception
	{
		// Start date 15.05.2005 with no end date, module 1 and group mask 1L << 5; the task runs
		// here through init and executeTask rather than through the queue.
		SessionsRecalculator task = new SessionsRecalculator( null, new GregorianCalendar( 2005, 4, 15 ), null, 1, 1L << 5, null );
		task.init( setup );
		task.executeTask();

		// From the 15th on, session 981001 on the 10th keeps 99, while 981002 and 981003 become 18
		// each. 981005 keeps 7 because CID2 is not in the group.
		assertEquals( "99.00000 18.00000 18.00000 7.00000", value( con, "SELECT GROUP_CONCAT(summa ORDER BY session_id SEPARATOR ' ') FROM session_account_1_200505 WHERE session_id BETWEEN 981001 AND 981005" ) );
		// 99 + 18 + 18 = 135 for sid 981001. Sid 981002 is gone because no session_account row
		// charges it any more.
		assertEquals( "981001:135.00000", value( con, "SELECT GROUP_CONCAT(sid, ':', summa ORDER BY sid SEPARATOR ' ') FROM contract_account WHERE cid=" + CID ) );
		assertNull( value( con, "SELECT summa FROM contract_account WHERE cid=" + CID2 ) );
	}

	/** Редакторы рассылок пишут параметры так, как их читают рассылки, и показывают их. */
	@Test
	public void dispatchEditorsSaveAndShowSubscriptions()
		throws Exception
	{
		// dw is given twice, days 1 and 3; the dispatch reads them back as bits, 2 + 8 = 10.
		ok( action( "dialup", "ContractDispatchLoginSessionDialUpEditorUpdate", "cid", CID + "", "mid", "1", "class_name", DispatchLoginSessions.class.getName(),
			"title", "Сессии", "email", "op@mail.local", "dw", "1", "dw", "3", "lid", LID + "" ) );
		ok( action( "dialup", "ContactDispatchAmountDialUpEditorUpdate", "cid", CID + "", "mid", "1", "class_name", DispatchLoginsAmount.class.getName(),
			"title", "Наработка", "email", "op@mail.local" ) );
		// The same action with a malformed address must return this error instead of saving.
		assertEquals( "Некорректный E-Mail!", error( action( "dialup", "ContactDispatchAmountDialUpEditorUpdate", "cid", CID + "", "mid", "1",
			"class_name", DispatchLoginsAmount.class.getName(), "email", "op" ) ) );

		DispatchLoginSessions sessions = null;
		for( UserDispatch dispatch : UserDispatch.getDispatchList( con ) )
			if( dispatch.getContractID() == CID && dispatch instanceof DispatchLoginSessions )
				sessions = (DispatchLoginSessions)dispatch;
		assertEquals( LID, sessions.getLoginID() );
		assertEquals( 10, sessions.getDaysOfWeek() );

		String id = value( con, "SELECT id FROM user_dispatch WHERE cid=" + CID + " AND class_name='" + DispatchLoginSessions.class.getName() + "'" );
		// The editor view must show the stored login as selLID, the days as 1,3, and the login in
		// its item list.
		Element param = (Element)ok( action( "dialup", "ContractDispatchLoginSessionDialUpEditor", "cid", CID + "", "mid", "1", "id", id ) ).getElementsByTagName( "param" ).item( 0 );
		assertEquals( LID + "", param.getAttribute( "selLID" ) );
		assertEquals( "1,3", param.getAttribute( "dw" ) );
		assertEquals( LID + "", ((Element)param.getElementsByTagName( "item" ).item( 0 )).getAttribute( "id" ) );
		// The dispatch id belongs to CID, so requesting it under CID2 must fail.
		assertEquals( "Рассылка не найдена: " + id, error( action( "dialup", "ContactDispatchAmountDialUpEditor", "cid", CID2 + "", "id", id ) ) );
	}

	/** Пары RADIUS модуля добавляются и удаляются; договор прежнего пользователя по псевдониму (разрыв сессий SendRadiusCommand - в RadiusSessionControlTest). */
	@Test
	public void radiusPairsAndLegacyContract()
		throws Exception
	{
		// Pairs are stored per module in radius_pair; after the delete, no row of module 981
		// remains.
		ok( action( "dialup", "InsertRadiusInfo", "mid", WIFI_MID + "", "atribut", "Session-Timeout", "value", "3600" ) );
		assertEquals( "Session-Timeout=3600", value( con, "SELECT CONCAT(pair_name, '=', pair_value) FROM radius_pair WHERE mid=" + WIFI_MID ) );
		ok( action( "dialup", "DeleteRadiusInfo", "mid", WIFI_MID + "", "atribut", "Session-Timeout", "value", "3600" ) );
		assertNull( value( con, "SELECT pair_name FROM radius_pair WHERE mid=" + WIFI_MID ) );

		// A legacy dialup_user with alias d10old, session 2 and one RADIUS pair. GetContract must
		// answer by alias and password with cid, max_session 2, mid 1 and the pair.
		execute( con, "INSERT INTO dialup_user (id, cid, mid, pswd, session, status, date1) VALUES (981001, ?, 1, 'old', 2, 0, '2005-01-01')", CID );
		execute( con, "INSERT INTO dialup_user_alias (du_id, login_alias) VALUES (981001, 'd10old')" );
		execute( con, "INSERT INTO dialup_radius_pair (du_id, pair_name, pair_value) VALUES (981001, 'Framed-IP-Address', '10.98.1.5')" );
		Element data = ok( action( "dialup", "GetContract", "User-Name", "d10old", "User-Password", "old" ) );
		Element contract = (Element)data.getElementsByTagName( "contract" ).item( 0 );
		assertEquals( CID + " 2 1", contract.getAttribute( "cid" ) + " " + contract.getAttribute( "max_session" ) + " " + contract.getAttribute( "mid" ) );
		assertEquals( "10.98.1.5", ((Element)data.getElementsByTagName( "pair" ).item( 0 )).getAttribute( "value" ) );
		// A wrong password yields a contract element with an empty cid.
		assertEquals( "", ((Element)ok( action( "dialup", "GetContract", "User-Name", "981001", "User-Password", "bad" ) ).getElementsByTagName( "contract" ).item( 0 )).getAttribute( "cid" ) );
	}

	/** Wi-Fi: баланс договора логина; логины и пароли на E-Mail договора с текстом из скрипта; чужой адрес отклоняется. */
	@Test
	public void wifiBalanceAndPasswordsByMail()
		throws Exception
	{
		execute( con, "INSERT INTO module_config (config) VALUES ('mail.contract.param.code=981')" );
		// LAST_INSERT_ID() takes the module_config id from the previous insert on the same
		// connection, so these two statements must stay together; reloadConfig then loads the new
		// module's setting.
		execute( con, "INSERT INTO module (id, config_id, name, title) VALUES (?, LAST_INSERT_ID(), 'dialup', 'd10 wifi')", WIFI_MID );
		setup.reloadConfig( con, WIFI_MID );
		execute( con, "CREATE TABLE user_login_981 LIKE user_login_1" );
		execute( con, "CREATE TABLE user_alias_981 LIKE user_alias_1" );
		// Login 5001 has no end date; login 5002 ended on 2006-01-01.
		execute( con, "INSERT INTO user_login_981 (id, cid, login, pswd, date1, date2) VALUES (981001, ?, 5001, 'secret1', '2005-01-01', NULL), (981002, ?, 5002, 'old', '2005-01-01', '2006-01-01')", CID, CID );
		execute( con, "INSERT INTO user_alias_981 (login_id, login_alias) VALUES (981001, 'd10wifi')" );
		// pid 981 is the parameter named by mail.contract.param.code; it holds two addresses
		// separated by a comma.
		execute( con, "INSERT INTO contract_parameter_type_3 (cid, pid, email) VALUES (?, 981, 'other@mail.local, wifi@mail.local')", CID );
		execute( con, "INSERT INTO contract_balance (cid, yy, mm, summa1, summa2, summa3, summa4) VALUES (?, 2005, 5, 10, 5, 2, 1)", CID );

		// The balance of 12.0 equals 10 + 5 - 2 - 1 from the May 2005 contract_balance row, looked
		// up through the alias d10wifi.
		assertEquals( "12.0", ((Element)ok( action( "dialup", "WiFiGetBalanceInfo", "mid", WIFI_MID + "", "userLogin", "d10wifi" ) ).getElementsByTagName( "balance" ).item( 0 )).getAttribute( "value" ) );
		// логин, не действующий сегодня, не дает баланса договора из запроса
		assertEquals( "userLogin not found!!!", error( action( "dialup", "WiFiGetBalanceInfo", "mid", WIFI_MID + "", "userLogin", "5002", "cid", CID + "" ) ).trim() );

		Function f = new Function();
		f.setTitle( "d10 wifi" );
		f.setScript( "event.setEmailText(\"Логины: \" + event.getLoginPasswords().size()); event.setEmailSubject(\"d10 WiFi\");" );
		// The event type id is the module id followed by _WiFiGetLoginsOnEmailEvent, which ties
		// the script to module 981.
		f.getEventTypeIdList().add( WIFI_MID + "_WiFiGetLoginsOnEmailEvent" );
		new FunctionManager( con ).updateFunction( "new", f );
		// updateFunction with "new" fills in the id, which is kept for cleanUp.
		function = f.getId();
		ScriptMachineManager.getManager().flushCache();
		try( MailCatcher mail = new MailCatcher( setup ) )
		{
			assertEquals( "Ваш email не найден", error( action( "dialup", "WiFiGetPassword", "mid", WIFI_MID + "", "wifi.email", "fi@mail.local" ) ).trim() );
			ok( action( "dialup", "WiFiGetPassword", "mid", WIFI_MID + "", "wifi.email", "wifi@mail.local" ) );
			MimeMessage message = mail.messages( 1, 10000 ).get( 0 );
			assertEquals( "wifi@mail.local", message.getAllRecipients()[0].toString() );
			assertEquals( "d10 WiFi", message.getSubject() );
			// действующий логин и его псевдоним
			assertEquals( "Логины: 2", ((String)message.getContent()).trim() );
		}
	}

	/** Проверка имени модуля; удаление начислений сессии пересобирает начисления договора. */
	@Test
	public void checkModuleNameAndDeleteSessionCharges()
		throws Exception
	{
		ok( action( "dialup", "Temp", "checkedModule", "dialup" ) );
		// A module name containing a path part must be rejected with this message.
		assertEquals( "Недопустимое имя модуля: ../etc", error( action( "dialup", "Temp", "checkedModule", "../etc" ) ) );

		// Deleting the charges of session 981001 zeroes its cost and removes its details. The
		// contract total for sid 981001 becomes 5, the remaining charge of session 981003.
		ok( action( "dialup", "DeleteSessionAccountAndDetail", "id", "981001", "date1", "01.05.2005", "cid", CID + "" ) );
		assertEquals( "0.00000", value( con, "SELECT session_cost FROM log_session_1_200505 WHERE id=981001" ) );
		assertEquals( "0", value( con, "SELECT COUNT(*) FROM session_detail_1_200505 WHERE session_id=981001" ) );
		assertEquals( "5.00000", value( con, "SELECT summa FROM contract_account WHERE sid=981001 AND cid=" + CID ) );
	}
}
