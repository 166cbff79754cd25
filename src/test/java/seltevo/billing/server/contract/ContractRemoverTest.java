/*
 * Runs ContractRemover end to end against the database. setUp builds one contract with a payment,
 * a parameter, a module link, a Dial-Up login with an alias, and an object with a text value. Each
 * test then launches the remover's main in a separate JVM and inspects the tables, the event bus
 * and the archive. Archive files are listed and restored in-process through the ContractRemover
 * API. cleanUp runs before and after each test, so rows and archive files left by an earlier
 * failed run cannot change the counts.
 */
package seltevo.billing.server.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static seltevo.billing.server.TestUtils.delete;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.intValue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.TestUtils;
import seltevo.billing.server.call.bean.busevent.LoginDeleteEvent;

/**
 * ContractRemover.main (договор 2241) с модулями таблицы module: договор с логином Dial-Up уходит
 * в архив вместе с данными логина и событием LoginDeleteEvent в шине и восстанавливается из
 * архива; логин с открытой сессией удалить договор не дает.
 */
public class ContractRemoverTest
{
	private static final int CID = 2241;
	/**
	 * The login id is also its login name in user_login_1 and the login_name of the session row,
	 * so the refusal message names this number.
	 */
	private static final int LID = 224101;

	private Setup setup;
	private Connection con;
	private String sessions;
	private int objectId;

	@Before
	public void setUp()
		throws Exception
	{
		setup = TestUtils.setup();
		con = setup.getDBConnection();
		// Session table for the current month; its name is kept because the open-session test
		// inserts into it and cleanUp clears it by lid.
		sessions = TestUtils.sessionTable( con, setup, new GregorianCalendar() );
		cleanUp();
		execute( con, "INSERT INTO contract (id, title, date1) VALUES (?, 'removertest', '2024-01-01')", CID );
		execute( con, "INSERT INTO contract_payment (cid, dt, summa) VALUES (?, '2024-01-10', 150.50)", CID );
		execute( con, "INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (?, 1, 'текст')", CID );
		execute( con, "INSERT INTO contract_module (cid, mid) VALUES (?, 1)", CID );
		execute( con, "INSERT INTO user_login_1 (id, cid, login, pswd, date1) VALUES (?, ?, ?, 'pw', '2024-01-01')", LID, CID, LID );
		execute( con, "INSERT INTO user_alias_1 (login_id, login_alias) VALUES (?, 'removertest')", LID );
		// The value returned by execute is used as the new object's id, which ties the text value
		// inserted next to this object row.
		objectId = execute( con, "INSERT INTO object (cid, type_id, date1) VALUES (?, 1, '2024-01-01')", CID );
		execute( con, "INSERT INTO object_param_value_text (object_id, param_id, value) VALUES (?, 1, 'объект')", objectId );
	}

	@After
	public void tearDown()
		throws Exception
	{
		cleanUp();
		con.close();
	}

