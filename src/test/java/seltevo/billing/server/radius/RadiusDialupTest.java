/*
 * Starts the module 1 RADIUS process as a child JVM on loopback ports, drives it with radclient,
 * softflowd and pmacctd, and checks its replies and database writes. startProcess inserts
 * services, contracts, balances, a tariff tree, logins, a prepaid card, four NAS entries and one
 * open session to be restored. It then waits for the listener message in the process's output
 * file. All tests share this process and data, using separate logins, ports or NAS entries so
 * their sessions do not mix. send wraps radclient and returns the reply type followed by its
 * attribute lines, while charged repeats Interim-Update until the flow octets reach the session
 * detail. stopProcess ends the process, and cleanup deletes rows by fixed ids.
 */
package seltevo.billing.server.radius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.delete;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.value;
import static seltevo.billing.server.TestUtils.waitFor;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.TestUtils;

/**
 * Процесс RADIUS модуля Dial-Up (mid 1), запущенный дочерним процессом командой RadiusDialup
 * с тестовым файлом настроек; NAS - radclient на loopback. Тариф: время 0.6 за 60 с, трафик
 * (RADIN) 1 за 1 МБ, узел цены - CostTariffTreeNode (тип cost). Потоки: NetFlow от softflowd, sFlow от pmacctd
 * на порты коллектора процесса (NAS fl-test-nas, услуги трафика 975103 и 975104 по netflow.service.link).
 */
public class RadiusDialupTest
{
	/**
	 * The process listens on the auth and accounting ports and sends Disconnect-Request to
	 * COA_PORT. balanceRunOutDisconnectsAndQueuesEvent binds COA_PORT to receive that request.
	 */
	private static final int AUTH_PORT = 18125, ACCT_PORT = 18135, COA_PORT = 18145;
	/**
	 * NETFLOW_PORT and SFLOW_PORT are typed capture ports and LEGACY_PORT is netflow.port.
	 * FORWARD_PORT receives the datagrams relayed through netflow.forward.
	 */
	private static final int NETFLOW_PORT = 18141, LEGACY_PORT = 18142, SFLOW_PORT = 18143, FORWARD_PORT = 18144;
	private static final String FLOW_NAS = "fl-test-nas";
	/**
	 * NAS-Identifier values that pick the nas_1 row, and so the config, for each request. All of
	 * them share one secret and the address 127.0.0.1.
	 */
	private static final String SECRET = "r2secret", NAS = "r2-test-nas", RTA_NAS = "r2-test-rta", TIMER_NAS = "r2-test-timer";
	/**
	 * IDS are contract ids and LIDS are login ids; cleanup deletes by these lists.
	 */
	private static final String IDS = "975101,975102,975103,975104,975105,975106", LIDS = "975101,975102,975103,975104,975105,975106,975107,975108,975109,975110,975111";
	/**
	 * Fixed when the class loads. It places the restored session and serves as the base of the
	 * pcap timestamps.
	 */
	private static final long START = System.currentTimeMillis();

	private static Setup setup;
	private static Connection con;
	private static Process process;
	private static File output;
	/**
	 * Suffix of the current month's tables, appended as in log_session_1_ + month.
	 */
	private static String month;
	/**
	 * Start of the restored open session, in whole seconds.
	 */
	private static long restoredStart;

