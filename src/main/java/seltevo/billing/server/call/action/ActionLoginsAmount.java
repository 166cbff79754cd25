package seltevo.billing.server.call.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.util.MonthPeriod;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Наработка логинов договора cid за месяц (year, month, day_from, day_to): число сессий, время,
 * стоимость и трафик по каждому логину и итоги. Шаблон отчета - getDefaultXslt().
 */
public class ActionLoginsAmount
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		if( cid <= 0 || mid <= 0 )
		{
			throw new BGIllegalArgumentException();
		}
		amounts( getMonthPeriod(), cid );
	}

	/**
	 * Отчет в rootNode: amounts (строки row логинов, итоги - атрибуты и элементы traffic).
	 */
	public void amounts( MonthPeriod per, int cid )
		throws SQLException
	{
		rootNode.setAttribute( "xslt", getDefaultXslt() );

		Element amounts = createElement( rootNode, "amounts" );
		amounts.setAttribute( "period", formatPeriod( per ) );
		getReportUtils().addLoginsAmounts( per, cid, amounts, module, null );
	}

	protected String getDefaultXslt()
	{
		return module + "_logins_amount.xsl";
	}
}
