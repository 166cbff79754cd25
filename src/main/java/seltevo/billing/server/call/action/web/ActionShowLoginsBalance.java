package seltevo.billing.server.call.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.util.MonthPeriod;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Личный кабинет: наработка логинов договора за месяц (year, month, day_from, day_to) - число
 * сессий, время, стоимость и трафик по каждому логину и итоги.
 */
public class ActionShowLoginsBalance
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

		MonthPeriod per = getMonthPeriod();
		Element amounts = createElement( rootNode, "amounts" );
		amounts.setAttribute( "period", formatPeriod( per ) );
		getReportUtils().addLoginsAmounts( per, cid, amounts, module, null );
	}
}