	@BeforeClass
	public static void startProcess()
		throws Exception
	{
		setup = TestUtils.setup();
		con = setup.getDBConnection();
		// substring(1) drops the first character of the name built for an empty prefix, leaving
		// the bare suffix.
		month = ServerUtils.getMonthTableName( "", new Date() ).substring( 1 );
		TestUtils.sessionTable( con, setup, new GregorianCalendar() );
		// Runs before the inserts, because the ids are fixed and an interrupted run may have left
		// rows behind.
		cleanup();
		// Shared NAS config: time goes on 975101 and traffic on 975102 from RADIN, with CoA sent
		// to COA_PORT and no retries.
		String nasConfig = "nas.port_time.*=975101\nnas.port_traffic.*=975102:RADIN\nradius.coa.port=" + COA_PORT + "\nradius.coa.retries=0\n";
		// Contract 975102 has a balance of 1, 975103 has status 1 and 975104 has a balance of -10.
		// In the tariff tree, node 975102 adds attribute set 7 and charges time at 0.6 per 60 s,
		// i.e. 0.01 per second. Node 975105 charges the traffic services 1 per 1048576 octets.
		for( String sql : new String[] {
			"INSERT INTO service (id, mid, title) VALUES (975101, 1, 'r2 time'), (975102, 1, 'r2 traffic'), (975103, 1, 'fl local'), (975104, 1, 'fl world')",
			"INSERT INTO contract (id, title, date1, status) VALUES (975101, 'r2 main', '2020-01-01', 0), (975102, 'r2 low', '2020-01-01', 0), (975103, 'r2 blocked', '2020-01-01', 1), (975104, 'r2 debtor', '2020-01-01', 0),"
				+ " (975105, 'fl flows', '2020-01-01', 0), (975106, 'r2 timer', '2020-01-01', 0)",
			"INSERT INTO contract_balance (cid, yy, mm, summa1) VALUES (975101, YEAR(NOW()), MONTH(NOW()), 100), (975102, YEAR(NOW()), MONTH(NOW()), 1), (975103, YEAR(NOW()), MONTH(NOW()), 100), (975104, YEAR(NOW()), MONTH(NOW()), -10),"
				+ " (975105, YEAR(NOW()), MONTH(NOW()), 100), (975106, YEAR(NOW()), MONTH(NOW()), 100)",
			"INSERT INTO contract_service (cid, sid, date1) VALUES (975101, 975101, '2020-01-01'), (975101, 975102, '2020-01-01'), (975102, 975101, '2020-01-01'), (975102, 975102, '2020-01-01'),"
				+ " (975105, 975101, '2020-01-01'), (975105, 975103, '2020-01-01'), (975105, 975104, '2020-01-01'), (975106, 975101, '2020-01-01'), (975106, 975102, '2020-01-01')",
			"INSERT INTO tariff_plan (id, title) VALUES (975101, 'r2 test')",
			"INSERT INTO tariff_tree (id) VALUES (975101)",
			"INSERT INTO tariff_tree_link (tpid, tree_id) VALUES (975101, 975101)",
			"INSERT INTO module_tariff_tree (id, tree_id, mid, lm) VALUES (975101, 975101, 1, 1)",
			"INSERT INTO mtree_node (id, mtree_id, parent_node, type, data, pos) VALUES (975101, 975101, 0, 'module_multi_service', 'sids=975101,975102,975103,975104', 1),"
				+ " (975102, 975101, 975101, 'module_multi_service', 'sids=975101', 2), (975103, 975101, 975102, 'attribute_set', 'set_id=7', 3),"
				+ " (975104, 975101, 975102, 'cost', 'price=0.6\ndivisor=60', 4), (975105, 975101, 975101, 'module_multi_service', 'sids=975102,975103,975104', 5),"
				+ " (975106, 975101, 975105, 'cost', 'price=1\ndivisor=1048576', 6)",
			"INSERT INTO contract_tariff (cid, tpid, date1) VALUES (975101, 975101, '2020-01-01'), (975102, 975101, '2020-01-01'), (975105, 975101, '2020-01-01'), (975106, 975101, '2020-01-01')",
			"INSERT INTO user_login_1 (id, cid, login, pswd, date1, date2, status, session) VALUES (975101, 975101, 975101, 'pw', '2020-01-01', NULL, 0, 1),"
				+ " (975102, 975101, 975102, 'pw', '2020-01-01', NULL, 1, 0), (975103, 975101, 975103, 'pw', '2020-01-01', '2021-01-01', 0, 0),"
				+ " (975104, 975103, 975104, 'pw', '2020-01-01', NULL, 0, 0), (975105, 975104, 975105, 'pw', '2020-01-01', NULL, 0, 0),"
				+ " (975106, 975102, 975106, 'pw', '2020-01-01', NULL, 0, 0), (975107, 975101, 975107, 'pw', '2020-01-01', NULL, 0, 0),"
				+ " (975108, 975101, 975108, 'pw', '2020-01-01', NULL, 0, 0), (975109, 975101, 975109, 'pw', '2020-01-01', NULL, 0, 0), (975110, 975105, 975110, 'pw', '2020-01-01', NULL, 0, 0),"
				+ " (975111, 975106, 975111, 'pw', '2020-01-01', NULL, 0, 0)",
			"INSERT INTO radius_pair_1 (id, pair_name, pair_value) VALUES (975107, 'Idle-Timeout', '600')",
			"INSERT INTO radius_pair_ip_1 (id, ip, date1) VALUES (975107, INET_ATON('10.97.5.77'), '2020-01-01')",
			"INSERT INTO card_data_1 (card_code, card_pin_code, summa, date1, date2, cid, status) VALUES (975199, '9999', 50, '2020-01-01', '2030-12-31', 975101, 1)",
			"INSERT INTO nas_config_1 (id, config) VALUES (975101, '" + nasConfig + "'), (975102, '" + nasConfig + "reject_to_accept.2=Filter-Id=r2-reject'),"
				+ " (975103, 'nas.port_time.*=975101\nnas.port_traffic.*=975103:COLLECTOR;975104:COLLECTOR\ncollector.agent.address=127.0.0.1'),"
				+ " (975104, '" + nasConfig + "dialup.workmode=2\nupdate.time=1\nrun.sleep=1')",
			"INSERT INTO nas_1 (id, ipaddr, identifier, secret, config_id) VALUES (975101, INET_ATON('127.0.0.1'), '" + NAS + "', '" + SECRET + "', 975101),"
				+ " (975102, INET_ATON('127.0.0.1'), '" + RTA_NAS + "', '" + SECRET + "', 975102), (975103, INET_ATON('127.0.0.1'), '" + FLOW_NAS + "', '" + SECRET + "', 975103),"
				+ " (975104, INET_ATON('127.0.0.1'), '" + TIMER_NAS + "', '" + SECRET + "', 975104)" } )
		{
			execute( con, sql );
		}

		// открытая сессия прошлого запуска: с начала месяца, но не раньше чем полтора часа назад
		Calendar start = new GregorianCalendar();
		start.set( Calendar.DAY_OF_MONTH, 1 );
		start.set( Calendar.HOUR_OF_DAY, 0 );
		start.set( Calendar.MINUTE, 0 );
		start.set( Calendar.SECOND, 1 );
		// The later of the month start and 90 minutes (5400000 ms) before START, truncated to
		// whole seconds. For example, START at 10:15:30.400 on the 20th gives 08:45:30.000.
		restoredStart = Math.max( start.getTimeInMillis(), START - 5400000L ) / 1000 * 1000;
		// Status 0 with start and stop both at restoredStart. The row belongs to login 975108 on
		// NAS 975101, port 100, session 'restored'.
		execute( con, "INSERT INTO log_session_1_" + month + " (lid, nas_id, nas_port, session_id, session_start, session_stop, session_time, session_cost, from_number, to_number,"
			+ " status, lr, ipaddr, login_name, sid_time, fake) VALUES (975108, 975101, '100', 'restored', ?, ?, 0, 0, '', '', 0, 0, 0, '975108', 975101, 0)",
			new Timestamp( restoredStart ), new Timestamp( restoredStart ) );

		File dir = Files.createTempDirectory( "r2radius" ).toFile();
		output = new File( dir, "out.log" );
		process = startRadius( dir, "radius.listen.address=127.0.0.1\nradius.auth.port=" + AUTH_PORT + "\nradius.acct.port=" + ACCT_PORT
			+ "\nrealmgr.default=default\npools.global=10.97.5.1-10.97.5.60\nattrset.1.id=7\nattrset.1.attributes=Filter-Id=r2-tariff\n"
			+ "netflow.port=" + LEGACY_PORT + "\ncollector.capture.flow.port.1=" + NETFLOW_PORT + "\ncollector.capture.flow.port.1.type=netflow\n"
			+ "collector.capture.flow.port.2=" + SFLOW_PORT + "\ncollector.capture.flow.port.2.type=sflow\ncollector.capture.flow.thread.count=2\n"
			+ "netflow.forward=127.0.0.1:" + FORWARD_PORT + "\nnetflow.service.link.1=975103 OUT 192.0.2.10 80\nnetflow.service.link.2=975103 IN 192.0.2.10\n"
			+ "netflow.service.link.3=975104 OUT 0.0.0.0-255.255.255.255\nnetflow.service.link.4=975104 IN 0.0.0.0-255.255.255.255\n", output );
		// Waits up to 60 s for startup. The whole output is the assertion message, so a failed
		// start shows its log.
		assertTrue( output(), waitFor( 60, () -> output().contains( "RADIUS listener started" ) ) );
	}

