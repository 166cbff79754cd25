/*
 * Runs TrafficProcessor as a queued server task over binary hourly flow logs and checks the
 * per-hour session detail it produces. The test builds module 914 with its own NAS, login, session
 * and detail tables. It writes flow records into a temp directory that the NAS config names as
 * netflow.log.path, then waits for the report letter the task sends. Flows are matched to sessions
 * by address and time and to services by the netflow.service.link rules, then summed per session,
 * hour and service; rows the processor wrote earlier are replaced. cleanUp drops the tables and
 * deletes the module rows before and after the test.
 */
package seltevo.billing.server.dialup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.execute;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.GregorianCalendar;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.TestUtils;
import seltevo.billing.server.task.MailCatcher;
import seltevo.billing.server.task.bean.RunTaskDataManager;

/**
 * Обработка часовых журналов потоков (TrafficProcessor) через очередь задач сервера: модуль Dial-Up
 * mid 914 со своими таблицами, журналы за 10-11.03.2024 в каталоге netflow.log.path NAS.
 */
public class TrafficProcessorTest
	extends ServerTestBase
{
	private static final int MID = 914;

	private Setup setup = Server.getSetupData();
	private Connection con;
	private File dir;

	@Before
	public void setUp()
		throws Exception
	{
		con = setup.getDBConnectionFromPool();
		cleanUp();
		// Created after cleanUp and written into the NAS config, so each run reads only its own
		// log files.
		dir = Files.createTempDirectory( "fl14flows" ).toFile();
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
		execute( con, "DROP TABLE IF EXISTS nas_914, nas_config_914, user_login_914, log_session_914_202403, session_detail_914_202403" );
		// The subquery finds the config through the module row, so this must run before the module
		// is deleted.
		execute( con, "DELETE FROM module_config WHERE id=(SELECT config_id FROM module WHERE id=" + MID + ")" );
		execute( con, "DELETE FROM module WHERE id=" + MID );
		execute( con, "DELETE FROM scheduled_task_run WHERE description LIKE '%Код модуля: " + MID + ".%'" );
	}

	/** Трафик сессий по услугам и часам в session_detail (повторная обработка заменяет свое, чужое не трогает), отчет - письмом. */
	@Test
	public void hourlyLogsGoToSessionDetail()
		throws Exception
	{
		execute( con, "INSERT INTO module_config (config) VALUES ('netflow.service.link.1=91401 OUT 192.0.2.10 80\nnetflow.service.link.2=91401 IN 192.0.2.10\n"
			+ "netflow.service.link.3=91402 OUT 0.0.0.0-255.255.255.255\nnetflow.service.link.4=91402 IN 0.0.0.0-255.255.255.255\ndelay.stop=60')" );
		// LAST_INSERT_ID() is the module_config row just inserted, so this must follow it on the
		// same connection.
		execute( con, "INSERT INTO module (id, config_id, name, title) VALUES (?, LAST_INSERT_ID(), 'dialup', 'fl14')", MID );
		execute( con, "CREATE TABLE nas_914 LIKE nas_1" );
		execute( con, "CREATE TABLE nas_config_914 LIKE nas_config_1" );
		execute( con, "CREATE TABLE user_login_914 (id INT NOT NULL, cid INT NOT NULL)" );
		execute( con, "CREATE TABLE log_session_914_202403 (id INT NOT NULL, lid INT NOT NULL, nas_id INT NOT NULL, nas_port CHAR(16) NOT NULL,"
			+ " session_start DATETIME NOT NULL, session_stop DATETIME NOT NULL, ipaddr BIGINT NOT NULL, login_name VARCHAR(100) NOT NULL)" );
		execute( con, "CREATE TABLE session_detail_914_202403 (session_id INT NOT NULL, dtime DATETIME NOT NULL, sid INT NOT NULL, amount BIGINT NOT NULL, cid INT NOT NULL)" );
		// 91401 and 91402 come from the collector, and 91403 is their sum. That is why every 91401
		// or 91402 row below has a matching 91403 row.
		execute( con, "INSERT INTO nas_config_914 (id, config) VALUES (1, 'netflow.log.path=" + dir + "\nnas.port_traffic.*=91401:COLLECTOR;91402:COLLECTOR;91403:SUM(91401,91402)')" );
		execute( con, "INSERT INTO nas_914 (id, ipaddr, config_id) VALUES (1, INET_ATON('127.0.0.1'), 1)" );
		// Login 91401 belongs to contract 91400, which is the cid expected in every detail row.
		execute( con, "INSERT INTO user_login_914 VALUES (91401, 91400)" );
		// один адрес у двух сессий подряд; вторая переходит в 11-е число
		execute( con, "INSERT INTO log_session_914_202403 VALUES (1, 91401, 1, '7', '2024-03-10 22:30', '2024-03-10 23:10', INET_ATON('10.97.14.20'), '91401'),"
			+ " (2, 91401, 1, '7', '2024-03-10 23:20', '2024-03-11 00:20', INET_ATON('10.97.14.20'), '91401')" );
		// прошлая обработка (заменяется) и время сессии (остается)
		execute( con, "INSERT INTO session_detail_914_202403 VALUES (1, '2024-03-10 22:00', 91401, 999, 91400), (1, '2024-03-10 22:00', 91409, 600, 91400)" );

		log( "2024031022", flow( 10, 22, 40, 0, "10.97.14.20", 40000, "192.0.2.10", 80, 1000 ), flow( 10, 22, 45, 0, "192.0.2.10", 80, "10.97.14.20", 40000, 500 ) );
		// через 30 с после конца первой сессии - еще ее (delay.stop), в 23:15 - ничей
		log( "2024031023", flow( 10, 23, 5, 0, "10.97.14.20", 40001, "198.51.100.7", 443, 100 ), flow( 10, 23, 10, 30, "10.97.14.20", 40001, "198.51.100.7", 443, 50 ),
			flow( 10, 23, 15, 0, "10.97.14.20", 40001, "198.51.100.7", 443, 70 ) );
		// A second file for hour 23; its 300 octets at 23:30 fall in session 2.
		log( "2024031023.2", flow( 10, 23, 30, 0, "10.97.14.20", 40002, "192.0.2.10", 80, 300 ) );
		log( "2024031100", flow( 11, 0, 10, 0, "198.51.100.7", 443, "10.97.14.20", 40003, 400 ) );

		try( MailCatcher mail = new MailCatcher( setup ) )
		{
			// Months are zero-based, so the period runs from 10 to 11 March 2024. The task is only
			// queued here, so the test must wait for its letter before reading the table.
			new RunTaskDataManager( con ).addTask( new TrafficProcessor( "fl14@localhost", new GregorianCalendar( 2024, 2, 10 ), new GregorianCalendar( 2024, 2, 11 ), MID ) );
			List<MimeMessage> letters = mail.messages( 1, 30000 );
			assertEquals( 1, letters.size() );
			assertEquals( "DialUP traffic process result", letters.get( 0 ).getSubject() );
			assertTrue( letters.get( 0 ).getContent().toString(), letters.get( 0 ).getContent().toString().contains( "Период: 10.03.2024 - 11.03.2024" ) );
		}

		// In hour 23, session 1 gets 100 + 50 = 150 on 91402, while the 70 octets at 23:15 match
		// no session and are dropped. The old 999 on 91401 became 1500, and the 600 on 91409,
		// which the processor does not produce, stays.
		assertEquals( "1 10 22 91401 1500 91400, 1 10 22 91403 1500 91400, 1 10 22 91409 600 91400, 1 10 23 91402 150 91400, 1 10 23 91403 150 91400, "
			+ "2 10 23 91401 300 91400, 2 10 23 91403 300 91400, 2 11 00 91402 400 91400, 2 11 00 91403 400 91400",
			TestUtils.value( con, "SELECT GROUP_CONCAT(session_id, ' ', DATE_FORMAT(dtime, '%d %H'), ' ', sid, ' ', amount, ' ', cid ORDER BY session_id, dtime, sid SEPARATOR ', ')"
				+ " FROM session_detail_914_202403" ) );
	}

	/**
	 * One 36-byte big-endian record: 8-byte time in ms, source and destination IPv4, two 2-byte
	 * ports, 8-byte octets and an 8-byte packet count of 1. The short cast keeps the low 16 bits,
	 * so port 40000 keeps its bit pattern.
	 */
	private byte[] flow( int day, int hour, int minute, int second, String src, int srcPort, String dst, int dstPort, long octets )
		throws Exception
	{
		return ByteBuffer.allocate( 36 ).putLong( new GregorianCalendar( 2024, 2, day, hour, minute, second ).getTimeInMillis() )
			.put( InetAddress.getByName( src ).getAddress() ).put( InetAddress.getByName( dst ).getAddress() )
			.putShort( (short)srcPort ).putShort( (short)dstPort ).putLong( octets ).putLong( 1 ).array();
	}

	private void log( String name, byte[]... flows )
		throws Exception
	{
		// The file name is the hour, e.g. 2024031022. Records are written back to back with no
		// header.
		try( DataOutputStream out = new DataOutputStream( new FileOutputStream( new File( dir, name ) ) ) )
		{
			for( byte[] flow : flows )
			{
				out.write( flow );
			}
		}
	}
}
