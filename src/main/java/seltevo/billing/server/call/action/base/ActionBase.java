package seltevo.billing.server.call.action.base;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.call.bean.busevent.LoginChangedEvent;
import seltevo.billing.server.call.bean.event.LoginUpdateEvent;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.util.MonthPeriod;
import seltevo.billing.server.util.PswdGen;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

/**
 * Базовый класс действий модулей, работающих с логинами (общий модуль call).
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
	/**
	 * Менеджер логинов модуля, от имени которого выполняется действие.
	 */
	protected LoginManager getLoginManager()
	{
		return LoginManager.getLoginManager( module, con, mid );
	}

	/**
	 * Отчеты по сессиям модуля, от имени которого выполняется действие.
	 */
	protected ReportUtils getReportUtils()
	{
		return ReportUtils.getReportUtils( module, con, mid, moduleSetup );
	}

	/**
	 * Сохраняет логин: новый (id <= 0) получает следующий свободный номер и пароль (заданный или
	 * созданный по настройкам модуля), у существующего проверяется конфликт номера по датам.
	 * Смена пароля пишется в журнал; о смене логина сообщается скриптам и шине событий.
	 */
	protected void updateLogin( Login login, LoginManager lm )
		throws SQLException, BGException
	{
		String pswd = login.getPswd();
		if( login.getId() <= 0 )
		{
			String error = lm.checkLoginAvailable( moduleSetup );
			if( error != null )
			{
				throw new BGException( error );
			}
			if( isBlankString( pswd ) )
			{
				pswd = PswdGen.generatePassword( moduleSetup.getPasswordLengthAuto(), moduleSetup.getPasswordChars() );
				login.setPswd( pswd );
			}
			Login added = lm.addLogin( login, moduleSetup );
			if( added == null )
			{
				throw new BGException( "Ошибка добавления логина" );
			}
			lm.updatePassword( added.getId(), pswd, userID );
			login = added;
		}
		else
		{
			Login old = lm.getLoginByID( login.getId() );
			if( old == null )
			{
				throw new BGException( "Логин не найден" );
			}
			login.setLogin( old.getLogin() );
			String error = lm.checkLogin( login );
			if( error != null )
			{
				throw new BGException( error );
			}
			lm.updateLogin( login );
			if( !isBlankString( pswd ) && !pswd.equals( old.getPswd() ) )
			{
				lm.updatePassword( login.getId(), pswd, userID );
			}
		}

		EventProcessor.getProcessor().processEvent( con, new LoginUpdateEvent( userID, mid, login ) );
		BillingEventBus.publish( new LoginChangedEvent( mid, login.getId(), login.getDate1(), login.getDate2(), login.getStatus() ) );
	}

	/**
	 * Услуги договора в модуле: элементы item (id, sid, title, date1, date2, comment) под parent.
	 */
	protected void createElementServices( Element parent, int mid, int cid )
	{
		for( ContractService service : new ContractServiceManager( con ).getContractServiceList( cid, mid ) )
		{
			Element item = createElement( parent, "item" );
			item.setAttribute( "id", String.valueOf( service.getID() ) );
			item.setAttribute( "sid", String.valueOf( service.getServiceID() ) );
			item.setAttribute( "title", service.getServiceTitle() );
			item.setAttribute( "date1", formatDate( service.getDateFrom() ) );
			item.setAttribute( "date2", formatDate( service.getDateTo() ) );
			item.setAttribute( "comment", service.getComment() == null ? "" : service.getComment() );
		}
	}

	/**
	 * Месяц отчета из параметров year, month (с 1; по умолчанию текущий месяц) и дни месяца
	 * day_from, day_to (по умолчанию весь месяц).
	 */
	protected MonthPeriod getMonthPeriod()
	{
		Calendar now = new GregorianCalendar();
		int year = getIntParameter( "year", now.get( Calendar.YEAR ) );
		int month = getIntParameter( "month", now.get( Calendar.MONTH ) + 1 );
		int lastDay = new GregorianCalendar( year, month - 1, 1 ).getActualMaximum( Calendar.DAY_OF_MONTH );

		MonthPeriod result = new MonthPeriod();
		result.setData( year, month, Math.max( 1, getIntParameter( "day_from", 1 ) ),
			Math.min( lastDay, getIntParameter( "day_to", lastDay ) ) );
		return result;
	}

	/**
	 * Дни per текстом "дд.мм.гггг - дд.мм.гггг".
	 */
	protected String formatPeriod( MonthPeriod per )
	{
		return TimeUtils.formatPeriod( new GregorianCalendar( per.getYear(), per.getMonth() - 1, per.getDayFrom() ),
			new GregorianCalendar( per.getYear(), per.getMonth() - 1, per.getDayTo() ) );
	}
}
