/*
 * Saves a dispatch for the contract in the session. It checks the contract and the address and
 * resolves the dispatch class: from the stored row when editing, or from the request when adding.
 * It fills a UserDispatch with the days of the week and an optional extra parameter, so that
 * getParams gives the text to store, and then updates or inserts. On edit, any class_name in the
 * request is ignored.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.mail.bean.UserDispatch;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Сохранение рассылки договора cid: id (0 - новая рассылка класса class_name модуля mid), тема
 * title, адрес email, дни недели dw (значения 1 - 7, 1 - понедельник; ни одного - каждый день).
 * Параметры рассылки пишутся строками ключ=значение, как их читает UserDispatch; дополнительный
 * параметр наследника (getExtraParams) - код логина рассылки lid.
 */
public class ActionContractDispatchBaseEditorUpdate
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", 0 );
		// The empty default keeps trim from running on null.
		String email = getParameter( "email", "" ).trim();
		if( cid <= 0 )
		{
			throw new BGIllegalArgumentException();
		}
		if( !Utils.checkEmail( email ) )
		{
			throw new BGException( "Некорректный E-Mail!" );
		}

		String className = getParameter( "class_name" );
		if( id > 0 )
		{
			PreparedStatement ps = con.prepareStatement( "SELECT class_name FROM user_dispatch WHERE id=? AND cid=?" );
			ps.setInt( 1, id );
			ps.setInt( 2, cid );
			ResultSet rs = ps.executeQuery();
			// The row must belong to this contract too, so another contract's dispatch id is
			// reported as not found.
			className = rs.next() ? rs.getString( 1 ) : null;
			ps.close();
			if( className == null )
			{
				throw new BGException( "Рассылка не найдена: " + id );
			}
		}
		// A new dispatch without class_name skips instantiation and falls through to the same
		// "class not found" error.
		UserDispatch dispatch = className == null ? null : Utils.newInstance( className, UserDispatch.class );
		if( dispatch == null )
		{
			throw new BGException( "Класс рассылки не найден: " + className );
		}

		dispatch.setDaysOfWeek( request.getParameterValues( "dw" ) );
		StringBuilder extra = new StringBuilder();
		getExtraParams( extra );
		// An empty builder adds no lid; a non-empty one is trimmed before it is stored.
		if( extra.length() > 0 )
		{
			dispatch.setParam( "lid", extra.toString().trim() );
		}

		PreparedStatement ps;
		if( id > 0 )
		{
			// Both statements take title, email and params as parameters 1 to 3, so the shared
			// code below fills them; on update, mid and class_name stay unchanged.
			ps = con.prepareStatement( "UPDATE user_dispatch SET title=?, email=?, params=? WHERE id=? AND cid=?" );
			ps.setInt( 4, id );
			ps.setInt( 5, cid );
		}
		else
		{
			ps = con.prepareStatement( "INSERT INTO user_dispatch (title, email, params, cid, mid, class_name) VALUES (?, ?, ?, ?, ?, ?)" );
			ps.setInt( 4, cid );
			ps.setInt( 5, mid );
			ps.setString( 6, className );
		}
		ps.setString( 1, getParameter( "title", "" ) );
		ps.setString( 2, email );
		ps.setString( 3, dispatch.getParams() );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Дополнительный параметр рассылки наследника; пусто - нет.
	 */
	protected void getExtraParams( StringBuilder params )
	{
	}
}
