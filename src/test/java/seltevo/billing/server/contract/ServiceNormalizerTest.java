/*
 * Checks that constructing ServiceNormalizer adds exactly one contract_module row for a contract
 * that has services of a module but no such row, and that it adds nothing where the row already
 * exists, including on a second run.
 */
package seltevo.billing.server.contract;

import static org.junit.Assert.assertEquals;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.intValue;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import seltevo.billing.server.TestUtils;

/**
 * Договоры с услугами модуля, но без строки contract_module, получают ее одну.
 */
public class ServiceNormalizerTest
{
	private static final int MID = 970401;
	private static final int CID1 = 970401;
	private static final int CID2 = 970402;

	private Connection con;

	@Before
	public void setUp()
		throws Exception
	{
		con = TestUtils.setup().getDBConnection();
		cleanUp();
		execute( con, "INSERT INTO module (id, config_id, name, title) VALUES (?, 0, 'c4test', 'c4test')", MID );
		// Two services of the test module; MID also serves as the first service id and as CID1.
		execute( con, "INSERT INTO service (id, mid, title) VALUES (?, ?, 's1'), (?, ?, 's2')", MID, MID, MID + 1, MID );
		// у первого договора две услуги модуля, у второго строка contract_module уже есть
		execute( con, "INSERT INTO contract_service (cid, sid, date1) VALUES (?, ?, '2024-01-01'), (?, ?, '2024-01-01'), (?, ?, '2024-01-01')",
			CID1, MID, CID1, MID + 1, CID2, MID );
		execute( con, "INSERT INTO contract_module (cid, mid) VALUES (?, ?)", CID2, MID );
	}

	@After
	public void tearDown()
		throws Exception
	{
		cleanUp();
		con.close();
	}

	private void cleanUp()
		throws Exception
	{
		// contract_module rows are matched by module, so rows the normalizer added for any
		// contract are removed too.
		execute( con, "DELETE FROM contract_module WHERE mid=?", MID );
		execute( con, "DELETE FROM contract_service WHERE cid IN (?, ?)", CID1, CID2 );
		execute( con, "DELETE FROM service WHERE mid=?", MID );
		execute( con, "DELETE FROM module WHERE id=?", MID );
	}

	@Test
	public void addsMissingContractModule()
		throws Exception
	{
		// The constructor alone does the work; nothing else is called on the instance.
		new ServiceNormalizer( con );

		// CID1 has two services of the module, yet it must end with only one row.
		assertEquals( 1, count( CID1 ) );
		assertEquals( 1, count( CID2 ) );

		// повторный запуск ничего не добавляет
		new ServiceNormalizer( con );
		assertEquals( 1, count( CID1 ) );
	}

	private int count( int cid )
		throws Exception
	{
		return intValue( con, "SELECT COUNT(*) FROM contract_module WHERE cid=? AND mid=?", cid, MID );
	}
}