	/**
	 * Процесс RADIUS модуля 1 (команда RadiusDialup) с настройками data/data.properties и settings, вывод - в файл output.
	 */
	static Process startRadius( File dir, String settings, File output )
		throws Exception
	{
		// data/data.properties is read relative to the working directory, and the test settings
		// are appended after it.
		String all = new String( Files.readAllBytes( new File( "data/data.properties" ).toPath() ), StandardCharsets.UTF_8 ) + "\n" + settings;
		Files.write( new File( dir, "radius.properties" ).toPath(), all.getBytes( StandardCharsets.UTF_8 ) );
		// Arguments are module id 1 and the settings path without .properties. Errors are merged
		// into output, which tests scan for log lines.
		return TestUtils.javaProcess( RadiusDialup.class, "1", dir.getPath() + "/radius" ).redirectErrorStream( true ).redirectOutput( output ).start();
	}

	@AfterClass
	public static void stopProcess()
		throws Exception
	{
		if( process != null )
		{
			// waitFor after destroy ensures the process has ended before cleanup deletes its rows.
			process.destroy();
			process.waitFor();
		}
		cleanup();
		con.close();
	}

	/** Процесс поднимает NAS из nas_1 и открытые сессии: Stop восстановленной сессии учитывается по часам. */
	@Test
	public void restoredSessionIsChargedByHours()
		throws Exception
	{
		// Session time is the number of seconds since the restored start, so Stop covers that
		// whole span.
		int time = (int)((System.currentTimeMillis() - restoredStart) / 1000);
		assertEquals( "Accounting-Response", send( "acct", NAS, "User-Name=975108,NAS-Port=100,Acct-Status-Type=Stop,Acct-Session-Id=restored,Acct-Session-Time=" + time ).get( 0 ) );

		assertEquals( "1 " + time, value( con, "SELECT CONCAT(status, ' ', session_time) FROM log_session_1_" + month + " WHERE nas_id=975101 AND session_id='restored'" ) );
		// 0.6 per 60 s is 0.01 per second; for example, 5400 s costs 54.00. The tolerance is 0.01.
		assertEquals( time * 0.01, Double.parseDouble( value( con, "SELECT session_cost FROM log_session_1_" + month + " WHERE session_id='restored' AND nas_id=975101" ) ), 0.01 );
		// время разнесено по часам: не больше часа в строке, в сумме - вся сессия
		assertEquals( String.valueOf( time ), value( con, "SELECT SUM(amount) FROM session_detail_1_" + month + " d JOIN log_session_1_" + month
			+ " s ON s.id=d.session_id WHERE s.nas_id=975101 AND s.session_id='restored' AND d.sid=975101" ) );
		// No time detail row of contract 975101 exceeds one hour, i.e. 3600 s.
		assertEquals( "0", value( con, "SELECT COUNT(*) FROM session_detail_1_" + month + " WHERE cid=975101 AND sid=975101 AND amount>3600" ) );
		Calendar hour = new GregorianCalendar();
		hour.setTimeInMillis( restoredStart );
		hour.set( Calendar.MINUTE, 0 );
		hour.set( Calendar.SECOND, 0 );
		int hours = 0;
		// Counts hour starts from the hour containing restoredStart up to the session end. For
		// example, 08:45:30 plus 5400 s ends at 10:15:30, which gives 08:00, 09:00 and 10:00, i.e.
		// 3 rows.
		for( ; hour.getTimeInMillis() < restoredStart + time * 1000L; hour.add( Calendar.HOUR_OF_DAY, 1 ) )
		{
			hours++;
		}
		assertEquals( String.valueOf( hours ), value( con, "SELECT COUNT(*) FROM session_detail_1_" + month + " d JOIN log_session_1_" + month
			+ " s ON s.id=d.session_id WHERE s.session_id='restored' AND s.nas_id=975101 AND d.sid=975101" ) );
	}

