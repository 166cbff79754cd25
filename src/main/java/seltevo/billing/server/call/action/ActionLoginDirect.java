/*
 * Per-number call summary for logins: doAction checks the login and module ids, then direct
 * queries the module's sessions for the requested month period and adds one row per called number,
 * busiest first. direct takes a list, so callers can report several logins together.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.util.MonthPeriod;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Направления логина lid за месяц (year, month, day_from, day_to): число сессий, время и
 * стоимость по каждому вызываемому номеру (to_number). Шаблон отчета - getDefaultXslt().
 */
public class ActionLoginDirect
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
		direct( getMonthPeriod(), Collections.singletonList( lid ) );
	}

	/**
	 * Отчет в rootNode: directs (строки row: to_number, count, time, cost) по логинам lids.
	 */
	public void direct( MonthPeriod per, List<Integer> lids )
		throws SQLException
	{
		rootNode.setAttribute( "xslt", getDefaultXslt() );

		Element directs = createElement( rootNode, "directs" );
		directs.setAttribute( "period", formatPeriod( per ) );
		// Sessions are grouped by to_number; ORDER BY 2 DESC, 1 sorts by session count, highest
		// first, then by number.
		ResultSet rs = getReportUtils().selectSomthFromSessions( lids, per, "to_number, COUNT(id), SUM(session_time), SUM(session_cost)",
			null, " GROUP BY to_number", " ORDER BY 2 DESC, 1", null );
		// A null result leaves an empty directs element with only its period.
		if( rs == null )
		{
			return;
		}
		while( rs.next() )
		{
			Element row = createElement( directs, "row" );
			row.setAttribute( "to_number", Utils.maskNull( rs.getString( 1 ) ) );
			row.setAttribute( "count", String.valueOf( rs.getInt( 2 ) ) );
			row.setAttribute( "time", ServerUtils.formatSessionTime( rs.getInt( 3 ) ) );
			row.setAttribute( "cost", Utils.formatCost( rs.getFloat( 4 ) ) );
		}
		// Closing the statement also closes the result set the helper opened on it.
		rs.getStatement().close();
	}

	protected String getDefaultXslt()
	{
		return module + "_login_direct.xsl";
	}
}
