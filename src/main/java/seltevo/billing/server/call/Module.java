/*
 * Shared base for login modules: it writes a contract's login rows and each login's alias and
 * RADIUS rows into the archive stream, and reacts to contract and object events routed through
 * moduleAction. Deletion is checked against active sessions before rows go; closing gives open
 * logins an end date; wrapping moves logins that outlive the close date into the new contract and
 * records old-to-new ids on the event; object moves carry bound logins along. Login changes and
 * deletions are announced on BillingEventBus, and subclasses supply the LoginManager.
 */
package seltevo.billing.server.call;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.busevent.LoginChangedEvent;
import seltevo.billing.server.call.bean.busevent.LoginDeleteEvent;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.system.ContractCloseEvent;
import seltevo.billing.server.script.bean.event.system.ContractDeleteEvent;
import seltevo.billing.server.script.bean.event.system.ContractWrapEvent;
import seltevo.billing.server.script.bean.event.system.ObjectMoveEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Общий модуль логинов (call): логины договора в user_login_<mid> и связанные с ними данные
 * при сохранении договора в архив, удалении, закрытии, переносе договора и объектов.
 */
public abstract class Module
	extends ModuleBase
{
	/**
	 * Менеджер логинов модуля.
	 */
	protected abstract LoginManager getLoginManager( Connection con, int mid );

	/**
	 * Строки логинов договора и связанные с каждым логином данные (addLoginOptions).
	 */
	@Override
	public void serializeContract( int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent )
		throws SQLException, XMLStreamException
	{
		// Writes the contract's rows from user_login_<mid> and returns their id values, which key
		// the per-login tables written next.
		List<String> ids = ServerUtils.addItemsFromRS( con, tables, "user_login_" + mid, "cid", String.valueOf( cid ), "id", false, null, null );
		for( String id : ids )
		{
			addLoginOptions( tables, id, mid );
		}
		// Flushes so the written rows reach the underlying output before the caller continues.
		tables.flush();
	}

	/**
	 * Данные логина objectId: алиасы, атрибуты RADIUS, наборы атрибутов и статические адреса.
	 */
	protected void addLoginOptions( XMLStreamWriter xml, String objectId, int mid )
		throws SQLException, XMLStreamException
	{
		// Aliases are matched by login_id and the three RADIUS tables by id; deleteLoginData uses
		// the same tables and columns, so the two lists must change together.
		ServerUtils.addItemsFromRS( con, xml, "user_alias_" + mid, "login_id", objectId, null, false, null, null );
		ServerUtils.addItemsFromRS( con, xml, "radius_pair_" + mid, "id", objectId, null, false, null, null );
		ServerUtils.addItemsFromRS( con, xml, "radius_pair_set_" + mid, "id", objectId, null, false, null, null );
		ServerUtils.addItemsFromRS( con, xml, "radius_pair_ip_" + mid, "id", objectId, null, false, null, null );
	}

	/**
	 * Удаляет данные логина objectId, которые пишет addLoginOptions.
	 */
	protected void deleteLoginData( String objectId, int mid )
		throws SQLException
	{
		ServerUtils.deleteRowsFromTable( con, "user_alias_" + mid, "login_id", objectId, null );
		ServerUtils.deleteRowsFromTable( con, "radius_pair_" + mid, "id", objectId, null );
		ServerUtils.deleteRowsFromTable( con, "radius_pair_set_" + mid, "id", objectId, null );
		ServerUtils.deleteRowsFromTable( con, "radius_pair_ip_" + mid, "id", objectId, null );
	}

	@Override
	public void moduleAction( Connection con, int mid, Event event )
		throws Exception
	{
		// Events of other types are ignored. Close and wrap events in check mode do nothing here,
		// while delete events handle their check pass inside contractDelete.
		if( event instanceof ContractDeleteEvent )
		{
			contractDelete( con, mid, (ContractDeleteEvent)event );
		}
		else if( event instanceof ContractCloseEvent )
		{
			ContractCloseEvent closeEvent = (ContractCloseEvent)event;
			if( !closeEvent.isCheck() )
			{
				contractClose( con, mid, closeEvent );
			}
		}
		else if( event instanceof ContractWrapEvent )
		{
			ContractWrapEvent wrapEvent = (ContractWrapEvent)event;
			if( !wrapEvent.isCheck() )
			{
				contractWrap( con, mid, wrapEvent );
			}
		}
		else if( event instanceof ObjectMoveEvent )
		{
			objectMove( con, mid, (ObjectMoveEvent)event );
		}
	}

	/**
	 * Проверка: договор с логином, у которого есть активные сессии, не удаляется. Удаление:
	 * логины договора со всеми их данными.
	 */
	private void contractDelete( Connection con, int mid, ContractDeleteEvent event )
		throws Exception
	{
		int cid = event.getContractId();
		// Check pass: the first login with active sessions sets the event error and stops; with
		// none the event is left untouched. Nothing is deleted in this pass.
		if( event.isCheck() )
		{
			LoginManager lm = getLoginManager( con, mid );
			for( Login login : lm.getContractLogins( cid ) )
			{
				if( lm.hasActiveSessions( login.getId() ) )
				{
					event.setError( "Логин " + login.getLogin() + " имеет активные сессии" );
					return;
				}
			}
			return;
		}

		// данные логинов удаляет экземпляр модуля на соединении события
		Module module = getClass().getDeclaredConstructor().newInstance();
		module.init( con );
		// Deletes the contract's logins and returns their ids, so each login's dependent rows are
		// removed and one LoginDeleteEvent is published per id.
		List<String> ids = ServerUtils.deleteRowsFromTable( con, "user_login_" + mid, "cid", String.valueOf( cid ), "id" );
		for( String id : ids )
		{
			module.deleteLoginData( id, mid );
			BillingEventBus.publish( new LoginDeleteEvent( mid, Integer.parseInt( id ) ) );
		}
	}

	/**
	 * Открытые логины договора закрываются датой закрытия договора.
	 */
	private void contractClose( Connection con, int mid, ContractCloseEvent event )
	{
		LoginManager lm = getLoginManager( con, mid );
		for( Login login : lm.getContractLogins( event.getContractId() ) )
		{
			// Logins that already have an end date keep it; only open-ended ones get the
			// contract's close date.
			if( login.getDate2() == null )
			{
				login.setDate2( event.getDate() );
				lm.updateLogin( login );
				BillingEventBus.publish( new LoginChangedEvent( mid, login.getId(), login.getDate1(), login.getDate2(), login.getStatus() ) );
			}
		}
	}

	/**
	 * Логины, действующие после даты закрытия, переносятся в новый договор (на соответствующие
	 * новые объекты); новые коды логинов передаются событию.
	 */
	private void contractWrap( Connection con, int mid, ContractWrapEvent event )
		throws Exception
	{
		LoginManager lm = getLoginManager( con, mid );
		for( Login login : lm.getContractLogins( event.getContractId() ) )
		{
			// checkNeedWrap decides from the login's end date whether it reaches past the close
			// and must move.
			if( !event.checkNeedWrap( login.getDate2() ) )
			{
				continue;
			}
			// A login whose object has no entry in the map is wrapped with object 0.
			Integer objectTo = event.getObjectMap().get( login.getObjectId() );
			lm.wrapLogin( login, event.getToContractId(), objectTo == null ? 0 : objectTo, event.getDateClose(), event.getDateOpen(), event.getUserId() );

			// Re-read after wrapping: if the login row itself now belongs to the target contract
			// its id is kept, otherwise the new copy is looked up. A result of 0 adds no mapping,
			// but the change event is still published.
			Login old = lm.getLoginByID( login.getId() );
			int newId = old.getCid() == event.getToContractId() ? old.getId() : findWrappedLogin( con, mid, old, event );
			if( newId > 0 )
			{
				event.addToEntityMap( mid, old.getId(), newId );
			}
			BillingEventBus.publish( new LoginChangedEvent( mid, old.getId(), old.getDate1(), old.getDate2(), old.getStatus() ) );
		}
	}

	/**
	 * Копия логина, созданная переносом с даты, в новом договоре.
	 */
	private int findWrappedLogin( Connection con, int mid, Login login, ContractWrapEvent event )
		throws SQLException
	{
		// Picks the row in the target contract with the same login number starting on the open
		// date; ORDER BY id DESC makes the newest copy win when several match.
		PreparedStatement ps = con.prepareStatement( "SELECT id FROM user_login_" + mid + " WHERE cid=? AND login=? AND date1=? ORDER BY id DESC LIMIT 1" );
		try
		{
			ps.setInt( 1, event.getToContractId() );
			ps.setInt( 2, login.getLogin() );
			ps.setDate( 3, TimeUtils.convertDateToSqlDate( event.getDateOpen() ) );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt( 1 ) : 0;
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Логины, привязанные к переносимому объекту, переносятся с ним в другой договор.
	 */
	private void objectMove( Connection con, int mid, ObjectMoveEvent event )
		throws Exception
	{
		LoginManager lm = getLoginManager( con, mid );
		for( Login login : lm.getContractLogins( event.getContractId() ) )
		{
			// Only logins whose object id equals the moved object's are passed on; all other
			// logins of the contract stay.
			if( login.getObjectId() == event.getObjectId() )
			{
				lm.moveLogin( login, event.getContractId(), event.getToContractId(), event.getObjectId(), event.getUserId() );
			}
		}
	}
}
