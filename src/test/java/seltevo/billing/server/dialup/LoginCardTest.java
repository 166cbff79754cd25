/*
 * Exercises the Dial-Up login card actions of module 1 through the server's action executor
 * against a live database. It covers creating and editing a login, wrapping a login to another
 * contract, static addresses, login parameters and contract summaries. Each test starts from two
 * fresh contracts and a service that setUp inserts, and tearDown removes them through cleanUp,
 * which deletes login data in dependency order. A class-wide listener collects event-bus events
 * into a shared list, and waitEvent polls that list for an event of a given type about a given
 * login. Tests that move close.period.date rely on tearDown to put back the value that setUp read.
 */
package seltevo.billing.server.dialup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestUtils.delete;
import static seltevo.billing.server.TestUtils.execute;
import static seltevo.billing.server.TestUtils.intValue;
import static seltevo.billing.server.TestUtils.value;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.BillingEventBusListener;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.call.bean.busevent.LoginChangedEvent;
import seltevo.billing.server.dialup.bean.busevent.DialUpLoginIpChangedEvent;

/**
 * Карточка логина Dial-Up через исполнитель действий сервера (модуль dialup, mid 1).
 */
public class LoginCardTest
	extends ServerTestBase
{
	/**
	 * Contract ids for the login's own contract and for the WrapLogin target. Both are wiped
	 * before and after each test, so they must not collide with real data.
	 */
	private static final int CID = 880101;
	private static final int CID_TO = 880102;
	/**
	 * Service id added to module 1 and linked only to CID; ContractInfo and DialupContractInfo
	 * report it.
	 */
	private static final int SID = 880101;

	/**
	 * Copy-on-write, because the bus listener appends from another thread while waitEvent
	 * iterates. Each iteration walks a snapshot and cannot throw ConcurrentModificationException.
	 */
	private static final List<BillingBusEvent> busEvents = new CopyOnWriteArrayList<BillingBusEvent>();
	private static final BillingEventBusListener listener = events -> busEvents.addAll( events );

	private Connection con;
	/**
	 * close.period.date as it was before the test. Three tests change it, so tearDown writes it
	 * back.
	 */
	private String closeDate;

	/**
	 * Registered once per class rather than per test, so removeListener must pass the same
	 * listener instance.
	 */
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
		closeDate = Server.getSetupData().get( "close.period.date", null );
		// Removes leftovers of an interrupted run first, since the inserts below use fixed ids.
		cleanUp( con, CID + "," + CID_TO );
		execute( con, "DELETE FROM service WHERE id=?", SID );
		execute( con, "INSERT INTO contract (id, title, date1) VALUES (?, 'cm8-test-1', '2024-01-01'), (?, 'cm8-test-2', '2024-01-01')", CID, CID_TO );
		// Both contracts get module 1, so dialup actions accept either of them as cid or cid_to.
		execute( con, "INSERT INTO contract_module (cid, mid) VALUES (?, 1), (?, 1)", CID, CID_TO );
		execute( con, "INSERT INTO service (id, mid, title) VALUES (?, 1, 'Dial-Up cm8')", SID );
		execute( con, "INSERT INTO contract_service (cid, sid, date1, comment) VALUES (?, ?, '2024-01-01', 'услуга')", CID, SID );
		// Cleared last, so events caused by setup or by earlier tests cannot satisfy waitEvent.
		busEvents.clear();
	}

	@After
	public void tearDown()
		throws Exception
	{
		// Restored before cleanup, so a failed assertion after changing the closed period does not
		// carry it into later tests.
		Server.getSetupData().set( "close.period.date", closeDate );
		cleanUp( con, CID + "," + CID_TO );
		execute( con, "DELETE FROM service WHERE id=?", SID );
		ServerUtils.closeConnection( con );
	}

	@Test
	public void createUpdateAndShowLogin()
		throws Exception
	{
		// Next free number by the rule a new login is expected to get: the highest login below
		// 10000 plus one, or 0 when there is none. For example, logins 5 and 12000 give 6.
		int next = intValue( con, "SELECT IF(MAX(login) IS NULL, 0, MAX(login) + 1) FROM user_login_1 WHERE login<10000" );
		// lid 0 makes UpdateLoginInfo create a login. No login_pswd is passed, so the password is
		// generated.
		ok( action( "dialup", "UpdateLoginInfo", "cid", "" + CID, "lid", "0", "date1", "01.02.2024", "session", "2", "comment", "новый" ) );
		int lid = intValue( con, "SELECT id FROM user_login_1 WHERE cid=" + CID );
		assertEquals( next, intValue( con, "SELECT login FROM user_login_1 WHERE id=" + lid ) );
		// A generated password is 8 characters long, and setting it writes one log_login_pswd row.
		assertEquals( 8, intValue( con, "SELECT LENGTH(pswd) FROM user_login_1 WHERE id=" + lid ) );
		assertEquals( 1, intValue( con, "SELECT COUNT(*) FROM log_login_pswd WHERE mid=1 AND lid=" + lid ) );

		// Editing the same lid with login_pswd writes a second log_login_pswd row, which is
		// checked below as a count of 2.
		ok( action( "dialup", "UpdateLoginInfo", "cid", "" + CID, "lid", "" + lid, "date1", "01.03.2024", "date2", "31.12.2024",
			"access", "1", "session", "3", "comment", "изменен", "login_pswd", "secret" ) );
		// Aliases are inserted directly; GeneralLoginInfo joins them with a space into the alias
		// attribute.
		execute( con, "INSERT INTO user_alias_1 VALUES (?, 'cm8a'), (?, 'cm8b')", lid, lid );
		Element login = (Element)ok( action( "dialup", "GeneralLoginInfo", "mid", "1", "lid", "" + lid ) ).getElementsByTagName( "login" ).item( 0 );
		assertEquals( "" + next, login.getAttribute( "login" ) );
		assertEquals( "01.03.2024", login.getAttribute( "date1" ) );
		assertEquals( "31.12.2024", login.getAttribute( "date2" ) );
		// The access value 1 sent in the edit comes back as status.
		assertEquals( "1", login.getAttribute( "status" ) );
		assertEquals( "3", login.getAttribute( "session" ) );
		assertEquals( "изменен", login.getAttribute( "comment" ) );
		assertEquals( "cm8a cm8b", login.getAttribute( "alias" ) );
		assertEquals( 2, intValue( con, "SELECT COUNT(*) FROM log_login_pswd WHERE mid=1 AND lid=" + lid ) );
		// The edit must publish LoginChangedEvent for this lid within waitEvent's 10 s limit.
		waitEvent( busEvents, LoginChangedEvent.class, lid );

		// закрытый период: ни старая, ни новая дата не могут в него попасть
		Server.getSetupData().set( "close.period.date", "31.03.2024" );
		// The closed period now ends 31.03.2024. The stored date1 of 01.03.2024 falls inside it,
		// so the change is refused even though the new date 01.04.2024 lies outside.
		assertTrue( error( action( "dialup", "UpdateLoginInfo", "cid", "" + CID, "lid", "" + lid, "date1", "01.04.2024", "date2", "31.12.2024" ) ).contains( "закрытым периодом" ) );
		// The refused update leaves date1 unchanged.
		assertEquals( "2024-03-01", value( con, "SELECT date1 FROM user_login_1 WHERE id=" + lid ) );
	}

	@Test
	public void wrapLogin()
		throws Exception
	{
		int lid = addLogin( con, CID, "2024-01-01", null, 0 );
		// Static address row keyed by the login id, which WrapLogin has to split together with the
		// login.
		execute( con, "INSERT INTO radius_pair_ip_1 (id, ip, realm, date1) VALUES (?, INET_ATON('10.88.0.1'), '', '2024-01-01')", lid );

		Server.getSetupData().set( "close.period.date", "30.06.2024" );
		// The wrap date 01.06.2024 lies inside the closed period ending 30.06.2024, so WrapLogin
		// fails and no second login appears across the two contracts.
		error( action( "dialup", "WrapLogin", "cid", "" + CID, "lid", "" + lid, "cid_to", "" + CID_TO, "date", "01.06.2024" ) );
		assertEquals( 1, intValue( con, "SELECT COUNT(*) FROM user_login_1 WHERE cid IN (" + CID + ", " + CID_TO + ")" ) );

		Server.getSetupData().set( "close.period.date", null );
		// With no closed period the wrap succeeds: the old login ends the day before the date, and
		// a new open-ended login for CID_TO starts on it.
		ok( action( "dialup", "WrapLogin", "cid", "" + CID, "lid", "" + lid, "cid_to", "" + CID_TO, "date", "01.06.2024" ) );
		// 01.06.2024 minus one day gives 2024-05-31.
		assertEquals( "2024-05-31", value( con, "SELECT date2 FROM user_login_1 WHERE id=" + lid ) );
		int newLid = intValue( con, "SELECT id FROM user_login_1 WHERE cid=" + CID_TO + " AND date1='2024-06-01' AND date2 IS NULL" );
		assertEquals( "2024-05-31", value( con, "SELECT date2 FROM radius_pair_ip_1 WHERE id=" + lid ) );
		// The address row of the new login starts on the wrap date and stays open.
		assertEquals( "2024-06-01", value( con, "SELECT date1 FROM radius_pair_ip_1 WHERE date2 IS NULL AND id=" + newLid ) );

		// The event for the old lid carries its new end date, and a DialUpLoginIpChangedEvent is
		// published for the new lid.
		LoginChangedEvent changed = waitEvent( busEvents, LoginChangedEvent.class, lid );
		assertEquals( "31.05.2024", seltevo.billing.common.TimeUtils.formatDate( changed.getDateTo() ) );
		waitEvent( busEvents, DialUpLoginIpChangedEvent.class, newLid );
	}

	@Test
	public void staticAddresses()
		throws Exception
	{
		int lid = addLogin( con, CID, "2024-01-01", null, 0 );
		int other = addLogin( con, CID_TO, "2024-01-01", null, 0 );
		execute( con, "INSERT INTO radius_pair_ip_1 (id, ip, realm, date1, date2) VALUES (?, INET_ATON('10.88.0.5'), '', '2024-01-01', '2024-03-31')", other );

		ok( action( "dialup", "IPAddressUpdate", "lid", "" + lid, "values", "10.88.0.2:vpn:01.02.2024:, 10.88.0.5::01.04.2024:" ) );
		// item(1) depends on the order in which IPAddress returns its rows.
		Element row = (Element)ok( action( "dialup", "IPAddress", "lid", "" + lid ) ).getElementsByTagName( "row" ).item( 1 );
		assertEquals( "10.88.0.2", row.getAttribute( "ip" ) );
		assertEquals( "vpn", row.getAttribute( "realm" ) );
		assertEquals( "01.02.2024 - ", row.getAttribute( "period" ) );
		waitEvent( busEvents, DialUpLoginIpChangedEvent.class, lid );

		// адрес другого логина в пересекающемся периоде не дается, список не меняется
		assertTrue( error( action( "dialup", "IPAddressUpdate", "lid", "" + lid, "values", "10.88.0.5::01.03.2024:" ) ).contains( "cm8-test-2" ) );
		// Octet 256 is not a valid address, so this update is refused as well.
		error( action( "dialup", "IPAddressUpdate", "lid", "" + lid, "values", "10.88.0.256" ) );
		// Both refused updates leave exactly the two rows stored by the first update.
		assertEquals( 2, intValue( con, "SELECT COUNT(*) FROM radius_pair_ip_1 WHERE id=" + lid ) );
	}

	@Test
	public void loginParameters()
		throws Exception
	{
		int lid = addLogin( con, CID, "2024-01-01", null, 0 );
		// Before any save the list already holds dialup.dns with an empty value.
		Element row = (Element)ok( action( "dialup", "GetLoginParameter", "mid", "1", "lid", "" + lid ) ).getElementsByTagName( "row" ).item( 0 );
		assertEquals( "dialup.dns", row.getAttribute( "name" ) );
		assertEquals( "", row.getAttribute( "value" ) );

		ok( action( "dialup", "SaveLoginParameter", "mid", "1", "lid", "" + lid, "values", "dialup.dns:h1.cm8" ) );
		// Three saves but only two distinct values. The DynDNSLog count of 2 below shows that
		// repeating the same value adds no log item.
		ok( action( "dialup", "SaveLoginParameter", "mid", "1", "lid", "" + lid, "values", "dialup.dns:h1.cm8" ) );
		ok( action( "dialup", "SaveLoginParameter", "mid", "1", "lid", "" + lid, "values", "dialup.dns:h2.cm8" ) );
		row = (Element)ok( action( "dialup", "GetLoginParameter", "mid", "1", "lid", "" + lid ) ).getElementsByTagName( "row" ).item( 0 );
		assertEquals( "h2.cm8", row.getAttribute( "value" ) );

		Element logs = ok( action( "dialup", "DynDNSLog", "cid", "" + CID, "lid", "" + lid, "name", "dialup.dns" ) );
		assertEquals( 2, logs.getElementsByTagName( "item" ).getLength() );
		Element item = (Element)logs.getElementsByTagName( "item" ).item( 0 );
		assertEquals( "Администратор", item.getAttribute( "user" ) );
	}

	@Test
	public void contractInfo()
		throws Exception
	{
		int lid = addLogin( con, CID, "2024-01-01", null, 0 );
		Element data = ok( action( "dialup", "ContractInfo", "cid", "" + CID ) );
		// Only the first item of each list is checked, since CID has a single login and a single
		// service.
		Element item = (Element)((Element)data.getElementsByTagName( "logins" ).item( 0 )).getElementsByTagName( "item" ).item( 0 );
		assertEquals( "" + lid, item.getAttribute( "id" ) );
		Element service = (Element)((Element)data.getElementsByTagName( "services" ).item( 0 )).getElementsByTagName( "item" ).item( 0 );
		assertEquals( "" + SID, service.getAttribute( "sid" ) );
		assertEquals( "Dial-Up cm8", service.getAttribute( "title" ) );

		// DialupContractInfo lists CID's module 1 services as exactly one item, carrying the
		// contract_service comment inserted in setUp.
		data = ok( action( "dialup", "DialupContractInfo", "mid", "1", "cid", "" + CID ) );
		assertEquals( 1, data.getElementsByTagName( "item" ).getLength() );
		assertEquals( "услуга", ((Element)data.getElementsByTagName( "item" ).item( 0 )).getAttribute( "comment" ) );
	}

	/** Логин со следующим свободным номером; возвращает его id. */
	static int addLogin( Connection con, int cid, String date1, String date2, int objectId )
		throws Exception
	{
		// Computes the next number inside the same INSERT ... SELECT, by the rule used in
		// createUpdateAndShowLogin, with the fixed password 'p'. A null date2 leaves the login
		// open-ended.
		execute( con, "INSERT INTO user_login_1 (cid, login, pswd, date1, date2, object_id) SELECT ?, IF(MAX(login) IS NULL, 0, MAX(login) + 1), 'p', ?, ?, ? FROM user_login_1 WHERE login<10000",
			cid, date1, date2, objectId );
		// Takes the largest id among the contract's logins, so it relies on the new row getting
		// the highest id.
		return intValue( con, "SELECT MAX(id) FROM user_login_1 WHERE cid=" + cid );
	}

	/** Событие шины type о логине lid среди events (ждет до 10 с). */
	static <T> T waitEvent( List<BillingBusEvent> events, Class<T> type, int lid )
		throws Exception
	{
		// 100 rounds of 100 ms give the 10 s limit. Each round rescans the whole list from the
		// start.
		for( int i = 0; i < 100; i++ )
		{
			for( BillingBusEvent event : events )
			{
				// type must have a public getLoginId returning an int. Reflection failures surface
				// as exceptions, not as a failed assertion.
				if( type.isInstance( event ) && lid == (int)type.getMethod( "getLoginId" ).invoke( event ) )
				{
					return type.cast( event );
				}
			}
			Thread.sleep( 100 );
		}
		throw new AssertionError( "Нет события " + type.getSimpleName() + " для логина " + lid );
	}

	/** Удаляет договоры cids (через запятую) с их логинами и данными логинов. */
	static void cleanUp( Connection con, String cids )
		throws Exception
	{
		// Subquery text reused by every delete. It reads user_login_1, so that table is emptied
		// only after all tables keyed by login id.
		String lids = "SELECT id FROM user_login_1 WHERE cid IN (" + cids + ")";
		// Conditions are found through their limits, so they are deleted before
		// user_login_limit_1.
		execute( con, "DELETE FROM user_login_condition_1 WHERE llid IN (SELECT id FROM user_login_limit_1 WHERE lid IN (" + lids + "))" );
		delete( con, "lid IN (" + lids + ")", "user_login_limit_1", "log_login_pswd", "login_parameter_1", "login_parameter_log_1" );
		delete( con, "login_id IN (" + lids + ")", "user_alias_1" );
		delete( con, "id IN (" + lids + ")", "radius_pair_ip_1", "radius_pair_1", "radius_pair_set_1" );
		delete( con, "cid IN (" + cids + ")", "user_login_1", "contract_comment", "contract_service", "contract_module", "contract_status", "contract_status_log" );
		// Matches task run descriptions containing the cids text exactly as given, e.g.
		// '880101,880102'.
		execute( con, "DELETE FROM scheduled_task_run WHERE description LIKE ?", "%" + cids + "%" );
		// The contract rows go last, after every table that refers to them by cid.
		execute( con, "DELETE FROM contract WHERE id IN (" + cids + ")" );
	}
}