	/** Access-Request: доступ с атрибутами (набор тарифа, пара логина, статический адрес или пул); отказы с кодом в журнале. */
	@Test
	public void accessRequestAcceptsOrRejectsWithReason()
		throws Exception
	{
		List<String> reply = send( "auth", NAS, "User-Name=975107,User-Password=pw,NAS-Port=10" );
		assertEquals( "Access-Accept", reply.get( 0 ) );
		// 975107 has its own Idle-Timeout pair and static address, and the time node's attribute
		// set adds Filter-Id.
		assertTrue( reply.toString(), reply.contains( "Filter-Id = \"r2-tariff\"" ) && reply.contains( "Idle-Timeout = 600" ) && reply.contains( "Framed-IP-Address = 10.97.5.77" ) );

		reply = send( "auth", NAS, "User-Name=975101,User-Password=pw,NAS-Port=11" );
		assertEquals( "Access-Accept", reply.get( 0 ) );
		assertTrue( reply.toString(), reply.toString().matches( ".*Framed-IP-Address = 10\\.97\\.5\\.([1-9]|[1-5][0-9]|60)\\b.*" ) );
		// Opens session a11 for 975101, whose user_login_1 row has session 1. The last reject row
		// repeats 975101 with the right password after this Start.
		send( "acct", NAS, "User-Name=975101,NAS-Port=11,Acct-Status-Type=Start,Acct-Session-Id=a11" );

		// логин вне периода действия не находится (DialUpLoginManager.findLogin на дату) - код 1
		String[][] rejects = { { "975101", "wrong", "2" }, { "975102", "pw", "4" }, { "975103", "pw", "1" }, { "975104", "pw", "8" }, { "975105", "pw", "9" }, { "975101", "pw", "21" } };
		for( String[] r : rejects )
		{
			assertEquals( r[0] + " " + r[2], "Access-Reject", send( "auth", NAS, "User-Name=" + r[0] + ",User-Password=" + r[1] + ",NAS-Port=12" ).get( 0 ) );
			assertEquals( r[0], r[2], value( con, "SELECT result FROM log_radius_1_" + month + " WHERE code=1 AND packet LIKE ? ORDER BY id DESC LIMIT 1", "%User-Name = " + r[0] + "%" ) );
		}
	}

	/** Reject-to-accept: неверный пароль на NAS с reject_to_accept.2 - доступ с атрибутами NAS, строка с адресом и кодом; сессия не тарифицируется. */
	@Test
	public void rejectToAcceptLetsUserInAndWritesRow()
		throws Exception
	{
		List<String> reply = send( "auth", RTA_NAS, "User-Name=975101,User-Password=wrong,NAS-Port=50" );
		assertEquals( "Access-Accept", reply.get( 0 ) );
		assertTrue( reply.toString(), reply.contains( "Filter-Id = \"r2-reject\"" ) );
		// Takes the address out of the reply to find the row written for it.
		String ip = reply.toString().replaceAll( ".*Framed-IP-Address = ([0-9.]+).*", "$1" );
		// cid 0 with code 2, the same code a wrong password gets in
		// accessRequestAcceptsOrRejectsWithReason.
		assertEquals( "0 2", value( con, "SELECT CONCAT(cid, ' ', code) FROM dialup_reject_to_accept_1 WHERE ip=INET_ATON(?)", ip ) );

		send( "acct", RTA_NAS, "User-Name=975101,NAS-Port=50,Acct-Status-Type=Start,Acct-Session-Id=f50" );
		send( "acct", RTA_NAS, "User-Name=975101,NAS-Port=50,Acct-Status-Type=Stop,Acct-Session-Id=f50,Acct-Session-Time=30,Acct-Output-Octets=1048576" );
		// fake 1 marks the reject-to-accept session; its 30 s and 1 MB still cost 0.
		assertEquals( "1 1 0.00000", value( con, "SELECT CONCAT(fake, ' ', status, ' ', session_cost) FROM log_session_1_" + month + " WHERE nas_id=975102 AND session_id='f50'" ) );
	}

