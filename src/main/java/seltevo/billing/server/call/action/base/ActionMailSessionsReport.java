/*
 * Checks the login, the module, the date range and the address. It then passes the login title and
 * the formatted period in a map, together with the raw dates and address, to the subclass's
 * sendSessions. If any check fails, an exception is thrown and sendSessions is not called.
 */
package seltevo.billing.server.call.action.base;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Отправка отчета по сессиям логина lid с date1 по date2 (дд.мм.гггг) на адрес mail;
 * письмо готовит MailReport модуля в sendSessions.
 */
public abstract class ActionMailSessionsReport
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int lid = getIntParameter( "lid", -1 );
		Calendar date1 = getDate( "date1", null );
		Calendar date2 = getDate( "date2", null );
		String email = getParameter( "mail" );
		// Equal dates pass, giving a one-day report; only date1 later than date2 is refused.
		if( lid <= 0 || mid <= 0 || date1 == null || date2 == null || date1.after( date2 ) )
		{
			throw new BGIllegalArgumentException();
		}
		if( !Utils.checkEmail( email ) )
		{
			throw new BGException( "Некорректный E-Mail!" );
		}

		// The map carries two keys, "login" and "period", for sendSessions to use in the message.
		Map<String, String> params = new HashMap<String, String>();
		params.put( "login", getLoginManager().getLoginTitle( lid ) );
		params.put( "period", TimeUtils.formatPeriod( date1, date2 ) );
		sendSessions( mid, lid, date1, date2, email, params );
	}

	protected abstract void sendSessions( int mid, int lid, Calendar date1, Calendar date2, String email, Map<String, String> params );
}
