/*
 * Starts a separate RADIUS server process on a seeded test database and checks how it ends, drops
 * and updates sessions. startProcess seeds contracts, logins, a tariff tree and three NAS records,
 * then starts two Python NAS stubs, a local named and the RADIUS process. Each test sends packets
 * through send, issues commands over the console socket and publishes bus events, then checks the
 * monthly session table and the stubs' output files. Every child process is appended to processes,
 * and its output file is named by its index there, so output() depends on that list only growing.
 * cleanup runs before seeding and again after all processes stop, so rows left by an aborted run
 * cannot collide with the inserts.
 */
package seltevo.billing.server.radius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.delete;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.value;
import static seltevo.billing.server.TestUtils.waitFor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.common.IPUtils;
import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.TestUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;
import seltevo.billing.server.admin.eventbus.event.StatusChangedEvent;
import seltevo.billing.server.admin.eventbus.event.TariffOptionChanged;
import seltevo.billing.server.call.bean.busevent.LoginChangedEvent;
import seltevo.billing.server.call.bean.busevent.LoginDeleteEvent;
import seltevo.billing.server.dialup.bean.IpAddr;
import seltevo.billing.server.dialup.bean.busevent.DialUpLoginIpChangedEvent;

/**
 * Процесс RADIUS (как в RadiusDialupTest - дочерний процесс с тестовым файлом настроек, NAS - radclient)
 * за работой: разрывы через NAS-заглушку stubs/nas.py (она отвечает ACK на сессии, о которых знает,
 * и шлет Accounting-Stop), консоль процесса, события шины от сервера этого процесса, динамический DNS
 * в своем named (bind9 на 127.0.0.1:53 - dnsjava шлет обновления только на порт 53) и периодические проверки.
 * NAS: r13nas (основной), r13zombie (drop.sleep.timeout=3), r13breaker (month.break=1, drop.session.before.time - завтра).
 */
