package seltevo.billing.server.call.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.MaskUtils;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.mail.bean.UserDispatch;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Личный кабинет: рассылки договора на E-Mail с наработкой его логинов (DispatchLoginsAmount
 * модуля, таблица user_dispatch). email и дни недели dw (1 - понедельник, ни одного - каждый день) -
 * новая рассылка; delete - удаление рассылки договора с этим кодом.
 */
public class ActionDispatchAmount
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		if( cid <= 0 || mid <= 0 )
		{
			setWebParamsError();
			return;
		}

		String className = "seltevo.billing.server." + module + ".bean." + getDispatchName();
		int deleteId = getIntParameter( "delete", 0 );
		String email = getParameter( "email" );
		if( deleteId > 0 )
		{
			PreparedStatement ps = con.prepareStatement( "DELETE FROM user_dispatch WHERE id=? AND cid=? AND mid=? AND class_name=?" );
			ps.setInt( 1, deleteId );
			ps.setInt( 2, cid );
			ps.setInt( 3, mid );
			ps.setString( 4, className );
			ps.executeUpdate();
			ps.close();
		}
		else if( email != null )
		{
			UserDispatch dispatch = Utils.newInstance( className, UserDispatch.class );
			dispatch.setDaysOfWeek( request.getParameterValues( "dw" ) );
			if( !Utils.checkEmail( email ) )
			{
				setWebErrorMessage( "Некорректный E-Mail!" );
			}
			else if( setParams( dispatch ) )
			{
				PreparedStatement ps = con.prepareStatement( "INSERT INTO user_dispatch (cid, mid, class_name, title, email, params) VALUES (?, ?, ?, ?, ?, ?)" );
				ps.setInt( 1, cid );
				ps.setInt( 2, mid );
				ps.setString( 3, className );
				ps.setString( 4, getDispatchTitle() );
				ps.setString( 5, email.trim() );
				ps.setString( 6, dispatch.getParams() );
				ps.executeUpdate();
				ps.close();
			}
		}

		Element dispatches = createElement( rootNode, "dispatches" );
		PreparedStatement ps = con.prepareStatement( "SELECT id, title, email, params FROM user_dispatch WHERE cid=? AND mid=? AND class_name=? ORDER BY id" );
		ps.setInt( 1, cid );
		ps.setInt( 2, mid );
		ps.setString( 3, className );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			UserDispatch dispatch = Utils.newInstance( className, UserDispatch.class );
			dispatch.setParams( rs.getString( 4 ) );
			Element item = createElement( dispatches, "item" );
			item.setAttribute( "id", rs.getString( 1 ) );
			item.setAttribute( "title", rs.getString( 2 ) );
			item.setAttribute( "email", rs.getString( 3 ) );
			item.setAttribute( "dw", new MaskUtils( 1, 7 ).longToString( Utils.parseLong( dispatch.getParam( "dw", "" ), 0 ) ) );
			addInfo( item, dispatch );
		}
		ps.close();
	}

	/**
	 * Класс рассылки в пакете bean модуля.
	 */
	protected String getDispatchName()
	{
		return "DispatchLoginsAmount";
	}

	/**
	 * Тема писем рассылки.
	 */
	protected String getDispatchTitle()
	{
		return "Наработка логинов";
	}

	/**
	 * Параметры новой рассылки помимо дней недели; false - рассылка не добавляется.
	 */
	protected boolean setParams( UserDispatch dispatch )
	{
		return true;
	}

	/**
	 * Атрибуты рассылки в списке помимо кода, темы, адреса и дней недели.
	 */
	protected void addInfo( Element item, UserDispatch dispatch )
	{
	}
}
