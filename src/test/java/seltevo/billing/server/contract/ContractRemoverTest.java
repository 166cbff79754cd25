package seltevo.billing.server.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static seltevo.billing.server.TestUtils.delete;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.intValue;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.TestUtils;
import seltevo.billing.server.script.bean.event.EventProcessor;

/**
 * Удаление договора в архив вместе с данными его модуля, восстановление из архива и отказ в
 * удалении, когда модуль его не разрешает.
 */
public class ContractRemoverTest
{
	private static final int CID = 970411;
	private static final int LOCKED_CID = 970412;
	private static final int MID = 970411;
	private static final String FOLDER = "removertest";

	private Setup setup;
	private Connection con;
	private EventProcessor processor;
	private int objectId;
	private File archive = new File( "archive" );
	private boolean archiveCreated;

	@Before
	public void setUp()
		throws Exception
	{
		setup = TestUtils.setup();
		con = setup.getDBConnection();
		archiveCreated = archive.mkdir();
		execute( con, "CREATE TABLE IF NOT EXISTS test_module_data (cid INT NOT NULL, value VARCHAR(20) NOT NULL)" );
		cleanUp();
		execute( con, "INSERT INTO module (id, config_id, name, title) VALUES (?, 0, 'removertest', 'removertest')", MID );
		execute( con, "INSERT INTO installed_modules (type, name, title, pack_server) VALUES ('module', 'removertest', 'removertest', 'seltevo.billing.server.contract.testmodule')" );
		for( int cid : new int[] { CID, LOCKED_CID } )
		{
			execute( con, "INSERT INTO contract (id, title, date1) VALUES (?, ?, '2024-01-01')", cid, "removertest-" + cid );
			execute( con, "INSERT INTO contract_payment (cid, dt, summa) VALUES (?, '2024-01-10', 150.50)", cid );
			execute( con, "INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (?, 1, 'текст')", cid );
			execute( con, "INSERT INTO contract_module (cid, mid) VALUES (?, ?)", cid, MID );
			execute( con, "INSERT INTO test_module_data (cid, value) VALUES (?, ?)", cid, cid == CID ? "data" : "locked" );
		}
		objectId = execute( con, "INSERT INTO object (cid, type_id, date1) VALUES (?, 1, '2024-01-01')", CID );
		execute( con, "INSERT INTO object_param_value_text (object_id, param_id, value) VALUES (?, 1, 'объект')", objectId );

		// модули получают события договора, как их разослал бы сервер (прежний обработчик вернет tearDown)
		processor = EventProcessor.getProcessor();
		final seltevo.billing.server.contract.testmodule.Module module = new seltevo.billing.server.contract.testmodule.Module();
		EventProcessor.initProcessor( setup, false, ( s, c, event, mid ) -> {
			try
			{
				module.moduleAction( c, MID, event );
			}
			catch( Exception e )
			{
				throw new RuntimeException( e );
			}
			return true;
		} );
	}

	@After
	public void tearDown()
		throws Exception
	{
		Field field = EventProcessor.class.getDeclaredField( "processor" );
		field.setAccessible( true );
		field.set( null, processor );
		cleanUp();
		execute( con, "DROP TABLE test_module_data" );
		con.close();
		new File( archive, FOLDER ).delete();
		if( archiveCreated )
		{
			archive.delete();
		}
	}

	@Test
	public void removeToArchiveAndRestore()
		throws Exception
	{
		ContractRemover remover = new ContractRemover( setup, con, FOLDER );

		assertNull( remover.removeContract( CID, true ) );
		assertEquals( 0, count( "contract WHERE id=?", CID ) );
		assertEquals( 0, count( "contract_payment WHERE cid=?", CID ) );
		assertEquals( 0, count( "contract_parameter_type_1 WHERE cid=?", CID ) );
		assertEquals( 0, count( "object WHERE cid=?", CID ) );
		assertEquals( 0, count( "object_param_value_text WHERE value='объект' AND object_id=?", objectId ) );
		assertEquals( 0, count( "test_module_data WHERE cid=?", CID ) );

		List<File> files = remover.getContractsFromArchive( CID + "$" );
		assertEquals( 1, files.size() );

		assertNull( remover.restoreContract( files.get( 0 ).getName() ) );
		assertEquals( 1, count( "contract WHERE id=? AND title=?", CID, "removertest-" + CID ) );
		assertEquals( 1, count( "contract_payment WHERE cid=? AND summa=150.50", CID ) );
		assertEquals( 1, count( "contract_parameter_type_1 WHERE cid=? AND val='текст'", CID ) );
		assertEquals( 1, count( "object_param_value_text WHERE value='объект' AND object_id=?", objectId ) );
		assertEquals( 1, count( "contract_module WHERE cid=? AND mid=?", CID, MID ) );
		assertEquals( 1, count( "test_module_data WHERE cid=? AND value='data'", CID ) );
		assertFalse( files.get( 0 ).exists() );
	}

	@Test
	public void refusedCheckKeepsContract()
		throws Exception
	{
		ContractRemover remover = new ContractRemover( setup, con, FOLDER );

		assertEquals( "Данные модуля заблокированы", remover.removeContract( LOCKED_CID, true ) );
		assertEquals( 1, count( "contract WHERE id=?", LOCKED_CID ) );
		assertEquals( 1, count( "test_module_data WHERE cid=?", LOCKED_CID ) );
		assertTrue( remover.getContractsFromArchive( LOCKED_CID + "$" ).isEmpty() );
	}

	private void cleanUp()
		throws Exception
	{
		delete( con, "cid IN (" + CID + ", " + LOCKED_CID + ")", "contract_payment", "contract_parameter_type_1", "contract_module", "test_module_data" );
		execute( con, "DELETE FROM object_param_value_text WHERE object_id IN (SELECT id FROM object WHERE cid=?)", CID );
		execute( con, "DELETE FROM object WHERE cid=?", CID );
		execute( con, "DELETE FROM contract WHERE id IN (?, ?)", CID, LOCKED_CID );
		execute( con, "DELETE FROM installed_modules WHERE name='removertest'" );
		execute( con, "DELETE FROM module WHERE id=?", MID );
		File[] files = new File( archive, FOLDER ).listFiles();
		for( int i = 0; files != null && i < files.length; i++ )
		{
			files[i].delete();
		}
	}

	private int count( String from, Object... params )
		throws Exception
	{
		return intValue( con, "SELECT COUNT(*) FROM " + from, params );
	}
}