	/** Учет: Start, Interim (повтор тех же счетчиков не стоит ничего), Stop; детализация, начисления и наработка договора. */
	@Test
	public void accountingChargesThroughTariff()
		throws Exception
	{
		assertEquals( "Access-Accept", send( "auth", NAS, "User-Name=975109,User-Password=pw,NAS-Port=20" ).get( 0 ) );
		send( "acct", NAS, "User-Name=975109,NAS-Port=20,Acct-Status-Type=Start,Acct-Session-Id=s20" );
		String session = "FROM log_session_1_" + month + " WHERE nas_id=975101 AND session_id='s20'";
		// Status is 0 while the session is open and 1 after Stop.
		assertEquals( "0", value( con, "SELECT status " + session ) );

		send( "acct", NAS, "User-Name=975109,NAS-Port=20,Acct-Status-Type=Interim-Update,Acct-Session-Id=s20,Acct-Output-Octets=1048576" );
		// A repeated Interim with the same counter is not charged twice, so 1 MB stays at 1.00000
		// on 975102.
		send( "acct", NAS, "User-Name=975109,NAS-Port=20,Acct-Status-Type=Interim-Update,Acct-Session-Id=s20,Acct-Output-Octets=1048576" );
		String id = value( con, "SELECT id " + session );
		assertEquals( "1.00000", value( con, "SELECT summa FROM session_account_1_" + month + " WHERE session_id=? AND sid=975102", id ) );

		// Stop with 10 s and 2 MB costs 10 × 0.01 + 2 × 1 = 2.1.
		send( "acct", NAS, "User-Name=975109,NAS-Port=20,Acct-Status-Type=Stop,Acct-Session-Id=s20,Acct-Session-Time=10,Acct-Output-Octets=2097152" );
		assertEquals( "1 10 2097152", value( con, "SELECT CONCAT(status, ' ', session_time, ' ', input_octets) " + session ) );
		assertEquals( 2.1, Double.parseDouble( value( con, "SELECT session_cost " + session ) ), 0.001 );
		assertEquals( "10 2097152", value( con, "SELECT CONCAT(SUM(IF(sid=975101, amount, 0)), ' ', SUM(IF(sid=975102, amount, 0))) FROM session_detail_1_" + month + " WHERE session_id=?", id ) );
		// login_account sums the month's amounts per login and service.
		assertEquals( "2097152", value( con, "SELECT SUM(amount) FROM login_account_1_" + month + " WHERE lid=975109 AND sid=975102" ) );
		// наработка договора = сумма начислений его сессий, баланс пересчитан по ней
		assertEquals( value( con, "SELECT ROUND(SUM(summa), 2) FROM session_account_1_" + month + " WHERE cid=975101" ),
			value( con, "SELECT ROUND(SUM(summa), 2) FROM contract_account WHERE cid=975101 AND yy=YEAR(NOW()) AND mm=MONTH(NOW())" ) );
		assertEquals( value( con, "SELECT ROUND(SUM(summa), 2) FROM contract_account WHERE cid=975101 AND yy=YEAR(NOW()) AND mm=MONTH(NOW())" ),
			value( con, "SELECT summa3 FROM contract_balance WHERE cid=975101 AND yy=YEAR(NOW()) AND mm=MONTH(NOW())" ) );
	}

	/** NAS в режиме 2 (пересчет по таймеру): идущая сессия начисляется без Interim-Update. */
	@Test
	public void checkerModeChargesRunningSession()
		throws Exception
	{
		assertEquals( "Access-Accept", send( "auth", TIMER_NAS, "User-Name=975111,User-Password=pw,NAS-Port=40" ).get( 0 ) );
		send( "acct", TIMER_NAS, "User-Name=975111,NAS-Port=40,Acct-Status-Type=Start,Acct-Session-Id=s40" );
		// TIMER_NAS has update.time=1 and run.sleep=1. The cost must rise above 0 within 10 s
		// without any Interim-Update.
		assertTrue( waitFor( 10, () -> Double.parseDouble( value( con, "SELECT session_cost FROM log_session_1_" + month + " WHERE nas_id=975104 AND session_id='s40'" ) ) > 0 ) );
		send( "acct", TIMER_NAS, "User-Name=975111,NAS-Port=40,Acct-Status-Type=Stop,Acct-Session-Id=s40,Acct-Session-Time=3" );
	}

	/** Баланс кончился на Interim: NAS получает Disconnect-Request, по Stop ставится DisconnectByBalanceOverEvent. */
	@Test
	public void balanceRunOutDisconnectsAndQueuesEvent()
		throws Exception
	{
		// Bound before the Start, so the Disconnect-Request sent to COA_PORT is not lost.
		try( DatagramSocket nasCoa = new DatagramSocket( COA_PORT, InetAddress.getByName( "127.0.0.1" ) ) )
		{
			assertEquals( "Access-Accept", send( "auth", NAS, "User-Name=975106,User-Password=pw,NAS-Port=30" ).get( 0 ) );
			send( "acct", NAS, "User-Name=975106,NAS-Port=30,Acct-Status-Type=Start,Acct-Session-Id=s30" );
			// 975106 belongs to contract 975102, which has a balance of 1. 2 MB at 1 per MB costs
			// 2 and runs the balance out.
			send( "acct", NAS, "User-Name=975106,NAS-Port=30,Acct-Status-Type=Interim-Update,Acct-Session-Id=s30,Acct-Output-Octets=2097152" );

			nasCoa.setSoTimeout( 10000 );
			DatagramPacket packet = new DatagramPacket( new byte[4096], 4096 );
			nasCoa.receive( packet );
			RadiusPacket disconnect = RadiusPacket.decode( packet.getData(), 0, packet.getLength() );
			assertEquals( RadiusPacket.DISCONNECT_REQUEST, disconnect.getCode() );
			// Attribute 44 is Acct-Session-Id, so the request must name session s30.
			assertEquals( "s30", disconnect.getStringAttribute( -1, 44, null ) );
		}
		send( "acct", NAS, "User-Name=975106,NAS-Port=30,Acct-Status-Type=Stop,Acct-Session-Id=s30,Acct-Session-Time=3,Acct-Output-Octets=2097152" );
		// Polls the process output up to 20 × 250 ms = 5 s for the event line of contract 975102.
		for( int i = 0; i < 20 && !output().contains( "DisconnectByBalanceOverEvent cid: 975102" ); i++ )
		{
			Thread.sleep( 250 );
		}
		assertTrue( output().contains( "DisconnectByBalanceOverEvent cid: 975102" ) );
	}

