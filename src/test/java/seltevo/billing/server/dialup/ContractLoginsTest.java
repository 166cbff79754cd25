/*
 * Tests how Dial-Up logins follow contract operations. Covered are removal to an archive folder
 * and restore through ContractRemover, creation from a pattern and closing through
 * ContractManager, and contract wrap and object move events through EventProcessor. Bus events go
 * into a static list through a listener registered once for the class. Each test starts from two
 * contracts with module 1 and adds logins through LoginCardTest.addLogin. cleanUp clears logins,
 * pattern-created contracts, the pattern and the archive folder's files before and after each
 * test.
 */
package seltevo.billing.server.dialup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.intValue;
import static seltevo.billing.server.TestUtils.value;
import static seltevo.billing.server.dialup.LoginCardTest.addLogin;

import java.io.File;
import java.sql.Connection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.BillingEventBusListener;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.call.bean.busevent.LoginDeleteEvent;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.system.ContractWrapEvent;
import seltevo.billing.server.script.bean.event.system.ObjectMoveEvent;

/**
 * Логины договора в модуле Dial-Up при удалении договора в архив, создании из шаблона, закрытии и
 * переносе договора и переносе объекта.
 */
public class ContractLoginsTest
	extends ServerTestBase
{
	private static final int CID = 880201;
	private static final int CID_TO = 880202;
	private static final String FOLDER = "cm8test";

	/**
	 * Shared by all tests of the class and never cleared.
	 */
	private static final List<BillingBusEvent> busEvents = new CopyOnWriteArrayList<BillingBusEvent>();
	private static final BillingEventBusListener listener = events -> busEvents.addAll( events );

	private Connection con;
	/**
	 * Relative to the working directory; archiveCreated is true only when this test made the
	 * directory, so tearDown removes it only in that case.
	 */
	private File archive = new File( "archive" );
	private boolean archiveCreated;

	@BeforeClass
	public static void addListener()
	{
		BillingEventBus.addBusEventListener( listener );
	}

	@AfterClass
	public static void removeListener()
	{
		BillingEventBus.removeBusEventListener( listener );
	}

	@Before
	public void setUp()
		throws Exception
	{
		con = Server.getSetupData().getDBConnectionFromPool();
		archiveCreated = archive.mkdir();
		cleanUp();
		execute( con, "INSERT INTO contract (id, title, date1) VALUES (?, 'cm8-contract-1', '2024-01-01'), (?, 'cm8-contract-2', '2024-01-01')", CID, CID_TO );
		execute( con, "INSERT INTO contract_module (cid, mid) VALUES (?, 1), (?, 1)", CID, CID_TO );
	}

	@After
	public void tearDown()
		throws Exception
	{
		cleanUp();
		// File.delete removes a directory only when it is empty, so the folder goes only because
		// cleanUp deleted its files first.
		new File( archive, FOLDER ).delete();
		if( archiveCreated )
		{
			archive.delete();
		}
		ServerUtils.closeConnection( con );
	}

	@Test
	public void removeToArchiveAndRestore()
		throws Exception
	{
		int lid = addLogin( con, CID, "2024-01-01", null, 0 );
		execute( con, "INSERT INTO user_alias_1 VALUES (?, 'cm8alias')", lid );
		// IP pair and limit rows are keyed by the login id, while the condition row below is keyed
		// by the limit's own id, so restoring has to recreate both levels.
		execute( con, "INSERT INTO radius_pair_ip_1 (id, ip, realm, date1) VALUES (?, INET_ATON('10.88.1.1'), '', '2024-01-01')", lid );
		execute( con, "INSERT INTO user_login_limit_1 (lid, sid, type_con, param1, param2, date1, comment, num) VALUES (?, '1', 1, '100', '', '2024-01-01', 'лимит', 1)", lid );
		int llid = intValue( con, "SELECT id FROM user_login_limit_1 WHERE lid=" + lid );
		// Values 1, 2, 3, 4 fill the condition columns in table order; the last one is read back
		// as mm after the restore.
		execute( con, "INSERT INTO user_login_condition_1 VALUES (?, 1, 2, 3, 4)", llid );

		ContractRemover remover = new ContractRemover( Server.getSetupData(), con, FOLDER );
		// Null is the expected no-error result, after which every login-linked table must be
		// empty.
		assertNull( remover.removeContract( CID, true ) );
		// Each string ends with its key column, so appending "=" + lid completes the WHERE clause.
		for( String table : new String[] { "user_login_1 WHERE id", "user_alias_1 WHERE login_id", "radius_pair_ip_1 WHERE id", "user_login_limit_1 WHERE lid" } )
		{
			assertEquals( table, 0, intValue( con, "SELECT COUNT(*) FROM " + table + "=" + lid ) );
		}
		assertEquals( 0, intValue( con, "SELECT COUNT(*) FROM user_login_condition_1 WHERE llid=" + llid ) );
		LoginCardTest.waitEvent( busEvents, LoginDeleteEvent.class, lid );

		List<File> files = remover.getContractsFromArchive( CID + "$" );
		assertEquals( 1, files.size() );
		String xml = remover.getArchiveContent( files.get( 0 ).getName() );
		// The archive XML must contain the second-level tables and the alias value, not only the
		// login row.
		assertTrue( xml, xml.contains( "<user_login_limit_1 " ) && xml.contains( "<user_login_condition_1 " ) && xml.contains( "cm8alias" ) );

		assertNull( remover.restoreContract( files.get( 0 ).getName() ) );
		assertEquals( CID, intValue( con, "SELECT cid FROM user_login_1 WHERE id=" + lid ) );
		assertEquals( "100", value( con, "SELECT param1 FROM user_login_limit_1 WHERE id=" + llid ) );
		assertEquals( "4", value( con, "SELECT mm FROM user_login_condition_1 WHERE llid=" + llid ) );
		assertEquals( "cm8alias", value( con, "SELECT login_alias FROM user_alias_1 WHERE login_id=" + lid ) );
		assertEquals( "10.88.1.1", value( con, "SELECT INET_NTOA(ip) FROM radius_pair_ip_1 WHERE id=" + lid ) );
	}

	/** Договор из шаблона с блоком addLogin получает логин (dialup.Module); закрытие договора закрывает открытые логины и их адреса. */
	@Test
	public void createFromPatternAndClose()
		throws Exception
	{
		// Pattern data is stored as UTF-8 bytes. Its dialup block for mid 1 asks for a login with
		// access 0 and session 2, checked as status and session right after creation.
		int pattern = execute( con, "INSERT INTO contract_pattern (title, data) VALUES ('cm8-pattern', ?)",
			"<data><modules><dialup mid=\"1\"><addLogin enable=\"1\" access=\"0\" session=\"2\"/></dialup></modules></data>".getBytes( "UTF-8" ) );
		execute( con, "INSERT INTO contract_pattern_modules (pid, mid) VALUES (?, 1)", pattern );
		ContractManager manager = new ContractManager( con );
		// GregorianCalendar months are zero-based, so this date is 1 January 2024.
		int cid = manager.createFromPattern( pattern, "cm8-pattern", new GregorianCalendar( 2024, 0, 1 ), "" ).getId();
		int lid = intValue( con, "SELECT id FROM user_login_1 WHERE cid=" + cid );
		assertEquals( "0 2", value( con, "SELECT CONCAT(status, ' ', session) FROM user_login_1 WHERE id=" + lid ) );

		// A login already ended on 2024-02-29 must keep its date2 when the contract closes, while
		// the open login and its IP pair get today's date.
		int closed = addLogin( con, cid, "2024-01-01", "2024-02-29", 0 );
		execute( con, "INSERT INTO radius_pair_ip_1 (id, ip, realm, date1) VALUES (?, INET_ATON('10.88.1.2'), '', '2024-01-01')", lid );
		manager.closeContract( Server.getSetupData(), cid );
		String today = value( con, "SELECT CURDATE()" );
		assertEquals( today, value( con, "SELECT date2 FROM user_login_1 WHERE id=" + lid ) );
		assertEquals( "2024-02-29", value( con, "SELECT date2 FROM user_login_1 WHERE id=" + closed ) );
		assertEquals( today, value( con, "SELECT date2 FROM radius_pair_ip_1 WHERE id=" + lid ) );
	}

	@Test
	public void wrapContractAndMoveObject()
		throws Exception
	{
		int lid = addLogin( con, CID, "2024-01-01", null, 0 );
		int ended = addLogin( con, CID, "2024-01-01", "2024-05-31", 0 );
		// Wrap from CID to CID_TO, ending 31.05.2024 and starting 01.06.2024. The open login is
		// closed on 31.05 and copied to CID_TO from 01.06. The login already ending on 31.05 gets
		// no new id, reported as 0.
		ContractWrapEvent wrap = new ContractWrapEvent( 1, CID, CID_TO, date( "31.05.2024" ), date( "01.06.2024" ), false );
		EventProcessor.getProcessor().processEvent( con, wrap );
		int newLid = wrap.getNewEntityId( 1, lid );
		assertEquals( CID_TO, intValue( con, "SELECT cid FROM user_login_1 WHERE date1='2024-06-01' AND id=" + newLid ) );
		assertEquals( "2024-05-31", value( con, "SELECT date2 FROM user_login_1 WHERE id=" + lid ) );
		assertEquals( 0, wrap.getNewEntityId( 1, ended ) );

		// The last addLogin argument, 77, matches the object id moved by the event, so only this
		// login changes contract.
		int bound = addLogin( con, CID, "2024-01-01", null, 77 );
		EventProcessor.getProcessor().processEvent( con, new ObjectMoveEvent( 1, CID, 77, CID_TO ) );
		assertEquals( CID_TO, intValue( con, "SELECT cid FROM user_login_1 WHERE id=" + bound ) );
		assertEquals( CID, intValue( con, "SELECT cid FROM user_login_1 WHERE id=" + ended ) );
	}

	private static java.util.Date date( String value )
	{
		return TimeUtils.parseDate( value, "dd.MM.yyyy" );
	}

	private void cleanUp()
		throws Exception
	{
		LoginCardTest.cleanUp( con, CID + "," + CID_TO );
		// Contracts created from the pattern carry its title; GROUP_CONCAT gives null when there
		// are none, and then nothing is cleaned.
		String created = value( con, "SELECT GROUP_CONCAT(id) FROM contract WHERE title='cm8-pattern'" );
		if( created != null )
		{
			LoginCardTest.cleanUp( con, created );
		}
		execute( con, "DELETE FROM contract_pattern_modules WHERE pid IN (SELECT id FROM contract_pattern WHERE title='cm8-pattern')" );
		execute( con, "DELETE FROM contract_pattern WHERE title='cm8-pattern'" );
		File[] files = new File( archive, FOLDER ).listFiles();
		// listFiles returns null when the folder does not exist, which the loop condition handles.
		for( int i = 0; files != null && i < files.length; i++ )
		{
			files[i].delete();
		}
	}
}
