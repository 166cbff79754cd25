/*
 * Builds small node trees in memory, with no database, to check rules that a request relies on
 * while it passes through a tariff tree. These are which sibling level filter takes a request, how
 * a node's data lines are parsed, and how a request is reset for reuse. A separate test checks how
 * TariffDetailUtils adds detail values into a map keyed by TariffDetailKey. node initialises a
 * node and files it under its parent in childs; loadChilds on the root then builds the tree from
 * that map.
 */
package seltevo.billing.server.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import seltevo.billing.server.dialup.tariff.AttributeSetTariffTreeNode;
import seltevo.billing.server.dialup.tariff.LevelFilterTariffTreeNode;
import seltevo.billing.server.dialup.tariff.TariffZoneTariffTreeNode;
import seltevo.billing.server.tariff.detail.TariffDetailKey;
import seltevo.billing.server.tariff.detail.TariffDetailUtils;
import seltevo.billing.server.tariff.detail.TariffDetailValue;

/**
 * Правила, на которых держится проход запроса по дереву: порядок детей, разбор данных узла,
 * повторное использование запроса, сложение детализации по ключу.
 */
public class TariffNodeRulesTest
{
	/**
	 * Children grouped by parent id, kept in the order node adds them, which is the sibling order
	 * the tests rely on.
	 */
	private final HashMap<Integer,Vector<TariffTreeNode>> childs = new HashMap<Integer,Vector<TariffTreeNode>>();

	private <T extends TariffTreeNode> T node( T node, int id, int parent, String data )
	{
		node.init( data, 0, id );
		// Root nodes, given parent 0, are not filed as anyone's child.
		if( parent > 0 )
			childs.computeIfAbsent( parent, k -> new Vector<TariffTreeNode>() ).add( node );
		return node;
	}

	@SuppressWarnings( "unchecked" )
	private static Set<Integer> attrSet( TariffRequest request )
	{
		return (Set<Integer>)request.getResponseParam( "attr_set" );
	}

	/** Первый подходящий фильтр уровня среди братьев; запрос, очищенный clearHistory, проходит заново. */
	@Test
	public void reusedRequestPassesLevelFiltersAgain()
	{
		TariffTreeNode root = node( new DefaultTariffTreeNode(), 1, 0, "" );
		// With level 1 the levels=1 filter comes first and matches, so attr_set is exactly {10}
		// and set 20 is not added.
		node( new LevelFilterTariffTreeNode(), 2, 1, "levels=1" );
		node( new AttributeSetTariffTreeNode(), 3, 2, "set_id=10" );
		node( new LevelFilterTariffTreeNode(), 4, 1, "levels=" );
		node( new AttributeSetTariffTreeNode(), 5, 4, "set_id=20" );
		root.loadChilds( null, childs );

		TariffRequest request = new TariffRequest();
		request.setRequestParam( "level", 1 );
		root.processRequest( request );
		assertEquals( Collections.singleton( 10 ), attrSet( request ) );
		assertTrue( request.wasAccepted() );

		// Both calls reset the request before reuse; the assertion below shows it is no longer
		// accepted.
		request.setNoAccepted();
		request.clearHistory();
		assertFalse( request.wasAccepted() );
		request.setRequestParam( "level", 2 );
		// Level 2 fails levels=1, so the filter with empty levels takes it, and attr_set holds
		// only 20, with nothing left from the first pass.
		root.processRequest( request );
		assertEquals( Collections.singleton( 20 ), attrSet( request ) );
	}

	/** Данные узла - строки key=value (в том числе с \r\n и двоеточием в значении). */
	@Test
	public void nodeDataLinesAreParsed()
	{
		TariffTreeNode root = node( new DefaultTariffTreeNode(), 1, 0, "" );
		TariffZoneTariffTreeNode zone = node( new TariffZoneTariffTreeNode(), 2, 1,
			"zone=night:2\r\ndisconnect=2\r\naddPayment=1\r\npaymentSum=1.5\r\neventName=a=b" );
		root.loadChilds( null, childs );

		assertEquals( "night:2", zone.getZone() );
		assertEquals( "night", zone.getZoneSet() );
		assertTrue( zone.needCoA() );
		assertTrue( zone.isAddPayment() );
		assertEquals( 1.5f, zone.getPaymentSum(), 0f );
		assertEquals( "a=b", zone.getEventName() );

		TariffRequest request = new TariffRequest();
		root.processRequest( request );
		// The zone node files itself in dialupTariffZoneMap under its zone set "night", even for a
		// request with no parameters.
		assertEquals( zone, ((Map<?,?>)request.getResponseParam( "dialupTariffZoneMap" )).get( "night" ) );
	}

	/** Значения детализации с одним ключом складываются; "весь объём до узла" - нет. */
	@Test
	public void tariffDetailSumsUnderOneKey()
	{
		Map<TariffDetailKey,TariffDetailValue> map = new HashMap<TariffDetailKey,TariffDetailValue>();

		TariffRequest request = new TariffRequest();
		request.setResponseParam( "costType", 7 );
		// Both calls use key parts 1 and 5, with costType 7 from the response; amounts 100 and 50
		// with costs 2 and 1 add up to one entry of 150 and 3.
		TariffDetailUtils.processRequest( request, 1, 5, 100, 2f, 100, 2f, 100 );
		TariffDetailUtils.processRequest( request, 1, 5, 50, 1f, 50, 2f, 100 );
		TariffDetailUtils.putTariffDetail( map, request, 1, 5, 0d, 0 );

		assertEquals( 1, map.size() );
		TariffDetailValue value = map.get( new TariffDetailKey( 1, 7, 5 ) );
		assertEquals( 150, value.amount );
		assertEquals( 3d, value.cost, 1e-9 );

		List<TariffDetailValue> takeAll = new ArrayList<TariffDetailValue>();
		takeAll.add( new TariffDetailValue( 2, 7, 5, 10, 1d, false ) );
		takeAll.add( new TariffDetailValue( 2, 7, 5, 10, 1d, false ) );
		TariffRequest takeAllRequest = new TariffRequest();
		takeAllRequest.setResponseParam( "costTypeList", takeAll );
		// Two equal costTypeList entries of amount 10 leave 10 under key (2, 7, 5), not 20, and
		// cost type 8 gets no entry.
		TariffDetailUtils.putTariffDetail( map, takeAllRequest, 2, 5, 0d, 0 );
		assertEquals( 10, map.get( new TariffDetailKey( 2, 7, 5 ) ).amount );
		assertNull( map.get( new TariffDetailKey( 2, 8, 5 ) ) );
	}
}