	@Test
	public void removeToArchiveAndRestore()
		throws Exception
	{
		// Highest bus event id before the run, or 0 on an empty table through IFNULL; it is handed
		// to busEvents, against which exactly one event, the deletion of LID, is expected.
		int lastEvent = intValue( con, "SELECT IFNULL(MAX(id), 0) FROM billing_event_bus" );
		// Empty output from the child process is the success case; any text it prints fails here.
		assertEquals( "", runMain() );
		assertEquals( 0, count( "contract WHERE id=?", CID ) );
		assertEquals( 0, count( "contract_payment WHERE cid=?", CID ) );
		assertEquals( 0, count( "contract_parameter_type_1 WHERE cid=?", CID ) );
		assertEquals( 0, count( "object_param_value_text WHERE object_id=?", objectId ) );
		assertEquals( 0, count( "user_login_1 WHERE cid=?", CID ) );
		assertEquals( 0, count( "user_alias_1 WHERE login_id=?", LID ) );
		List<Object> events = TestUtils.busEvents( con, lastEvent );
		assertEquals( 1, events.size() );
		assertEquals( LID, ( (LoginDeleteEvent)events.get( 0 ) ).getLoginId() );

		ContractRemover remover = new ContractRemover( setup, con, "/" );
		// Only one archive file may match, which holds because cleanUp deletes earlier archives of
		// this contract.
		List<File> files = remover.getContractsFromArchive( CID + "$" );
		assertEquals( 1, files.size() );
		// Null is the no-error outcome. The checks below compare restored values, not just row
		// counts, and also cover the contract_module row that the removal checks never counted.
		assertNull( remover.restoreContract( files.get( 0 ).getName() ) );
		assertEquals( 1, count( "contract WHERE id=? AND title='removertest'", CID ) );
		assertEquals( 1, count( "contract_payment WHERE cid=? AND summa=150.50", CID ) );
		assertEquals( 1, count( "contract_parameter_type_1 WHERE cid=? AND val='текст'", CID ) );
		assertEquals( 1, count( "object_param_value_text WHERE value='объект' AND object_id=?", objectId ) );
		assertEquals( 1, count( "contract_module WHERE cid=? AND mid=1", CID ) );
		assertEquals( 1, count( "user_login_1 WHERE id=? AND cid=?", LID, CID ) );
		assertEquals( 1, count( "user_alias_1 WHERE login_id=? AND login_alias='removertest'", LID ) );
	}

	@Test
	public void openSessionRefusesRemoval()
		throws Exception
	{
		Timestamp now = new Timestamp( System.currentTimeMillis() );
		// Session with start and stop both set to now, status 0 and login_name equal to the login
		// id. With it present, main must print the refusal and leave the contract, its login and
		// the archive untouched.
		execute( con, "INSERT INTO " + sessions + " (lid, nas_id, nas_port, session_id, session_start, session_stop, session_time, session_cost, from_number, to_number,"
			+ " status, lr, ipaddr, login_name, sid_time, fake) VALUES (?, 1, '1', 'removertest', ?, ?, 0, 0, '', '', 0, 0, 0, ?, 0, 0)", LID, now, now, "" + LID );
		assertTrue( runMain().contains( "Логин " + LID + " имеет активные сессии" ) );
		assertEquals( 1, count( "contract WHERE id=?", CID ) );
		assertEquals( 1, count( "user_login_1 WHERE cid=?", CID ) );
		assertTrue( new ContractRemover( setup, con, "/" ).getContractsFromArchive( CID + "$" ).isEmpty() );
	}

	/**
	 * Запускает ContractRemover.main отдельным процессом; возвращает его вывод.
	 */
	private String runMain()
		throws Exception
	{
		// Only stdout is read, and only after waitFor, so the child must finish within 60 seconds
		// or the assertion fails.
		Process process = TestUtils.javaProcess( ContractRemover.class ).start();
		assertTrue( process.waitFor( 60, TimeUnit.SECONDS ) );
		return new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
	}

	private void cleanUp()
		throws Exception
	{
		// Child rows go before the contract. object_param_value_text must be cleared before
		// object, because its subquery finds the object ids through the object rows.
		delete( con, "cid=" + CID, "contract_payment", "contract_parameter_type_1", "contract_module", "user_login_1" );
		delete( con, "lid=" + LID, sessions );
		delete( con, "login_id=" + LID, "user_alias_1" );
		execute( con, "DELETE FROM object_param_value_text WHERE object_id IN (SELECT id FROM object WHERE cid=?)", CID );
		delete( con, "cid=" + CID, "object" );
		delete( con, "id=" + CID, "contract" );
		// Archive files of this contract are removed too; otherwise a later run would find two
		// files and fail the size check.
		for( File file : new ContractRemover( setup, con, "/" ).getContractsFromArchive( CID + "$" ) )
		{
			file.delete();
		}
	}

	/**
	 * from carries the table name and a WHERE clause with ? placeholders, which params fill in
	 * order.
	 */
	private int count( String from, Object... params )
		throws Exception
	{
		return intValue( con, "SELECT COUNT(*) FROM " + from, params );
	}
}
