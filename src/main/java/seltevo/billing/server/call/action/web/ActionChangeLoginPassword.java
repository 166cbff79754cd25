/*
 * For the contract in the session, it can change the password of one of that contract's logins. It
 * then always lists the contract's logins under "logins", so the page shows the list after a
 * success and after an error.
 */
package seltevo.billing.server.call.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;

import java.sql.SQLException;

/**
 * Личный кабинет: логины договора; при lid - новый пароль pswd этого логина договора
 * (смена пишется в журнал log_login_pswd).
 */
public class ActionChangeLoginPassword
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

		LoginManager lm = getLoginManager();
		int lid = getIntParameter( "lid", 0 );
		if( lid > 0 )
		{
			Login login = lm.getLoginByID( lid );
			String pswd = getParameter( "pswd" );
			// Checking the login's cid against the session contract stops a password change on
			// another contract's login; an unknown lid gives the same error.
			if( login == null || login.getCid() != cid )
			{
				setWebParamsError();
			}
			else if( isBlankString( pswd ) )
			{
				setWebErrorMessage( "Пароль не может быть пустым" );
			}
			else
			{
				lm.updatePassword( lid, pswd, userID );
				createElement( rootNode, "changed" ).setAttribute( "login", String.valueOf( login.getLogin() ) );
			}
		}
		// Runs after every branch of the lid handling, including the error ones.
		lm.loginsList( createElement( rootNode, "logins" ), cid );
	}
}
