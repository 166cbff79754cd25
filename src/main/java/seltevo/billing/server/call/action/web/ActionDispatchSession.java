/*
 * Reuses the parent's delete, add and list flow and swaps in its own class name and title through
 * the overrides. setParams ties a new dispatch to a login of this contract, and addInfo shows that
 * login in each list item. doAction appends the contract's logins so the page can offer a choice.
 */
package seltevo.billing.server.call.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.bean.DispatchLoginSessions;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.mail.bean.UserDispatch;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Личный кабинет: рассылки договора на E-Mail с сессиями его логина lid за месяц
 * (DispatchLoginSessions модуля); остальное - как у рассылки наработки.
 */
public class ActionDispatchSession
	extends ActionDispatchAmount
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		super.doAction();
		// Repeats the parent's guard: the parent has already reported the parameter error and
		// returned, so the list is skipped.
		if( cid > 0 && mid > 0 )
		{
			getLoginManager().loginsList( createElement( rootNode, "logins" ), cid );
		}
	}

	@Override
	protected String getDispatchName()
	{
		return "DispatchLoginSessions";
	}

	@Override
	protected String getDispatchTitle()
	{
		return "Сессии логина";
	}

	@Override
	protected boolean setParams( UserDispatch dispatch )
	{
		// A missing lid, or one belonging to another contract, makes this return false, and the
		// parent then skips the insert.
		int lid = getIntParameter( "lid", 0 );
		Login login = getLoginManager().getLoginByID( lid );
		if( login == null || login.getCid() != cid )
		{
			setWebParamsError();
			return false;
		}
		((DispatchLoginSessions)dispatch).setLoginID( lid );
		return true;
	}

	@Override
	protected void addInfo( Element item, UserDispatch dispatch )
	{
		int lid = ((DispatchLoginSessions)dispatch).getLoginID();
		item.setAttribute( "lid", String.valueOf( lid ) );
		item.setAttribute( "login", getLoginManager().getLoginTitle( lid ) );
	}
}