	/** Предоплаченная карта: номер и PIN при первом входе зачисляют карту на баланс месяца и создают логин, дальше вход по логину. */
	@Test
	public void prepaidCardMakesLoginAtFirstUse()
		throws Exception
	{
		assertEquals( "Access-Accept", send( "auth", NAS, "User-Name=975199,User-Password=9999,NAS-Port=40" ).get( 0 ) );
		// The card moves to status 2 and stays bound to 975101; its 50 lands in summa2 of the
		// current month.
		assertEquals( "2 975101", value( con, "SELECT CONCAT(status, ' ', cid) FROM card_data_1 WHERE card_code=975199" ) );
		assertEquals( "50.00", value( con, "SELECT summa2 FROM contract_balance WHERE cid=975101 AND yy=YEAR(NOW()) AND mm=MONTH(NOW())" ) );
		assertEquals( "975101 9999", value( con, "SELECT CONCAT(cid, ' ', pswd) FROM user_login_1 WHERE login=975199" ) );
		// A second access on another port goes through the created login, and no duplicate login
		// appears.
		assertEquals( "Access-Accept", send( "auth", NAS, "User-Name=975199,User-Password=9999,NAS-Port=41" ).get( 0 ) );
		assertEquals( "1", value( con, "SELECT COUNT(*) FROM user_login_1 WHERE login=975199" ) );
	}

	/**
	 * NetFlow v5 на порт netflow, v9 на старый порт netflow.port (шаблон и данные от softflowd), sFlow (pmacctd) на порт sflow:
	 * октеты - сессии по ее адресу, услуга - по правилам netflow.service.link; в детализации при Interim и Stop.
	 */
	@Test
	public void flowsAreCountedToSessionByServiceLinks()
		throws Exception
	{
		// Each session has its own port and framed address, so the three exporters' octets land in
		// separate sessions.
		String[][] sessions = { { "60", "10.97.14.5" }, { "61", "10.97.14.6" }, { "62", "10.97.14.7" } };
		for( String[] s : sessions )
		{
			startFlowSession( s[0], s[1] );
		}
		// v5 goes to the typed netflow port, v9 to netflow.port and sFlow to the sflow port.
		softflowd( pcap( "10.97.14.5" ), NETFLOW_PORT, "5" );
		softflowd( pcap( "10.97.14.6" ), LEGACY_PORT, "9" );
		pmacctd( pcap( "10.97.14.7" ), SFLOW_PORT );
		for( String[] s : sessions )
		{
			// 975103: к 192.0.2.10:80 (1000) и от него (500); 975104: к 198.51.100.7:443 (100)
			assertEquals( s[1], "1500 100", charged( s[0], "1500 100" ) );
			// Stop comes after the octets arrived; the detail must keep the same totals with
			// status 1.
			send( "acct", FLOW_NAS, "User-Name=975110,NAS-Port=" + s[0] + ",Acct-Status-Type=Stop,Acct-Session-Id=f" + s[0] + ",Acct-Session-Time=5" );
			assertEquals( "1 1500 100", value( con, "SELECT CONCAT(s.status, ' ', SUM(IF(d.sid=975103, d.amount, 0)), ' ', SUM(IF(d.sid=975104, d.amount, 0))) FROM log_session_1_" + month
				+ " s JOIN session_detail_1_" + month + " d ON d.session_id=s.id WHERE s.nas_id=975103 AND s.session_id=?", "f" + s[0] ) );
		}
	}

	/** Датаграммы не с адреса агента NAS (collector.agent.address) не учитываются; все принятые пересылаются на netflow.forward. */
	@Test
	public void foreignExporterIsIgnoredAndDatagramsForwarded()
		throws Exception
	{
		try( DatagramSocket forward = new DatagramSocket( FORWARD_PORT, InetAddress.getByName( "127.0.0.1" ) );
			DatagramSocket foreign = new DatagramSocket( new InetSocketAddress( "127.0.0.2", 0 ) ) )
		{
			// A 10 s receive limit makes a missing forward fail instead of hanging.
			forward.setSoTimeout( 10000 );
			startFlowSession( "63", "10.97.14.8" );
			softflowd( pcap( "10.97.14.8" ), NETFLOW_PORT, "5" );
			DatagramPacket packet = new DatagramPacket( new byte[65535], 65535 );
			forward.receive( packet );
			byte[] datagram = Arrays.copyOf( packet.getData(), packet.getLength() );
			// The first two bytes of a NetFlow datagram hold its version, here 5.
			assertEquals( 5, ByteBuffer.wrap( datagram ).getShort() );
			assertEquals( "1500 100", charged( "63", "1500 100" ) );

			foreign.send( new DatagramPacket( datagram, datagram.length, InetAddress.getByName( "127.0.0.1" ), NETFLOW_PORT ) );
			// пересылка - после обработки пачки
			forward.receive( packet );
			assertArrayEquals( datagram, Arrays.copyOf( packet.getData(), packet.getLength() ) );
			// A null expected value sends one Interim and returns what is stored. The totals stay
			// 1500 100 because the foreign datagram was not counted.
			assertEquals( "1500 100", charged( "63", null ) );
			assertTrue( output().contains( "Ignoring NetFlow packet from host 127.0.0.2" ) );
		}
	}

