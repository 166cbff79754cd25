package seltevo.billing.server.call.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.util.MonthPeriod;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Сессии логина lid за месяц (year, month, day_from, day_to): время, стоимость и трафик каждой
 * сессии и итоги. Шаблон отчета - getDefaultXslt(), при csv=1 - getDefaultXsltCsv().
 */
public class ActionLoginSessions
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int lid = getIntParameter( "lid", -1 );
		if( lid <= 0 || mid <= 0 )
		{
			throw new BGIllegalArgumentException();
		}
		sessions( getMonthPeriod(), lid );
	}

	/**
	 * Отчет в rootNode: sessions (строки row) и sums (итоги).
	 */
	public void sessions( MonthPeriod per, int lid )
		throws SQLException
	{
		rootNode.setAttribute( "xslt", getIntParameter( "csv", 0 ) == 1 ? getDefaultXsltCsv() : getDefaultXslt() );

		ReportUtils ru = getReportUtils();
		List<Integer> lids = Collections.singletonList( lid );
		Element sessions = createElement( rootNode, "sessions" );
		sessions.setAttribute( "login", ru.getLoginManager().getLoginTitle( lid ) );
		sessions.setAttribute( "period", formatPeriod( per ) );
		ru.addSessions( sessions, lids, per, false, null, "*", null );
		ru.addSums( createElement( rootNode, "sums" ), lids, per, null );
	}

	protected String getDefaultXslt()
	{
		return module + "_login_sessions.xsl";
	}

	protected String getDefaultXsltCsv()
	{
		return module + "_login_sessions_csv.xsl";
	}
}
