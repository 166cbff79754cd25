/*
 * Moves one login to another contract from a given day: it checks the parameters, derives the
 * close day, guards closed periods, performs the wrap through the login manager and then publishes
 * the login's state as re-read after the wrap.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.busevent.LoginChangedEvent;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Перенос логина lid в договор cid_to (объект object_id) с даты date: до этой даты логин
 * остается в своем договоре.
 */
public class ActionWrapLogin
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int lid = getIntParameter( "lid", -1 );
		int cidTo = getIntParameter( "cid_to", -1 );
		Date dateOpen = getDateParameter( "date" );
		if( lid <= 0 || cidTo <= 0 || dateOpen == null )
		{
			throw new BGIllegalArgumentException();
		}

		// The old contract keeps the login up to the day before the move; a date on the first of a
		// month gives the last day of the previous month as close.
		Calendar close = Calendar.getInstance();
		close.setTime( dateOpen );
		close.add( Calendar.DAY_OF_MONTH, -1 );
		Date dateClose = close.getTime();

		// Only the close day is checked against the closed period, and only when date checking is
		// enabled for this action.
		if( isDateCheckingEnabled( "ActionWrapLogin" ) && !checkDatesByClosedDate( null, dateClose ) )
		{
			throw new BGException( "Дата переноса логина попадает в закрытый период!" );
		}

		LoginManager lm = getLoginManager();
		Login login = lm.getLoginByID( lid );
		if( login == null )
		{
			throw new BGException( "Логин не найден" );
		}

		try
		{
			lm.wrapLogin( login, cidTo, getIntParameter( "object_id", 0 ), dateClose, dateOpen, userID );
		}
		catch( BaseException e )
		{
			throw new BGException( e.getMessage() );
		}

		// Re-read so the event carries the dates and status after the wrap, not the ones loaded
		// before it.
		login = lm.getLoginByID( lid );
		BillingEventBus.publish( new LoginChangedEvent( mid, lid, login.getDate1(), login.getDate2(), login.getStatus() ) );
	}
}
