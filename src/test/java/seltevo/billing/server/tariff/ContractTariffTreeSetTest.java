/*
 * Builds a tariff plan whose tree holds one dialup module tree of nodes and links it to a fixed
 * contract from 2024-01-01 with no end date. The tests then check what
 * ContractManager.getRealtimeTariffTreeSet returns for that contract. The first test walks
 * requests through the tree and reads which nodes answered; the second checks that a cached tree
 * is replaced after module_tariff_tree.lm changes. setUp inserts all rows and keeps their ids in
 * fields, and tearDown deletes the child rows first.
 */
package seltevo.billing.server.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.execute;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import seltevo.billing.server.TestUtils;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.dialup.tariff.TariffZoneTariffTreeNode;

/**
 * Набор тарифных деревьев договора на дату: запрос проходит по узлам дерева модуля dialup
 * (опция, NAS-фильтр, набор атрибутов, тарифная зона).
 */
public class ContractTariffTreeSetTest
{
	/**
	 * Fixed contract id; its contract_tariff rows are deleted both before and after each test, so
	 * rows left by an aborted run cannot add plans.
	 */
	private static final int CID = 970001;
	private static final int MID = 1;

	private Connection con;
	/**
	 * pos grows with each node insert, so nodes get positions in the order setUp creates them.
	 */
	private int tpid, treeId, mtreeId, pos;

	@Before
	public void setUp()
		throws Exception
	{
		con = TestUtils.setup().getDBConnection();
		execute( con, "DELETE FROM contract_tariff WHERE cid=?", CID );

		tpid = execute( con, "INSERT INTO tariff_plan (title) VALUES (?)", "t7 test" );
		treeId = execute( con, "INSERT INTO tariff_tree () VALUES ()" );
		execute( con, "INSERT INTO tariff_tree_link (tpid, tree_id) VALUES (?, ?)", tpid, treeId );
		// lm starts at 1; cachedTreeIsDroppedAfterChange raises it to 2 to mark the tree as
		// changed.
		mtreeId = execute( con, "INSERT INTO module_tariff_tree (tree_id, mid, lm) VALUES (?, ?, 1)", treeId, MID );
		// With date2 NULL the plan has no end, so 2024-03-15 falls inside it, while 2023-12-31,
		// before date1, gets no tree.
		execute( con, "INSERT INTO contract_tariff (cid, tpid, date1, date2, emid, eid, pos) VALUES (?, ?, '2024-01-01', NULL, 0, 0, 0)", CID, tpid );

		// дерево: услуга 5 -> { опция 7 -> {набор 3, зона night:2}, иначе -> {набор 4}, NAS 1,2 -> {набор 9} }
		int root = node( 0, "module_multi_service", "sids=5" );
		int option = node( root, "option", "options=7\nmode=0" );
		node( option, "attribute_set", "set_id=3" );
		node( option, "tariff_zone", "zone=night:2\ndisconnect=1" );
		// Empty data leaves this option node without an option list; it answers when option 7 is
		// not in the request.
		int otherwise = node( root, "option", "" );
		node( otherwise, "attribute_set", "set_id=4" );
		// Only this filter's NAS list shows up in the checks below; its attribute set 9 never
		// reaches attr_set.
		int nas = node( root, "nas_filter", "nas_list=1,2" );
		node( nas, "attribute_set", "set_id=9" );
	}

	@After
	public void tearDown()
		throws Exception
	{
		execute( con, "DELETE FROM contract_tariff WHERE cid=?", CID );
		execute( con, "DELETE FROM mtree_node WHERE mtree_id=?", mtreeId );
		execute( con, "DELETE FROM module_tariff_tree WHERE id=?", mtreeId );
		execute( con, "DELETE FROM tariff_tree_link WHERE tpid=?", tpid );
		execute( con, "DELETE FROM tariff_tree WHERE id=?", treeId );
		execute( con, "DELETE FROM tariff_plan WHERE id=?", tpid );
		con.close();
	}