	private static void startFlowSession( String port, String ip )
		throws Exception
	{
		assertEquals( "Access-Accept", send( "auth", FLOW_NAS, "User-Name=975110,User-Password=pw,NAS-Port=" + port ).get( 0 ) );
		// Framed-IP-Address ties the flows of that address to this session.
		send( "acct", FLOW_NAS, "User-Name=975110,NAS-Port=" + port + ",Acct-Status-Type=Start,Acct-Session-Id=f" + port + ",Framed-IP-Address=" + ip );
	}

	/**
	 * Interim-Update сессии на порту port (повторяется, пока детализация не станет expected, не дольше 10 с);
	 * детализация: октеты услуг 975103 и 975104.
	 */
	private static String charged( String port, String expected )
		throws Exception
	{
		String result = null;
		// 40 rounds of 250 ms give about 10 s; with a null expected value the loop breaks after
		// the first round.
		for( int i = 0; i < 40; i++ )
		{
			send( "acct", FLOW_NAS, "User-Name=975110,NAS-Port=" + port + ",Acct-Status-Type=Interim-Update,Acct-Session-Id=f" + port );
			result = value( con, "SELECT CONCAT(SUM(IF(d.sid=975103, d.amount, 0)), ' ', SUM(IF(d.sid=975104, d.amount, 0))) FROM log_session_1_" + month
				+ " s JOIN session_detail_1_" + month + " d ON d.session_id=s.id WHERE s.nas_id=975103 AND s.session_id=?", "f" + port );
			if( expected == null || expected.equals( result ) )
			{
				break;
			}
			Thread.sleep( 250 );
		}
		// Returns the last value read, so on timeout the caller's assertion shows what was stored.
		return result;
	}

	/**
	 * pcap (Ethernet, UDP): 1000 октетов IP от ip к 192.0.2.10:80, 500 обратно, 100 к 198.51.100.7:443,
	 * затем пакеты-метки не сессии (pmacctd шлет выборки, только когда приходят следующие пакеты).
	 */
	private static File pcap( String ip )
		throws Exception
	{
		String[] packets = { ip + ":40000:192.0.2.10:80:1000", "192.0.2.10:80:" + ip + ":40000:500", ip + ":40001:198.51.100.7:443:100",
			"10.0.0.1:1:10.0.0.2:1:28", "10.0.0.1:1:10.0.0.2:1:28", "10.0.0.1:1:10.0.0.2:1:28", "10.0.0.1:1:10.0.0.2:1:28" };
		// Little-endian libpcap global header: magic, version 2.4, zero zone and accuracy,
		// snapshot length 65535, link type 1.
		ByteBuffer pcap = ByteBuffer.allocate( 4096 ).order( ByteOrder.LITTLE_ENDIAN );
		pcap.putInt( 0xa1b2c3d4 ).putShort( (short)2 ).putShort( (short)4 ).putLong( 0 ).putInt( 65535 ).putInt( 1 );
		// Each packet is stamped one second after the previous one, starting at START.
		int time = (int)(START / 1000);
		for( String packet : packets )
		{
			String[] p = packet.split( ":" );
			// p[4] is the IP total length. The captured frame is 14 bytes longer for the link
			// header.
			int length = Integer.parseInt( p[4] );
			// Record headers are little-endian, and the packet bytes after them switch to
			// big-endian network order.
			pcap.order( ByteOrder.LITTLE_ENDIAN ).putInt( time++ ).putInt( 0 ).putInt( 14 + length ).putInt( 14 + length ).order( ByteOrder.BIG_ENDIAN );
			pcap.put( new byte[] { 2, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0, 2, 8, 0, 0x45, 0 } ).putShort( (short)length ).putInt( 0 ).put( (byte)64 ).put( (byte)17 ).putShort( (short)0 );
			pcap.put( InetAddress.getByName( p[0] ).getAddress() ).put( InetAddress.getByName( p[2] ).getAddress() );
			// UDP length is the IP length minus the 20-byte IP header, and the zero payload is
			// length - 28. So 1000 gives 972 bytes, and the 28-byte marker packets have none.
			pcap.putShort( (short)Integer.parseInt( p[1] ) ).putShort( (short)Integer.parseInt( p[3] ) ).putShort( (short)(length - 20) ).putShort( (short)0 ).put( new byte[length - 28] );
		}
		File file = new File( Files.createTempDirectory( "fl14pcap" ).toFile(), "flows.pcap" );
		// Writes only the bytes filled so far, not the whole 4096-byte buffer.
		Files.write( file.toPath(), Arrays.copyOf( pcap.array(), pcap.position() ) );
		return file;
	}

