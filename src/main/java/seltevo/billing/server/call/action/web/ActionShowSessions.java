package seltevo.billing.server.call.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.util.MonthPeriod;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Личный кабинет: логины договора и их сессии за месяц (year, month, day_from, day_to) с итогами;
 * lid - только сессии этого логина договора.
 */
public class ActionShowSessions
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

		MonthPeriod per = getPeriodByYearsAndDays();
		int lid = getIntParameter( "lid", 0 );
		List<Integer> lids = new ArrayList<Integer>();
		for( Login login : getLoginManager().getContractLogins( cid ) )
		{
			if( lid <= 0 || login.getId() == lid )
			{
				lids.add( login.getId() );
			}
		}

		getLoginManager().loginsList( createElement( rootNode, "logins" ), cid );
		ReportUtils ru = getReportUtils();
		Element sessions = createElement( rootNode, "sessions" );
		sessions.setAttribute( "period", formatPeriod( per ) );
		ru.addSessions( sessions, lids, per, false, null, "*", null );
		ru.addSums( createElement( rootNode, "sums" ), lids, per, null );
	}

	/**
	 * Месяц и дни отчета из параметров year, month, day_from, day_to (по умолчанию - текущий месяц).
	 */
	protected MonthPeriod getPeriodByYearsAndDays()
	{
		return getMonthPeriod();
	}
}
