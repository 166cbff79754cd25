package seltevo.billing.server.dialup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.system.ContractCloseEvent;
import seltevo.billing.server.script.bean.event.system.ContractWrapEvent;
import seltevo.billing.server.script.bean.event.system.ObjectMoveEvent;

/**
 * Логины договора в модуле Dial-Up при удалении договора в архив, закрытии и переносе договора и
 * переносе объекта.
 */
public class ContractLoginsTest
	extends ServerTestBase
{
	private static final int CID = 880201;
	private static final int CID_TO = 880202;
	private static final String FOLDER = "cm8test";

	private static final List<BillingBusEvent> busEvents = new CopyOnWriteArrayList<BillingBusEvent>();
	private static final BillingEventBusListener listener = events -> busEvents.addAll( events );

	private Connection con;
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
		execute( "INSERT INTO contract (id, title, date1) VALUES (?, 'cm8-contract-1', '2024-01-01'), (?, 'cm8-contract-2', '2024-01-01')", CID, CID_TO );
		execute( "INSERT INTO contract_module (cid, mid) VALUES (?, 1), (?, 1)", CID, CID_TO );
	}

	@After
	public void tearDown()
		throws Exception
	{
		cleanUp();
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
		int lid = addLogin( CID, "2024-01-01", null, 0 );
		execute( "INSERT INTO user_alias_1 VALUES (?, 'cm8alias')", lid );
		execute( "INSERT INTO radius_pair_ip_1 (id, ip, realm, date1) VALUES (?, INET_ATON('10.88.1.1'), '', '2024-01-01')", lid );
		execute( "INSERT INTO user_login_limit_1 (lid, sid, type_con, param1, param2, date1, comment, num) VALUES (?, '1', 1, '100', '', '2024-01-01', 'лимит', 1)", lid );
		int llid = intValue( "SELECT id FROM user_login_limit_1 WHERE lid=" + lid );
		execute( "INSERT INTO user_login_condition_1 VALUES (?, 1, 2, 3, 4)", llid );

		ContractRemover remover = new ContractRemover( Server.getSetupData(), con, FOLDER );
		assertNull( remover.removeContract( CID, true ) );
		for( String table : new String[] { "user_login_1 WHERE id", "user_alias_1 WHERE login_id", "radius_pair_ip_1 WHERE id", "user_login_limit_1 WHERE lid" } )
		{
			assertEquals( table, 0, intValue( "SELECT COUNT(*) FROM " + table + "=" + lid ) );
		}
		assertEquals( 0, intValue( "SELECT COUNT(*) FROM user_login_condition_1 WHERE llid=" + llid ) );
		waitDeleteEvent( lid );

		List<File> files = remover.getContractsFromArchive( CID + "$" );
		assertEquals( 1, files.size() );
		String xml = remover.getArchiveContent( files.get( 0 ).getName() );
		assertTrue( xml, xml.contains( "<user_login_limit_1 " ) && xml.contains( "<user_login_condition_1 " ) && xml.contains( "cm8alias" ) );

		assertNull( remover.restoreContract( files.get( 0 ).getName() ) );
		assertEquals( CID, intValue( "SELECT cid FROM user_login_1 WHERE id=" + lid ) );
		assertEquals( "100", stringValue( "SELECT param1 FROM user_login_limit_1 WHERE id=" + llid ) );
		assertEquals( "4", stringValue( "SELECT mm FROM user_login_condition_1 WHERE llid=" + llid ) );
		assertEquals( "cm8alias", stringValue( "SELECT login_alias FROM user_alias_1 WHERE login_id=" + lid ) );
		assertEquals( "10.88.1.1", stringValue( "SELECT INET_NTOA(ip) FROM radius_pair_ip_1 WHERE id=" + lid ) );
	}

	@Test
	public void closeContract()
		throws Exception
	{
		int open = addLogin( CID, "2024-01-01", null, 0 );
		int closed = addLogin( CID, "2024-01-01", "2024-02-29", 0 );
		execute( "INSERT INTO radius_pair_ip_1 (id, ip, realm, date1) VALUES (?, INET_ATON('10.88.1.2'), '', '2024-01-01')", open );

		EventProcessor.getProcessor().processEvent( con, new ContractCloseEvent( 1, CID, date( "30.06.2024" ), false ) );
		assertEquals( "2024-06-30", stringValue( "SELECT date2 FROM user_login_1 WHERE id=" + open ) );
		assertEquals( "2024-02-29", stringValue( "SELECT date2 FROM user_login_1 WHERE id=" + closed ) );
		assertEquals( "2024-06-30", stringValue( "SELECT date2 FROM radius_pair_ip_1 WHERE id=" + open ) );
	}

	@Test
	public void wrapContractAndMoveObject()
		throws Exception
	{
		int lid = addLogin( CID, "2024-01-01", null, 0 );
		int ended = addLogin( CID, "2024-01-01", "2024-05-31", 0 );
		ContractWrapEvent wrap = new ContractWrapEvent( 1, CID, CID_TO, date( "31.05.2024" ), date( "01.06.2024" ), false );
		EventProcessor.getProcessor().processEvent( con, wrap );
		int newLid = wrap.getNewEntityId( 1, lid );
		assertEquals( CID_TO, intValue( "SELECT cid FROM user_login_1 WHERE date1='2024-06-01' AND id=" + newLid ) );
		assertEquals( "2024-05-31", stringValue( "SELECT date2 FROM user_login_1 WHERE id=" + lid ) );
		assertEquals( 0, wrap.getNewEntityId( 1, ended ) );

		int bound = addLogin( CID, "2024-01-01", null, 77 );
		EventProcessor.getProcessor().processEvent( con, new ObjectMoveEvent( 1, CID, 77, CID_TO ) );
		assertEquals( CID_TO, intValue( "SELECT cid FROM user_login_1 WHERE id=" + bound ) );
		assertEquals( CID, intValue( "SELECT cid FROM user_login_1 WHERE id=" + ended ) );
	}

	private int addLogin( int cid, String date1, String date2, int objectId )
		throws Exception
	{
		execute( "INSERT INTO user_login_1 (cid, login, pswd, date1, date2, object_id) SELECT ?, IF(MAX(login) IS NULL, 0, MAX(login) + 1), 'p', ?, ?, ? FROM user_login_1 WHERE login<10000",
			cid, date1, date2, objectId );
		return intValue( "SELECT MAX(id) FROM user_login_1 WHERE cid=" + cid );
	}

	private static java.util.Date date( String value )
	{
		return TimeUtils.parseDate( value, "dd.MM.yyyy" );
	}

	private static void waitDeleteEvent( int lid )
		throws Exception
	{
		for( int i = 0; i < 100; i++ )
		{
			for( BillingBusEvent event : busEvents )
			{
				if( event instanceof LoginDeleteEvent && ((LoginDeleteEvent)event).getLoginId() == lid )
				{
					return;
				}
			}
			Thread.sleep( 100 );
		}
		throw new AssertionError( "Нет события удаления логина " + lid );
	}

	private void cleanUp()
		throws Exception
	{
		String lids = "SELECT id FROM user_login_1 WHERE cid IN (" + CID + ", " + CID_TO + ")";
		execute( "DELETE FROM user_login_condition_1 WHERE llid IN (SELECT id FROM user_login_limit_1 WHERE lid IN (" + lids + "))" );
		for( String table : new String[] { "user_login_limit_1 WHERE lid", "user_alias_1 WHERE login_id", "radius_pair_ip_1 WHERE id", "radius_pair_1 WHERE id", "radius_pair_set_1 WHERE id" } )
		{
			execute( "DELETE FROM " + table + " IN (" + lids + ")" );
		}
		execute( "DELETE FROM user_login_1 WHERE cid IN (?, ?)", CID, CID_TO );
		execute( "DELETE FROM scheduled_task_run WHERE description LIKE ?", "%" + CID + "," + CID_TO + "%" );
		for( String table : new String[] { "contract_comment", "contract_module" } )
		{
			execute( "DELETE FROM " + table + " WHERE cid IN (?, ?)", CID, CID_TO );
		}
		execute( "DELETE FROM contract WHERE id IN (?, ?)", CID, CID_TO );
		File[] files = new File( archive, FOLDER ).listFiles();
		for( int i = 0; files != null && i < files.length; i++ )
		{
			files[i].delete();
		}
	}

	private int intValue( String query )
		throws Exception
	{
		return Integer.parseInt( stringValue( query ) );
	}

	private String stringValue( String query )
		throws Exception
	{
		PreparedStatement ps = con.prepareStatement( query );
		ResultSet rs = ps.executeQuery();
		String result = rs.next() ? rs.getString( 1 ) : null;
		ps.close();
		return result;
	}

	private void execute( String query, Object... params )
		throws Exception
	{
		PreparedStatement ps = con.prepareStatement( query );
		for( int i = 0; i < params.length; i++ )
		{
			ps.setObject( i + 1, params[i] );
		}
		ps.executeUpdate();
		ps.close();
	}
}