public class RadiusSessionControlTest
	extends ServerTestBase
{
	/**
	 * Auth, acct and console ports go into the RADIUS settings; COA_PORT and BREAKER_COA_PORT are
	 * where the two stubs listen and are appended to radius.coa.port in the NAS configs.
	 */
	private static final int AUTH_PORT = 18126, ACCT_PORT = 18136, COA_PORT = 18146, BREAKER_COA_PORT = 18147, CONSOLE_PORT = 18156;
	/**
	 * One secret is shared by all three nas_1 rows, radclient and both stubs; the names are the
	 * NAS identifiers that tell the three records apart, since all use 127.0.0.1.
	 */
	private static final String SECRET = "r13secret", NAS = "r13nas", ZOMBIE = "r13zombie", BREAKER = "r13breaker";
	/**
	 * Used by cleanup in SQL IN lists, so they must cover every seeded id: five contracts and the
	 * nineteen logins the seeding loop creates.
	 */
	private static final String CIDS = "976101,976102,976103,976104,976105", LIDS = "976101,976102,976103,976104,976105,976106,976107,976108,976109,976110,"
		+ "976111,976112,976113,976114,976115,976116,976117,976118,976119";
	/**
	 * The TSIG secret appears both in dyn.dns.shared.key.value and in the named.conf key r13key;
	 * the two copies must match for signed updates to be accepted.
	 */
	private static final String DNS_KEY = "cjEzLXRlc3Qtc2VjcmV0LWtleQ==";

	private static Connection con;
	/**
	 * Month suffix appended to log_session_1_, session_detail_1_ and the other per-month table
	 * names.
	 */
	private static String month;
	/**
	 * Temporary directory holding every child's N.out file plus the zone and named.conf.
	 */
	private static File dir;
	/**
	 * A process's index in this list is the number in its output file name.
	 */
	private static final List<Process> processes = new ArrayList<Process>();
	private static Process nas, breakerNas;

	@BeforeClass
	public static void startProcess()
		throws Exception
	{
		// Shared by all tests and helpers; closed in stopProcess after the final cleanup.
		con = Server.getSetupData().getDBConnectionFromPool();
		// Takes the month table name built with an empty prefix and drops its first character,
		// keeping the remainder as the table suffix.
		month = ServerUtils.getMonthTableName( "", new Date() ).substring( 1 );
		// Precedes cleanup, whose deletes name this month's session tables.
		TestUtils.sessionTable( con, Server.getSetupData(), new GregorianCalendar() );
		cleanup();
		// Shared NAS config: time service 976101 on any port, traffic service 976102 counted from
		// RADIN, and no CoA retries, so a NAK or silence is final. The text ends with
		// radius.coa.port= so each NAS record appends its own port.
		String nasConfig = "nas.port_time.*=976101\nnas.port_traffic.*=976102:RADIN\nradius.coa.retries=0\nradius.coa.port=";
		String logins = "";
		// Builds nineteen login rows; the login name equals the id, every password is pw, and only
		// 976111 gets session=1, one allowed session.
		for( int lid = 976101; lid <= 976119; lid++ )
		{
			// договор: 976102 - блокируемый, 976103 - с нулевым статусом, 976104 - с новым лимитом, 976105 - с опцией
			int cid = lid == 976102 || lid == 976103 || lid == 976104 ? lid : lid == 976115 ? 976105 : 976101;
			logins += (logins.isEmpty() ? "" : ", ") + "(" + lid + ", " + cid + ", " + lid + ", 'pw', '2020-01-01', NULL, 0, " + (lid == 976111 ? 1 : 0) + ")";
		}
		// The seq_A_to_B sources yield each integer from A to B, so every one of the five
		// contracts gets a balance of 100, both services and the tariff plan. Only the NAS records
		// differ: 976102 adds drop.sleep.timeout=3, and 976103 uses the breaker's CoA port plus
		// month.break=1.
		for( String sql : new String[] {
			"INSERT INTO service (id, mid, title) VALUES (976101, 1, 'r13 time'), (976102, 1, 'r13 traffic')",
			"INSERT INTO contract (id, title, date1, status) SELECT seq, CONCAT('r13 ', seq), '2020-01-01', 0 FROM seq_976101_to_976105",
			"INSERT INTO contract_balance (cid, yy, mm, summa1) SELECT seq, YEAR(NOW()), MONTH(NOW()), 100 FROM seq_976101_to_976105",
			"INSERT INTO contract_service (cid, sid, date1) SELECT c.seq, s.seq, '2020-01-01' FROM seq_976101_to_976105 c, seq_976101_to_976102 s",
			"INSERT INTO contract_tariff (cid, tpid, date1) SELECT seq, 976101, '2020-01-01' FROM seq_976101_to_976105",
			"INSERT INTO tariff_plan (id, title) VALUES (976101, 'r13 test')",
			"INSERT INTO tariff_tree (id) VALUES (976101)",
			"INSERT INTO tariff_tree_link (tpid, tree_id) VALUES (976101, 976101)",
			"INSERT INTO module_tariff_tree (id, tree_id, mid, lm) VALUES (976101, 976101, 1, 1)",
			"INSERT INTO mtree_node (id, mtree_id, parent_node, type, data, pos) VALUES (976101, 976101, 0, 'module_multi_service', 'sids=976101,976102', 1),"
				+ " (976102, 976101, 976101, 'module_multi_service', 'sids=976101', 2), (976103, 976101, 976102, 'cost', 'price=0.6\ndivisor=60', 3),"
				+ " (976104, 976101, 976101, 'module_multi_service', 'sids=976102', 4), (976105, 976101, 976104, 'cost', 'price=1\ndivisor=1048576', 5)",
			"INSERT INTO tariff_option (id, title) VALUES (976101, 'r13 option')",
			"INSERT INTO user_login_1 (id, cid, login, pswd, date1, date2, status, session) VALUES " + logins,
			"INSERT INTO login_parameter_1 (lid, name, value) VALUES (976110, 'dialup.dns', '2')",
			"INSERT INTO nas_config_1 (id, config) VALUES (976101, '" + nasConfig + COA_PORT + "'), (976102, '" + nasConfig + COA_PORT + "\ndrop.sleep.timeout=3'),"
				+ " (976103, '" + nasConfig + BREAKER_COA_PORT + "\nmonth.break=1')",
			"INSERT INTO nas_1 (id, ipaddr, identifier, secret, config_id) VALUES (976101, INET_ATON('127.0.0.1'), '" + NAS + "', '" + SECRET + "', 976101),"
				+ " (976102, INET_ATON('127.0.0.1'), '" + ZOMBIE + "', '" + SECRET + "', 976102), (976103, INET_ATON('127.0.0.1'), '" + BREAKER + "', '" + SECRET + "', 976103)" } )
		{
			execute( con, sql );
		}

		// две открытые сессии прошлого запуска у логина с одной разрешенной сессией
		Calendar monthStart = new GregorianCalendar();
		// Start of the month plus one second, the lower bound for the seeded session start.
		monthStart.set( Calendar.DAY_OF_MONTH, 1 );
		monthStart.set( Calendar.HOUR_OF_DAY, 0 );
		monthStart.set( Calendar.MINUTE, 0 );
		monthStart.set( Calendar.SECOND, 1 );
		// Uses ten minutes ago unless that falls in the previous month, then keeps milliseconds
		// off. At 00:03 on day 1, monthStart wins, so the row still belongs in this month's table.
		Timestamp start = new Timestamp( Math.max( monthStart.getTimeInMillis(), System.currentTimeMillis() - 600000 ) / 1000 * 1000 );
		// Two open status-0 sessions for login 976111, which allows only one, so the RADIUS
		// process finds a surplus session when it starts.
		execute( con, "INSERT INTO log_session_1_" + month + " (lid, nas_id, nas_port, session_id, session_start, session_stop, session_time, session_cost, from_number, to_number,"
			+ " status, lr, ipaddr, login_name, sid_time, fake) VALUES (976111, 976101, '201', 'cc1', ?, NOW(), 0, 0, '', '', 0, 0, 0, '976111', 976101, 0),"
			+ " (976111, 976101, '202', 'cc2', ?, NOW(), 0, 0, '', '', 0, 0, 0, '976111', 976101, 0)", start, start );

		dir = Files.createTempDirectory( "r13radius" ).toFile();
		// Stub arguments are the secret, its CoA listen port, its NAS identifier and the
		// accounting address it sends Accounting-Stop to. It is started first, so it writes 0.out.
		nas = start( "/usr/bin/python3", "stubs/nas.py", SECRET, "" + COA_PORT, NAS, "127.0.0.1:" + ACCT_PORT );
		breakerNas = start( "/usr/bin/python3", "stubs/nas.py", SECRET, "" + BREAKER_COA_PORT, BREAKER, "127.0.0.1:" + ACCT_PORT );
		// Registered before RADIUS starts, so the stub can ACK the disconnect the server sends for
		// the surplus cc1 or cc2 session at startup.
		hold( nas, "201 cc1", "202 cc2" );
		startNamed();

		Calendar tomorrow = new GregorianCalendar();
		tomorrow.add( Calendar.DAY_OF_MONTH, 1 );
		// pools.global gives sixty addresses. antispam.reject.count=2 and max.wait.timeout=2 /
		// max.update.timeout=20 seconds are the limits consoleListsConnectionsAndCounters and
		// checkersDoTheirWork depend on.
		String settings = "radius.listen.address=127.0.0.1\nradius.auth.port=" + AUTH_PORT + "\nradius.acct.port=" + ACCT_PORT + "\nradius.console.port=" + CONSOLE_PORT
			+ "\nrealmgr.default=default\npools.global=10.97.6.1-10.97.6.60\nantispam.reject.count=2\nmax.wait.timeout=2\nmax.update.timeout=20"
			+ "\ndrop.session.before.time=" + new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" ).format( tomorrow.getTime() )
			+ "\nlogin.parameter.1.name=dialup.dns\nlogin.parameter.1.title=DynDNS\nlogin.parameter.1.default=\n"
			+ "dyn.dns.zone=r13.test.\ndyn.dns.resolver=127.0.0.1\ndyn.dns.shared.key.name=r13key\ndyn.dns.shared.key.value=" + DNS_KEY + "\ndyn.dns.ttl=60\n";
		// processes.size() is read before add, so the file name matches the index output() looks
		// up later.
		Process process = RadiusDialupTest.startRadius( dir, settings, new File( dir, processes.size() + ".out" ) );
		processes.add( process );
		// Waits up to 60 seconds for the listener log line before any packet is sent.
		assertTrue( "RADIUS process", waitFor( 60, () -> output( process ).contains( "RADIUS listener started" ) ) );

		// шесть сессий - кандидатов на разрыв: ConnectionBreaker разрывает каждую с вероятностью 1/2 за проход
		for( int port = 301; port <= 306; port++ )
		{
			// The stub must know each session, including its user name, before it is started, so
			// that a breaker disconnect gets an ACK and a Stop.
			hold( breakerNas, port + " mb" + port + " 976112" );
			startSession( BREAKER, 976112, port, "mb" + port );
		}
	}

	@AfterClass
	public static void stopProcess()
		throws Exception
	{
		// waitFor after destroy ensures no child still writes rows or holds ports when cleanup
		// runs.
		for( Process process : processes )
		{
			process.destroy();
			process.waitFor();
		}
		cleanup();
		con.close();
	}

	/** Консоль kill и drop, SendRadiusCommand сервера: разрыв доходит до NAS, сессия закрывается; NAK от NAS сессию не закрывает. */
	@Test
	public void killAndDropEndChosenSession()
		throws Exception
	{
		// Opens five sessions k1 to k5 on the main NAS for login 976101.
		for( int port = 1; port <= 5; port++ )
		{
			startSession( NAS, 976101, port, "k" + port );
		}
		// Only k1 and k3 are known to the stub; k5 is left unknown so its disconnect gets a NAK.
		hold( nas, "1 k1", "3 k3" );

		// kill sends a Disconnect-Request; status 1 is the closed state reached after the stub's
		// Accounting-Stop.
		assertEquals( "OK Killed 1 connections.", console( "kill -id " + id( "k1" ) ) );
		assertTrue( waitFor( 10, () -> output( nas ).contains( "Disconnect-Request 1 k1 ACK\nAccounting-Stop 1 k1 answered" ) ) );
		assertEquals( "1", status( "k1" ) );

		// NAS не знает сессию k5 - NAK, сессия остается
		console( "kill -id " + id( "k5" ) );
		assertTrue( waitFor( 10, () -> output( nas ).contains( "Disconnect-Request 5 k5 NAK" ) ) );
		assertTrue( console( "ps -id " + id( "k5" ) ).contains( "k5" ) );
		assertEquals( "0", status( "k5" ) );

		// drop answers at once and sets status 2 without contacting the NAS, as the assertion
		// below on k2 and k4 confirms.
		assertEquals( "OK Droped 1 connections.", console( "drop -id " + id( "k2" ) ) );
		assertEquals( "2", status( "k2" ) );

		// record_id is the session row id; the same two commands go through the server's dialup
		// action instead of the console.
		ok( action( "dialup", "SendRadiusCommand", "record_id", id( "k3" ), "command", "kill" ) );
		ok( action( "dialup", "SendRadiusCommand", "record_id", id( "k4" ), "command", "drop" ) );
		assertTrue( waitFor( 15, () -> "1".equals( status( "k3" ) ) && "2".equals( status( "k4" ) ) ) );
		assertTrue( output( nas ).contains( "Disconnect-Request 3 k3 ACK" ) );
		// Neither dropped session produced any traffic to the stub.
		assertFalse( output( nas ).contains( " k2 " ) || output( nas ).contains( " k4 " ) );
		// Drops k5 so the session left open after the NAK does not stay open.
		console( "drop -id " + id( "k5" ) );
	}

	/**
	 * События шины: блокировка договора, запрет и удаление логина, новый статический адрес разрывают сессии;
	 * статус 0 и событие другого модуля - нет; новый лимит договора действует с ближайшего Interim.
	 */
	@Test
	public void busEventsEndSessionsOrUpdateThem()
		throws Exception
	{
		// Pairs of login id and NAS port; each session id is "e" plus the port.
		String[][] sessions = { { "976102", "21" }, { "976103", "23" }, { "976105", "25" }, { "976106", "26" }, { "976107", "27" }, { "976104", "29" } };
		for( String[] s : sessions )
		{
			startSession( NAS, Integer.parseInt( s[0] ), Integer.parseInt( s[1] ), "e" + s[1] );
			hold( nas, s[1] + " e" + s[1] );
		}
		// The address given to 976108 is later made the static address of login 976109.
		String ip = startSession( NAS, 976108, 28, "e28" );
		hold( nas, "28 e28" );

		Date yesterday = new Date( System.currentTimeMillis() - 86400000L );
		BillingEventBus.publish( new StatusChangedEvent( 976103, 0 ) );
		BillingEventBus.publish( new StatusChangedEvent( 976102, 3 ) );
		BillingEventBus.publish( new LoginChangedEvent( 2, 976107, yesterday, null, false ) );
		BillingEventBus.publish( new LoginChangedEvent( 1, 976105, yesterday, null, false ) );
		BillingEventBus.publish( new LoginDeleteEvent( 1, 976106 ) );
		BillingEventBus.publish( new DialUpLoginIpChangedEvent( 1, 976109, Arrays.asList( new IpAddr( IPUtils.convertStringIPtoLong( ip ), "", yesterday, null ) ) ) );
		// Only ports 21 (contract blocked with status 3), 25 (login changed), 26 (login deleted)
		// and 28 (address taken) must reach status 1.
		for( String port : new String[] { "21", "25", "26", "28" } )
		{
			assertTrue( port, waitFor( 15, () -> "1".equals( status( "e" + port ) ) ) );
		}
		assertFalse( output( nas ).contains( " e23 " ) || output( nas ).contains( " e27 " ) );
		// адрес стал статическим адресом логина 976109
		assertTrue( send( "auth", NAS, "User-Name=976109,User-Password=pw,NAS-Port=30" ).contains( "Framed-IP-Address = " + ip ) );

		// лимит выше баланса: сессия разрывается на Interim
		BillingEventBus.publish( new LimitChangedEvent( 976104, new BigDecimal( 1000 ) ) );
		// Each poll sends another Interim-Update, because the new limit is applied only when an
		// Interim arrives.
		assertTrue( waitFor( 15, () -> {
			send( "acct", NAS, "User-Name=976104,NAS-Port=29,Acct-Status-Type=Interim-Update,Acct-Session-Id=e29" );
			return output( nas ).contains( "Disconnect-Request 29 e29 ACK" );
		} ) );
		// Stop packets close e23 and e27, the sessions the events left open.
		for( String port : new String[] { "23", "27" } )
		{
			send( "acct", NAS, "User-Name=x,NAS-Port=" + port + ",Acct-Status-Type=Stop,Acct-Session-Id=e" + port );
		}
	}

	/** ps по логину, NAS и коду; состояние - счетчики за минуту; antispam: после двух отказов запросы без ответа, ключ в banlist. */
	@Test
	public void consoleListsConnectionsAndCounters()
		throws Exception
	{
		startSession( NAS, 976118, 61, "ps61" );
		startSession( NAS, 976118, 62, "ps62" );
		String ps = console( "ps -login 976118" );
		// The expected line count is 4 for the two sessions of 976118, with the listing starting
		// at its NAS_ID header.
		assertTrue( ps, ps.startsWith( "NAS_ID " ) && ps.contains( "ps61" ) && ps.contains( "ps62" ) && ps.split( "\n" ).length == 4 );
		ps = console( "ps -nas " + NAS + " -id " + id( "ps62" ) );
		assertTrue( ps, ps.contains( "ps62" ) && !ps.contains( "ps61" ) && ps.contains( "976118" ) && ps.contains( "r13 976101" ) );
		// -nas accepts the NAS address as well as its identifier.
		assertEquals( 4, console( "ps -nas 127.0.0.1 -login 976118" ).split( "\n" ).length );

		// Two wrong passwords reach antispam.reject.count=2, so the next request is ignored even
		// with the right password.
		for( int i = 0; i < 2; i++ )
		{
			assertEquals( "Access-Reject", send( "auth", NAS, "User-Name=976117,User-Password=wrong,NAS-Port=63" ).get( 0 ) );
		}
		assertEquals( "no answer", send( "auth", NAS, "User-Name=976117,User-Password=pw,NAS-Port=63" ).get( 0 ) );
		// The ban key is the NAS record id followed by the login name.
		assertEquals( "976101 976117", console( "banlist" ) );

		String status = console( "status" );
		// count reads the number after the last occurrence of each label, so these bounds check
		// the latest value for each counter.
		assertTrue( status, count( status, "Request accounts per minute start: " ) >= 2 && count( status, "; reject: " ) >= 2
			&& count( status, "Antispam ban count: " ) == 1 && count( status, "; used per minute: " ) >= 1 );
		assertEquals( "Unknown command: foo", console( "foo" ) );
		// Stops both ps sessions so later listings of the main NAS do not include them.
		for( String port : new String[] { "61", "62" } )
		{
			send( "acct", NAS, "User-Name=976118,NAS-Port=" + port + ",Acct-Status-Type=Stop,Acct-Session-Id=ps" + port );
		}
	}

	/** Логин с параметром dialup.dns=2: A-запись имени логина в зоне при начале сессии, удаление при конце. */
	@Test
	public void dynamicDnsFollowsSession()
		throws Exception
	{
		String ip = startSession( NAS, 976110, 71, "dns71" );
		// Polls dig for up to 5 seconds until the A record holds the session's address.
		assertTrue( waitFor( 5, () -> ip.equals( dig( "976110.r13.test" ) ) ) );
		send( "acct", NAS, "User-Name=976110,NAS-Port=71,Acct-Status-Type=Stop,Acct-Session-Id=dns71,Acct-Session-Time=5" );
		// dig +short prints nothing once the record is removed.
		assertTrue( waitFor( 5, () -> dig( "976110.r13.test" ).isEmpty() ) );
	}

	/**
	 * Проверки: лишняя сессия логина (восстановленные при запуске), кандидаты разрыва (ConnectionBreaker), опция тарифа
	 * (пересчет), затем reload - ожидающие дольше max.wait.timeout, зомби и молчащие дольше max.update.timeout.
	 */
	@Test
	public void checkersDoTheirWork()
		throws Exception
	{
		// Both sessions sit on the NAS with drop.sleep.timeout=3; only z401 later sends an
		// Interim.
		startSession( ZOMBIE, 976114, 401, "z401" );
		startSession( ZOMBIE, 976114, 402, "z402" );
		// Login 976115 belongs to contract 976105, the one that later gets the tariff option.
		startSession( NAS, 976115, 41, "t41" );
		startSession( NAS, 976116, 42, "u42" );
		// Reference time for the sleeps below, which time the checkers' passes.
		long started = System.currentTimeMillis();

		// ConnectionCountChecker при запуске разорвал одну из двух сессий логина с session=1
		assertTrue( waitFor( 15, () -> output( nas ).matches( "(?s).*Accounting-Stop 20[12] cc[12] answered.*" ) ) );
		// One session of 976111 is still open (0) and one is closed (1).
		assertEquals( "0 1", value( con, "SELECT GROUP_CONCAT(status ORDER BY status SEPARATOR ' ') FROM log_session_1_" + month + " WHERE lid=976111" ) );

		// Up to 130 seconds for the breaker stub to ACK a disconnect and send Stop for a port 30x
		// session.
		assertTrue( waitFor( 130, () -> output( breakerNas ).contains( " ACK\nAccounting-Stop 30" ) ) );

		// опция договора 976105: TariffOptionWatcher (проход раз в 5 с) уже видел договор и пересчитывает сессию
		Thread.sleep( Math.max( 0, started + 6000 - System.currentTimeMillis() ) );
		assertEquals( "0", value( con, "SELECT session_time FROM log_session_1_" + month + " WHERE session_id='t41'" ) );
		execute( con, "INSERT INTO contract_tariff_option (cid, option_id, time_from) VALUES (976105, 976101, NOW() - INTERVAL 1 DAY)" );
		BillingEventBus.publish( new TariffOptionChanged( 976105 ) );
		// Recalculation after the option event shows as a non-zero session_time on t41.
		assertTrue( waitFor( 20, () -> !"0".equals( value( con, "SELECT session_time FROM log_session_1_" + month + " WHERE session_id='t41'" ) ) ) );

		// Access-Request without Start: by reload it has waited longer than max.wait.timeout=2.
		send( "auth", NAS, "User-Name=976113,User-Password=pw,NAS-Port=51" );
		// At least 3 seconds and until 22 s after started, past max.update.timeout=20 for sessions
		// with no Interim; at 10 s elapsed it sleeps 12 s.
		Thread.sleep( Math.max( 3000, started + 22000 - System.currentTimeMillis() ) );
		// Sent just before reload, so this wait is still under two seconds and stays listed as
		// waiting.
		send( "auth", NAS, "User-Name=976119,User-Password=pw,NAS-Port=52" );
		// Interim keeps z401 alive, so only z402 is dropped by the reload checks.
		send( "acct", ZOMBIE, "User-Name=976114,NAS-Port=401,Acct-Status-Type=Interim-Update,Acct-Session-Id=z401" );
		assertEquals( "OK", console( "reload" ) );
		assertTrue( waitFor( 5, () -> "2".equals( status( "z402" ) ) ) );
		assertEquals( "0", status( "z401" ) );
		// Two lines for 976113 means its expired waiting entry is gone.
		assertEquals( 2, console( "ps -login 976113" ).split( "\n" ).length );
		assertTrue( console( "ps -login 976119" ).contains( "waiting" ) );
		assertTrue( console( "ps -login 976116" ).contains( "suspended" ) );
		assertTrue( console( "ps -login 976114" ).contains( "working" ) );
		// Closes z401, the one zombie-NAS session still open.
		send( "acct", ZOMBIE, "User-Name=976114,NAS-Port=401,Acct-Status-Type=Stop,Acct-Session-Id=z401" );
	}

	/**
	 * Access-Request и Start; ответ - выданный адрес.
	 */
	private static String startSession( String nas, int lid, int port, String sessionId )
		throws Exception
	{
		// First element is the reply type; the rest are reply attributes.
		List<String> reply = send( "auth", nas, "User-Name=" + lid + ",User-Password=pw,NAS-Port=" + port );
		assertEquals( reply.toString(), "Access-Accept", reply.get( 0 ) );
		send( "acct", nas, "User-Name=" + lid + ",NAS-Port=" + port + ",Acct-Status-Type=Start,Acct-Session-Id=" + sessionId );
		// If the reply has no Framed-IP-Address, the regex does not match and the whole list text
		// is returned.
		return reply.toString().replaceAll( ".*Framed-IP-Address = ([0-9.]+).*", "$1" );
	}

	private static List<String> send( String type, String nas, String attributes )
		throws Exception
	{
		// The acct port serves every type other than "auth"; the first element of the result is
		// the reply type or "no answer".
		return RadiusDialupTest.radclient( "auth".equals( type ) ? AUTH_PORT : ACCT_PORT, SECRET, 2, type, nas, attributes );
	}

	/**
	 * Команда консоли процесса; ответ без завершающей пустой строки.
	 */
	private static String console( String command )
		throws Exception
	{
		try( Socket socket = new Socket( "127.0.0.1", CONSOLE_PORT ) )
		{
			socket.getOutputStream().write( (command + "\n").getBytes( StandardCharsets.UTF_8 ) );
			BufferedReader reader = new BufferedReader( new InputStreamReader( socket.getInputStream(), StandardCharsets.UTF_8 ) );
			StringBuilder result = new StringBuilder();
			// Reading stops at the first empty line or at end of stream, so a reply containing a
			// blank line is cut there.
			for( String line; (line = reader.readLine()) != null && !line.isEmpty(); )
			{
				result.append( result.length() > 0 ? "\n" : "" ).append( line );
			}
			return result.toString();
		}
	}

	private static String dig( String host )
		throws Exception
	{
		Process dig = new ProcessBuilder( "dig", "@127.0.0.1", "+short", host, "A" ).redirectErrorStream( true ).start();
		// Reads all output before waitFor so dig cannot block on a full pipe; with +short an
		// absent record gives an empty string.
		String result = new String( dig.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).trim();
		dig.waitFor();
		return result;
	}

	/**
	 * named с зоной r13.test., принимающей обновления с подписью TSIG ключа r13key (hmac-md5).
	 */
	private static void startNamed()
		throws Exception
	{
		String path = dir.getPath();
		// The NS A record lets startNamed test readiness by resolving ns.r13.test.
		Files.write( new File( dir, "zone" ).toPath(), "$TTL 300\n@ IN SOA ns.r13.test. admin.r13.test. 1 3600 600 86400 300\n@ IN NS ns.r13.test.\nns IN A 127.0.0.1\n".getBytes() );
		Files.write( new File( dir, "named.conf" ).toPath(), ("options { directory \"" + path + "\"; pid-file \"" + path + "/named.pid\"; session-keyfile \"" + path
			+ "/session.key\"; listen-on port 53 { 127.0.0.1; }; listen-on-v6 { none; }; recursion no; };\ncontrols { };\n"
			+ "key \"r13key\" { algorithm hmac-md5; secret \"" + DNS_KEY + "\"; };\n"
			+ "zone \"r13.test\" { type master; file \"zone\"; allow-update { key r13key; }; };\n").getBytes() );
		// -g keeps named in the foreground with logs on stderr, which go to its output file.
		Process named = start( "/usr/sbin/named", "-g", "-c", path + "/named.conf" );
		// Fails if named does not answer within ten seconds, for example when port 53 is taken; it
		// must also still be alive.
		assertTrue( "named on 127.0.0.1:53", waitFor( 10, () -> "127.0.0.1".equals( dig( "ns.r13.test" ) ) ) );
		assertTrue( named.isAlive() );
	}

	/**
	 * Процесс с выводом в файл каталога теста.
	 */
	private static Process start( String... command )
		throws Exception
	{
		// Index is taken before add, matching the lookup in output().
		File out = new File( dir, processes.size() + ".out" );
		Process process = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( out ).start();
		processes.add( process );
		return process;
	}

	private static String output( Process process )
		throws Exception
	{
		// Reads the whole file each call, so polls see everything written so far.
		return new String( Files.readAllBytes( new File( dir, processes.indexOf( process ) + ".out" ).toPath() ), StandardCharsets.UTF_8 );
	}

	/**
	 * Сессии, о которых знает NAS-заглушка: "порт Acct-Session-Id [User-Name]".
	 */
	private static void hold( Process nas, String... sessions )
		throws Exception
	{
		OutputStream in = nas.getOutputStream();
		// One line per session on the stub's standard input.
		in.write( (String.join( "\n", sessions ) + "\n").getBytes( StandardCharsets.UTF_8 ) );
		in.flush();
		// Gives the stub time to read the lines before packets that depend on them arrive.
		Thread.sleep( 100 );
	}

	private static int count( String text, String label )
	{
		// Greedy .* before the label means the last occurrence wins; "a: 1 ... a: 3" yields 3. A
		// missing label makes parseInt fail.
		return Integer.parseInt( text.replaceAll( "(?s).*" + label + "(\\d+).*", "$1" ) );
	}

	private static String id( String sessionId )
		throws Exception
	{
		// Limited to the three test NAS ids so a session id reused elsewhere in the month table is
		// not matched.
		return value( con, "SELECT id FROM log_session_1_" + month + " WHERE nas_id BETWEEN 976101 AND 976103 AND session_id=?", sessionId );
	}

	private static String status( String sessionId )
		throws Exception
	{
		// Values seen in these tests: 0 open, 1 closed after a kill or Stop, 2 dropped.
		return value( con, "SELECT status FROM log_session_1_" + month + " WHERE nas_id BETWEEN 976101 AND 976103 AND session_id=?", sessionId );
	}

	private static void cleanup()
		throws Exception
	{
		// Deletes from every table startProcess fills and the tests touch, including per-month
		// tables.
		delete( con, "id IN (976101, 976102)", "service" );
		delete( con, "id IN (" + CIDS + ")", "contract" );
		delete( con, "cid IN (" + CIDS + ")", "contract_balance", "contract_service", "contract_account", "contract_tariff", "contract_tariff_option",
			"session_detail_1_" + month, "session_account_1_" + month );
		delete( con, "id=976101", "tariff_option", "tariff_plan", "tariff_tree", "module_tariff_tree" );
		delete( con, "tpid=976101", "tariff_tree_link" );
		delete( con, "mtree_id=976101", "mtree_node" );
		delete( con, "id IN (" + LIDS + ")", "user_login_1" );
		delete( con, "lid=976110", "login_parameter_1" );
		delete( con, "id IN (976101, 976102, 976103)", "nas_1", "nas_config_1" );
		// Also removes the seeded cc1 and cc2 sessions and every session the tests created.
		delete( con, "nas_id IN (976101, 976102, 976103)", "log_session_1_" + month );
		delete( con, "lid IN (" + LIDS + ")", "login_account_1_" + month );
	}
}
