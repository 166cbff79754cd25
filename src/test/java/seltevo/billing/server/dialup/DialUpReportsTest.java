/*
 * Exercises the dialup module's admin actions end to end against a live database: session listings
 * and totals, the connect log and last-session lookup, the mailed sessions report, calculation
 * periods with closed-period and overlap checks, and IPN detail requests. setUp builds one
 * contract with one login, two NAS entries (one whose config names an IPN source and module, one
 * with no config) and two sessions in the current month's session table. tearDown removes that
 * data and restores the close-period setting, which one test changes. Each test calls actions
 * through the base-class helpers action, ok and error, then checks the returned XML or the
 * database rows.
 */
package seltevo.billing.server.dialup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.intValue;
import static seltevo.billing.server.TestUtils.value;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.TestUtils;
import seltevo.billing.server.dialup.action.ActionCreateDetailMonth;
import seltevo.billing.server.task.MailCatcher;

/**
 * Сессии, отчеты, расчетные периоды и заявки на детализацию Dial-Up через исполнитель (модуль dialup, mid 1).
 * Сессии текущего месяца пишет тест (в работе их пишет процесс RADIUS).
 */
public class DialUpReportsTest
	extends ServerTestBase
{
	/**
	 * Fixed ids: cleanUp deletes rows by exactly these values, so they must differ from ids used
	 * by any other data in the same database.
	 */
	private static final int CID = 990901;
	private static final int LID = 990901;
	private static final int NAS = 990901;
	private static final int NAS_NO_IPN = 990902;
	/**
	 * Module id written into the NAS config as ipn.module.id; detail tasks are looked up and
	 * deleted by this mid.
	 */
	private static final int IPN_MID = 9909;

	private Setup setup;
	private Connection con;
	/**
	 * Value of close.period.date before the test, put back in tearDown because
	 * closedAndOverlappingPeriodsRefused overwrites it.
	 */
	private String closeDate;
	/**
	 * First day of the current month at midnight. It selects the monthly session and
	 * log_session_net tables and is the base for every session time.
	 */
	private Calendar month;
	private String sessionTable;
	private int session1, session2;

	@Before
	public void setUp()
		throws Exception
	{
		setup = Server.getSetupData();
		con = setup.getDBConnectionFromPool();
		closeDate = setup.get( "close.period.date", null );
		month = new GregorianCalendar();
		// Clearing the time fields and then setting the day gives the 1st at 00:00:00, so every
		// run within one month hits the same monthly tables.
		TimeUtils.clear_HOUR_MIN_MIL_SEC( month );
		month.set( Calendar.DAY_OF_MONTH, 1 );

		sessionTable = TestUtils.sessionTable( con, setup, month );
		// Runs before the inserts so rows left by an interrupted run cannot make the fixed-id
		// inserts fail.
		cleanUp();

		execute( con, "INSERT INTO contract (id, title, date1) VALUES (?, 'd9 отчеты', '2024-01-01')", CID );
		execute( con, "INSERT INTO user_login_1 (id, cid, login, pswd, date1) VALUES (?, ?, 990901, 'x', '2024-01-01')", LID, CID );
		// Only NAS gets a config. Its ipn.source.id=3 reappears as source_id in detail tasks,
		// while NAS_NO_IPN has config_id 0 and drives the skipped-session test.
		execute( con, "INSERT INTO nas_config_1 (id, config) VALUES (?, ?)", NAS, "ipn.source.id=3\r\nipn.module.id=" + IPN_MID );
		execute( con, "INSERT INTO nas_1 (id, ipaddr, identifier, config_id) VALUES (?, INET_ATON('10.99.0.1'), 'd9', ?), (?, INET_ATON('10.99.0.2'), 'd9 без IPN', 0)",
			NAS, NAS, NAS_NO_IPN );
		String insert = "INSERT INTO " + sessionTable + " (lid, nas_id, nas_port, session_id, session_start, session_stop, session_time, session_cost, " +
			"from_number, to_number, input_octets, output_octets, status, lr, ipaddr, login_name, sid_time, fake) " +
			"VALUES (?, ?, '1', 'd9', ?, ?, ?, ?, '111', '222', ?, ?, ?, 0, INET_ATON('192.168.99.1'), '990901', 0, 0)";
		// Session1 runs 10:00–11:00 (3600 s, cost 1.5, 1048576 in / 2097152 out) on the IPN-mapped
		// NAS. Session2 runs 12:00–12:30 (1800 s, cost 0.5, 524288 in / 0 out) on the unmapped
		// NAS.
		session1 = execute( con, insert, LID, NAS, time( 10, 0 ), time( 11, 0 ), 3600, 1.5, 1048576, 2097152, 1 );
		session2 = execute( con, insert, LID, NAS_NO_IPN, time( 12, 0 ), time( 12, 30 ), 1800, 0.5, 524288, 0, 0 );
		execute( con, "INSERT INTO " + ServerUtils.getModuleMonthTableName( "log_session_net", month.getTime(), 1 ) +
			" (session_id, net, mask) VALUES (?, INET_ATON('10.0.0.0'), INET_ATON('255.255.255.0'))", session1 );
	}

	@After
	public void tearDown()
		throws Exception
	{
		setup.set( "close.period.date", closeDate );
		cleanUp();
		ServerUtils.closeConnection( con );
	}

	@Test
	public void loginSessionsAndLoginsAmount()
		throws Exception
	{
		Element data = ok( action( "dialup", "LoginSessions", "lid", "" + LID ) );
		assertEquals( "dialup_login_sessions.xsl", data.getAttribute( "xslt" ) );
		NodeList rows = data.getElementsByTagName( "row" );
		// Both sessions belong to LID. Row 0 is session1, with 3600 s shown as 01:00:00 and cost
		// 1.5 as 1.50.
		assertEquals( 2, rows.getLength() );
		Element row = (Element)rows.item( 0 );
		assertEquals( "01:00:00", row.getAttribute( "session_time" ) );
		assertEquals( "1.50", row.getAttribute( "session_cost" ) );
		assertEquals( "1048576 / 2097152", row.getAttribute( "traffics" ) );
		Element sums = (Element)data.getElementsByTagName( "sums" ).item( 0 );
		// Totals: 3600+1800 s = 5400 s = 01:30:00, and 1.5+0.5 = 2.00.
		assertEquals( "2", sums.getAttribute( "count_amount" ) );
		assertEquals( "01:30:00", sums.getAttribute( "time_amount" ) );
		assertEquals( "2.00", sums.getAttribute( "money_amount" ) );
		// csv=1 only switches the stylesheet to the CSV variant.
		assertEquals( "dialup_login_sessions_csv.xsl", ok( action( "dialup", "LoginSessions", "lid", "" + LID, "csv", "1" ) ).getAttribute( "xslt" ) );

		data = ok( action( "dialup", "LoginsAmount", "cid", "" + CID ) );
		assertEquals( "dialup_logins_amount.xsl", data.getAttribute( "xslt" ) );
		row = (Element)data.getElementsByTagName( "row" ).item( 0 );
		// Contract totals: f4 sums input, 1048576+524288 = 1572864, against output, 2097152+0 =
		// 2097152.
		assertEquals( "2", row.getAttribute( "f1" ) );
		assertEquals( "1572864 / 2097152", row.getAttribute( "f4" ) );
		assertEquals( "2.00", ((Element)data.getElementsByTagName( "amounts" ).item( 0 )).getAttribute( "money_amount" ) );
	}

	@Test
	public void connectLogLastSessionAndLog()
		throws Exception
	{
		NodeList rows = ok( action( "dialup", "LoginConnectLog", "id", "" + LID ) ).getElementsByTagName( "row" );
		// Newest first: session2 (12:00) precedes session1 (10:00).
		assertEquals( 2, rows.getLength() );
		assertEquals( "" + session2, ((Element)rows.item( 0 )).getAttribute( "id" ) );

		// From the first of the month the latest session is session2, and nas carries its NAS
		// identifier.
		Element session = (Element)ok( action( "dialup", "GetLastSession", "mid", "1", "login_id", "" + LID,
			"date_from", TimeUtils.formatDate( month ) ) ).getElementsByTagName( "session" ).item( 0 );
		assertEquals( "" + session2, session.getAttribute( "id" ) );
		assertEquals( "d9 без IPN", session.getAttribute( "nas" ) );

		// units=mb scales octets, so 1048576 gives 1.00 and 2097152 gives 2.00. The log may hold
		// other sessions, so session1 is found by record_id.
		rows = ok( action( "dialup", "GetLogAndError", "mid", "1", "units", "mb" ) ).getElementsByTagName( "row" );
		Element row = null;
		for( int i = 0; i < rows.getLength(); i++ )
		{
			if( ("" + session1).equals( ((Element)rows.item( i )).getAttribute( "record_id" ) ) )
				row = (Element)rows.item( i );
		}
		assertEquals( "" + CID, row.getAttribute( "cid" ) );
		assertEquals( "d9 отчеты ( 990901 )", row.getAttribute( "contract" ) );
		assertEquals( "false", row.getAttribute( "act" ) );
		assertEquals( "1.00", row.getAttribute( "in" ) );
		assertEquals( "2.00", row.getAttribute( "out" ) );
	}

	@Test
	public void reportsListAndMailedSessionsReport()
		throws Exception
	{
		NodeList items = ok( action( "dialup", "ReportsList" ) ).getElementsByTagName( "item" );
		// The module lists two reports, and the first is the login sessions report.
		assertEquals( 2, items.getLength() );
		assertEquals( "Отчет по сессиям логина DialUp", ((Element)items.item( 0 )).getAttribute( "title" ) );

		// MailCatcher captures outgoing mail while the try block runs and is closed when it ends.
		try( MailCatcher mail = new MailCatcher( setup ) )
		{
			String from = TimeUtils.formatDate( month );
			// An address without a domain part is refused.
			assertEquals( "Некорректный E-Mail!", error( action( "dialup", "MailSessionsReport", "mid", "1", "lid", "" + LID, "date1", from, "date2", from, "mail", "d9" ) ) );
			ok( action( "dialup", "MailSessionsReport", "mid", "1", "lid", "" + LID, "date1", from, "date2", from, "mail", "d9@example.ru" ) );
			List<MimeMessage> letters = mail.messages( 1, 10000 );
			// Exactly one letter arrives, which shows the refused call sent nothing. Its body must
			// list both session costs.
			assertEquals( 1, letters.size() );
			assertEquals( "Отчет по сессиям DialUp", letters.get( 0 ).getSubject() );
			String text = (String)letters.get( 0 ).getContent();
			assertTrue( text, text.contains( "Сессии логина 990901" ) && text.contains( "1.50" ) && text.contains( "0.50" ) );
		}
	}

	@Test
	public void periodsListSaveDelete()
		throws Exception
	{
		// A call without id creates a period; passing that id then updates it in place, so Period
		// returns one row with the new dates.
		ok( action( "dialup", "PeriodUpdate", "mid", "1", "cid", "" + CID, "start", "01.01.2030", "end", "10.01.2030" ) );
		int id = intValue( con, "SELECT id FROM calculate_period_1 WHERE cid=" + CID );
		ok( action( "dialup", "PeriodUpdate", "mid", "1", "cid", "" + CID, "id", "" + id, "start", "02.01.2030", "end", "12.01.2030" ) );
		Element row = (Element)ok( action( "dialup", "Period", "mid", "1", "cid", "" + CID ) ).getElementsByTagName( "row" ).item( 0 );
		assertEquals( "02.01.2030", row.getAttribute( "start" ) );
		assertEquals( "12.01.2030", row.getAttribute( "end" ) );
		// Deleting by id leaves no periods for the contract.
		ok( action( "dialup", "PeriodDelete", "mid", "1", "cid", "" + CID, "id", "" + id ) );
		assertEquals( 0, intValue( con, "SELECT COUNT(*) FROM calculate_period_1 WHERE cid=" + CID ) );
	}

	/** Период в закрытом не сохраняется и не удаляется, пересекающийся не сохраняется; смежный сохраняется. */
	@Test
	public void closedAndOverlappingPeriodsRefused()
		throws Exception
	{
		// A December 2029 period ending before the close date set next, so it lies in the closed
		// part.
		execute( con, "INSERT INTO calculate_period_1 (cid, start, end) VALUES (?, '2029-12-01', '2029-12-05')", CID );
		int id = intValue( con, "SELECT id FROM calculate_period_1 WHERE cid=" + CID );
		setup.set( "close.period.date", "31.12.2029" );
		// 31.12.2029 is the close date itself, so a period starting on it counts as overlapping
		// the closed part.
		assertEquals( "Указанный период пересекается с закрытым периодом!", error( action( "dialup", "PeriodUpdate", "mid", "1", "cid", "" + CID, "start", "31.12.2029", "end", "10.01.2030" ) ) );
		// Deleting the closed period is refused; the message text is not checked.
		error( action( "dialup", "PeriodDelete", "mid", "1", "cid", "" + CID, "id", "" + id ) );

		ok( action( "dialup", "PeriodUpdate", "mid", "1", "cid", "" + CID, "start", "01.01.2030", "end", "10.01.2030" ) );
		// 05.01–20.01 overlaps the saved 01.01–10.01. 11.01–20.01 starts the day after that period
		// ends and is accepted.
		assertEquals( "Периоды не должны пересекаться!", error( action( "dialup", "PeriodUpdate", "mid", "1", "cid", "" + CID, "start", "05.01.2030", "end", "20.01.2030" ) ) );
		ok( action( "dialup", "PeriodUpdate", "mid", "1", "cid", "" + CID, "start", "11.01.2030", "end", "20.01.2030" ) );
		// Three rows: the closed December period and the two January ones.
		assertEquals( 3, intValue( con, "SELECT COUNT(*) FROM calculate_period_1 WHERE cid=" + CID ) );
	}

	@Test
	public void detailRequestsQueued()
		throws Exception
	{
		ok( action( "dialup", "CreateDetail", "mid", "1", "session_id", "" + session1,
			"session_start", TimeUtils.format( month, "dd.MM.yyyy HH:mm:ss" ), "mail", "d9@example.ru" ) );
		// The task takes the login, source_id 3 from the NAS config, the net from log_session_net,
		// the e-mail, and month_period 0 for a single-session request.
		assertEquals( "990901 3 10.0.0.0/255.255.255.0 d9@example.ru 0",
			value( con, "SELECT CONCAT_WS(' ', login, source_id, nets, email, month_period) FROM ipn_detail_task WHERE mid=" + IPN_MID ) );

		// Cleared so the next query sees only the month task.
		execute( con, "DELETE FROM ipn_detail_task WHERE mid=?", IPN_MID );
		// get_file_template=1 returns just the file name template, as one file_template element.
		assertEquals( 1, ok( action( "dialup", "CreateDetailMonth", "mid", "1", "get_file_template", "1" ) ).getElementsByTagName( "file_template" ).getLength() );
		ok( action( "dialup", "CreateDetailMonth", "mid", "1", "logins", "" + LID, "file_name", "d9.csv" ) );
		// A month request for the login queues one task with month_period 1, count 1 and the given
		// file name.
		assertEquals( "990901 1 1 d9.csv", value( con, "SELECT CONCAT_WS(' ', login, month_period, count, file_name) FROM ipn_detail_task WHERE mid=" + IPN_MID ) );
	}

	@Test
	public void sessionOfNasWithoutIpnSkippedWithReason()
		throws Exception
	{
		// The raw reply is read rather than passed to ok, because its text carries the reason the
		// session was skipped.
		Element data = action( "dialup", "CreateDetail", "mid", "1", "session_id", "" + session2,
			"session_start", TimeUtils.format( month, "dd.MM.yyyy HH:mm:ss" ), "mail", "d9@example.ru" ).getDocumentElement();
		assertTrue( data.getTextContent(), data.getTextContent().startsWith( "Источник модуля IPN не сопоставлен" ) );

		// CopyOnWriteArrayList lets the test thread read messages that were appended from
		// whichever thread handles the request.
		final List<String> logged = new CopyOnWriteArrayList<String>();
		// Minimal appender that keeps each rendered message. It needs no layout because only the
		// message text is stored.
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			@Override
			protected void append( LoggingEvent event )
			{
				logged.add( event.getRenderedMessage() );
			}

			@Override
			public void close()
			{
			}

			@Override
			public boolean requiresLayout()
			{
				return false;
			}
		};
		// Attached only to the ActionCreateDetailMonth logger, and removed in finally so later
		// tests are not captured.
		Logger.getLogger( ActionCreateDetailMonth.class ).addAppender( appender );
		try
		{
			ok( action( "dialup", "CreateDetailMonth", "mid", "1", "logins", "" + LID, "file_name", "d9.csv" ) );
		}
		finally
		{
			Logger.getLogger( ActionCreateDetailMonth.class ).removeAppender( appender );
		}
		// The month request logs the unmapped NAS yet still queues one task for the login.
		assertTrue( logged.toString(), logged.contains( "Source IPN for NAS not found in ipn.source.id property!" ) );
		assertEquals( 1, intValue( con, "SELECT COUNT(*) FROM ipn_detail_task WHERE mid=" + IPN_MID ) );
	}

	private String time( int hour, int minute )
	{
		// Works on a clone so the shared month stays at the 1st, midnight. For example, time(10,
		// 0) gives the 1st of this month at 10:00:00 in SQL datetime form.
		Calendar result = (Calendar)month.clone();
		result.set( Calendar.HOUR_OF_DAY, hour );
		result.set( Calendar.MINUTE, minute );
		return TimeUtils.format( result, "yyyy-MM-dd HH:mm:ss" );
	}

	private void cleanUp()
		throws Exception
	{
		// Dependents go first. log_session_net rows are found through the session ids, so they
		// must be deleted before the sessions; logins and NAS rows go before the contract and
		// config rows they point to.
		execute( con, "DELETE FROM " + ServerUtils.getModuleMonthTableName( "log_session_net", month.getTime(), 1 ) +
			" WHERE session_id IN (SELECT id FROM " + sessionTable + " WHERE lid=?)", LID );
		execute( con, "DELETE FROM " + sessionTable + " WHERE lid=?", LID );
		execute( con, "DELETE FROM ipn_detail_task WHERE mid=?", IPN_MID );
		execute( con, "DELETE FROM calculate_period_1 WHERE cid=?", CID );
		execute( con, "DELETE FROM nas_1 WHERE id IN (?, ?)", NAS, NAS_NO_IPN );
		execute( con, "DELETE FROM nas_config_1 WHERE id=?", NAS );
		execute( con, "DELETE FROM user_login_1 WHERE id=?", LID );
		execute( con, "DELETE FROM contract WHERE id=?", CID );
	}
}