	/** softflowd экспортирует потоки файла NetFlow версии version; выходит после конца файла, когда его опросят. */
	private static void softflowd( File pcap, int port, String version )
		throws Exception
	{
		String dir = pcap.getParent();
		// The control socket set here is the one softflowctl queries below.
		Process softflowd = new ProcessBuilder( "softflowd", "-r", pcap.getPath(), "-n", "127.0.0.1:" + port, "-v", version, "-d", "-c", dir + "/ctl", "-p", dir + "/pid" )
			.redirectErrorStream( true ).redirectOutput( Redirect.DISCARD ).start();
		// Up to 100 waits of 100 ms each; between waits softflowctl asks for statistics through
		// the control socket.
		for( int i = 0; i < 100 && !softflowd.waitFor( 100, TimeUnit.MILLISECONDS ); i++ )
		{
			new ProcessBuilder( "softflowctl", "-c", dir + "/ctl", "statistics" ).redirectErrorStream( true ).redirectOutput( Redirect.DISCARD ).start().waitFor();
		}
		// Ends softflowd if it has not exited during the loop.
		softflowd.destroy();
	}

	/** pmacctd (sfprobe) шлет выборки sFlow из файла; ждет 2 с перед чтением и после файла не выходит - его останавливает SIGINT. */
	private static void pmacctd( File pcap, int port )
		throws Exception
	{
		File config = new File( pcap.getParent(), "sfprobe.conf" );
		Files.write( config.toPath(), ("daemonize: false\npcap_savefile: " + pcap + "\npcap_savefile_wait: true\nplugins: sfprobe\nsfprobe_receiver: 127.0.0.1:" + port + "\n")
			.getBytes( StandardCharsets.UTF_8 ) );
		// timeout sends SIGINT after 5 s, which leaves pmacctd time after its 2 s start delay to
		// send the samples.
		new ProcessBuilder( "timeout", "-s", "INT", "5", "pmacctd", "-f", config.getPath() ).redirectErrorStream( true ).redirectOutput( Redirect.DISCARD ).start().waitFor();
	}

	private static List<String> send( String type, String nas, String attributes )
		throws Exception
	{
		return radclient( "auth".equals( type ) ? AUTH_PORT : ACCT_PORT, SECRET, 5, type, nas, attributes );
	}

	/**
	 * radclient на 127.0.0.1:port: первая строка - тип ответа ("no answer", если его нет за timeout с), дальше его атрибуты ("Имя = значение").
	 */
	static List<String> radclient( int port, String secret, int timeout, String type, String nas, String attributes )
		throws Exception
	{
		// Errors are merged into the output, so they are read with the reply.
		Process radclient = new ProcessBuilder( "radclient", "-x", "-r", "1", "-t", "" + timeout, "127.0.0.1:" + port, type, secret ).redirectErrorStream( true ).start();
		// The attributes go on stdin as one line, with NAS-Identifier appended to choose the NAS
		// entry. Closing stdin ends the input.
		radclient.getOutputStream().write( (attributes + ",NAS-Identifier=" + nas + "\n").getBytes( StandardCharsets.UTF_8 ) );
		radclient.getOutputStream().close();
		List<String> result = new ArrayList<String>();
		boolean received = false;
		for( String line : new String( radclient.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).split( "\n" ) )
		{
			// Lines before the first 'Received ' belong to the sent packet and are skipped.
			received |= line.startsWith( "Received " );
			if( received && (line.startsWith( "Received " ) || line.startsWith( "\t" )) )
			{
				// 'Received Access-Accept Id ...' yields Access-Accept, and tab-indented attribute
				// lines are trimmed to forms like Filter-Id = "r2-tariff".
				result.add( line.startsWith( "\t" ) ? line.trim() : line.split( " " )[1] );
			}
		}
		radclient.waitFor();
		// Keeps the reply type first, or puts 'no answer' when nothing was received, so get(0)
		// always exists.
		result.add( 0, result.isEmpty() ? "no answer" : result.remove( 0 ) );
		return result;
	}

	private static String output()
		throws Exception
	{
		// Read fresh on every call, because the process keeps appending to the file.
		return new String( Files.readAllBytes( output.toPath() ), StandardCharsets.UTF_8 );
	}

	private static void cleanup()
		throws Exception
	{
		delete( con, "id IN (975101, 975102, 975103, 975104)", "service" );
		delete( con, "id IN (" + IDS + ")", "contract" );
		delete( con, "cid IN (" + IDS + ")", "contract_balance", "contract_service", "contract_account", "contract_payment", "contract_tariff",
			"session_detail_1_" + month, "session_account_1_" + month );
		delete( con, "id=975101", "tariff_plan", "tariff_tree", "module_tariff_tree" );
		delete( con, "tpid=975101", "tariff_tree_link" );
		delete( con, "mtree_id=975101", "mtree_node" );
		// Also removes the login that the prepaid card test creates with login 975199.
		delete( con, "id IN (" + LIDS + ") OR login=975199", "user_login_1" );
		delete( con, "id=975107", "radius_pair_1", "radius_pair_ip_1" );
		delete( con, "card_code=975199", "card_data_1" );
		delete( con, "id IN (975101, 975102, 975103, 975104)", "nas_1", "nas_config_1" );
		delete( con, "ip BETWEEN INET_ATON('10.97.5.0') AND INET_ATON('10.97.5.255')", "dialup_reject_to_accept_1" );
		delete( con, "nas_id IN (975101, 975102, 975103, 975104)", "log_session_1_" + month );
		delete( con, "lid IN (" + LIDS + ")", "login_account_1_" + month );
	}
}
