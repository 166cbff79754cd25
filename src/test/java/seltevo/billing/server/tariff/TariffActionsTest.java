/*
 * Runs the tariff actions TreesWithModuleList and UpdateTariffPlan through the server's action
 * call and checks their results against rows inserted in setUp. Plan B gets one module 1 tree.
 * Plan A gets one tree bound to modules 1 and 2 and another bound to module 2 only. tearDown
 * removes every tree, link and plan by the ids kept in fields.
 */
package seltevo.billing.server.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.execute;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.tariff.bean.TariffPlan;
import seltevo.billing.server.tariff.bean.TariffPlanManager;

/**
 * Действия тарифов через исполнитель сервера: список деревьев модуля и сохранение плана.
 */
public class TariffActionsTest
	extends ServerTestBase
{
	private Connection con;
	private int tpidB, tpidA, treeB, treeA, treeOther;

	@Before
	public void setUp()
		throws Exception
	{
		con = Server.getSetupData().getDBConnectionFromPool();
		// план "t7 B" - дерево модуля 1, план "t7 A" - деревья модулей 1 и 2
		tpidB = execute( con, "INSERT INTO tariff_plan (title) VALUES (?)", "t7 B" );
		tpidA = execute( con, "INSERT INTO tariff_plan (title) VALUES (?)", "t7 A" );
		treeB = tree( tpidB, 1 );
		treeA = tree( tpidA, 1 );
		// treeA gets a second module row for module 2, so it is listed under module 1 yet must
		// appear only once.
		execute( con, "INSERT INTO module_tariff_tree (tree_id, mid) VALUES (?, 2)", treeA );
		// treeOther belongs to module 2 only and must be missing from the module 1 list.
		treeOther = tree( tpidA, 2 );
	}

	@After
	public void tearDown()
		throws Exception
	{
		// Deleting module rows by tree_id also removes the extra module 2 row of treeA.
		for( int tree : new int[] { treeB, treeA, treeOther } )
		{
			execute( con, "DELETE FROM module_tariff_tree WHERE tree_id=?", tree );
			execute( con, "DELETE FROM tariff_tree WHERE id=?", tree );
		}
		execute( con, "DELETE FROM tariff_tree_link WHERE tpid IN (?, ?)", tpidA, tpidB );
		execute( con, "DELETE FROM tariff_plan WHERE id IN (?, ?)", tpidA, tpidB );
		ServerUtils.closeConnection( con );
	}

	@Test
	public void treesOfModuleAndPlanUpdate()
		throws Exception
	{
		// деревья модуля 1 (из своих - A и B) с названиями планов по алфавиту, по одному разу
		String trees = "," + treeA + "," + treeB + "," + treeOther + ",";
		StringBuilder ours = new StringBuilder();
		// Other trees in the database may also be listed, so only items whose id is one of ours
		// are kept; the surrounding commas stop id 12 from matching inside ",112,".
		NodeList items = ok( action( "tariff", "TreesWithModuleList", "mid", "1" ) ).getElementsByTagName( "item" );
		for( int i = 0; i < items.getLength(); i++ )
		{
			Element item = (Element)items.item( i );
			if( trees.contains( "," + item.getAttribute( "id" ) + "," ) )
				ours.append( item.getAttribute( "id" ) ).append( ":" ).append( item.getAttribute( "title" ) ).append( ";" );
		}
		// treeB was created first, yet A comes first, following the plan titles.
		assertEquals( treeA + ":t7 A;" + treeB + ":t7 B;", ours.toString() );

		// группы 0 и 3 дают маску 9, лицо и шаблон сохраняются
		ok( action( "tariff", "UpdateTariffPlan", "tpid", String.valueOf( tpidB ), "tpused", "1", "title", "t7 B2",
			"values", "0,3", "face", "2", "mask", "A%" ) );
		TariffPlan plan = new TariffPlanManager( con ).getTariffPlan( tpidB );
		assertEquals( "t7 B2", plan.getTitle() );
		assertTrue( plan.isUsed() );
		// Groups 0 and 3 set bits 1 and 8, so the stored mask is 1 + 8 = 9.
		assertEquals( 9L, plan.getFilterGroups() );
		assertEquals( 2, plan.getFilterFace() );
		assertEquals( "A%", plan.getFilterMask() );
	}

	/**
	 * Creates a tree, links it to the plan, binds it to one module and returns the new tree id.
	 */
	private int tree( int tpid, int mid )
		throws Exception
	{
		int treeId = execute( con, "INSERT INTO tariff_tree () VALUES ()" );
		execute( con, "INSERT INTO tariff_tree_link (tpid, tree_id) VALUES (?, ?)", tpid, treeId );
		execute( con, "INSERT INTO module_tariff_tree (tree_id, mid) VALUES (?, ?)", treeId, mid );
		return treeId;
	}
}