	@Test
	public void requestRunsThroughContractTree()
	{
		Calendar date = new GregorianCalendar( 2024, Calendar.MARCH, 15 );
		// The last argument is false here; the cache test passes true and expects the same tree
		// instance back.
		TariffTreeSet tts = new ContractManager( con ).getRealtimeTariffTreeSet( CID, date, "dialup", MID, false );
		TariffModuleTree tree = tts.getTree( date );
		assertNotNull( tree );
		assertNull( tts.getTree( new GregorianCalendar( 2023, Calendar.DECEMBER, 31 ) ) );

		// опция 7 есть: набор 3 и зона, NAS-фильтр отдаёт свой список, но детей не пропускает
		TariffRequest request = request( 5, date, 7 );
		// Option 7 is in the request, so the first option node applies: attr_set is exactly {3},
		// the zone map holds the night zone, and the NAS filter writes {1, 2} into the request
		// parameter nas_set.
		tree.processRequest( request );
		assertTrue( request.wasAccepted() );
		assertEquals( Collections.singleton( 3 ), request.getResponseParam( "attr_set" ) );
		TariffZoneTariffTreeNode zone = (TariffZoneTariffTreeNode)((Map<?,?>)request.getResponseParam( "dialupTariffZoneMap" )).get( "night" );
		assertEquals( "night:2", zone.getZone() );
		assertTrue( zone.needDisconnect() );
		assertEquals( new HashSet<Integer>( Arrays.asList( 1, 2 ) ), request.getRequestParam( "nas_set" ) );

		// опции нет: срабатывает узел опций без списка
		request = request( 5, date, 8 );
		// Option 8 does not match options=7, so the node with empty data gives attribute set 4 and
		// no zone map is produced.
		tree.processRequest( request );
		assertEquals( Collections.singleton( 4 ), request.getResponseParam( "attr_set" ) );
		assertNull( request.getResponseParam( "dialupTariffZoneMap" ) );

		// чужая услуга: дерево запрос не принимает
		request = request( 6, date, 7 );
		// Service 6 is not in sids=5, so the root turns the request away and no node adds a
		// response.
		tree.processRequest( request );
		assertFalse( request.wasAccepted() );
		assertNull( request.getResponseParam( "attr_set" ) );
	}

	/** Кэш отдаёт то же дерево, пока дерево модуля не изменено в БД (module_tariff_tree.lm). */
	@Test
	public void cachedTreeIsDroppedAfterChange()
		throws Exception
	{
		Calendar date = new GregorianCalendar( 2024, Calendar.MARCH, 15 );
		ContractManager cm = new ContractManager( con );
		TariffModuleTree tree = cm.getRealtimeTariffTreeSet( CID, date, "dialup", MID, true ).getTree( date );
		assertSame( tree, cm.getRealtimeTariffTreeSet( CID, date, "dialup", MID, true ).getTree( date ) );

		execute( con, "UPDATE module_tariff_tree SET lm=2 WHERE id=?", mtreeId );
		// A new tree is expected only after this pause following the lm update; both calls use the
		// same date and arguments.
		Thread.sleep( 2300 );
		assertNotSame( tree, cm.getRealtimeTariffTreeSet( CID, date, "dialup", MID, true ).getTree( date ) );
	}

	/**
	 * Builds a request for the fixed contract with the given service and time and one tariff
	 * option active from 2024-01-01, which is before the test date.
	 */
	private static TariffRequest request( int sid, Calendar time, int optionId )
	{
		ContractTariffOption option = new ContractTariffOption();
		option.setOptionId( optionId );
		option.setTimeFrom( new GregorianCalendar( 2024, Calendar.JANUARY, 1 ).getTime() );

		TariffRequest request = new TariffRequest();
		request.setRequestParam( "cid", CID );
		request.setRequestParam( "sid", sid );
		request.setRequestParam( "time", time );
		request.setRequestParam( "tariffOptions", new ContractTariffOptionList( Collections.singletonList( option ) ) );
		return request;
	}

	/**
	 * Inserts a node into the module tree and returns its id, which callers pass as the parent of
	 * its children; the root is inserted with parent 0.
	 */
	private int node( int parent, String type, String data )
		throws Exception
	{
		return execute( con, "INSERT INTO mtree_node (mtree_id, parent_node, type, data, pos) VALUES (?, ?, ?, ?, ?)",
			mtreeId, parent, type, data, ++pos );
	}
}
