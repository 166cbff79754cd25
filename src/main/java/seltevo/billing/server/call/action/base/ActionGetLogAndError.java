/*
 * Builds one month's report for the module as two XML elements. "log" holds session rows from the
 * month's session table, joined to their logins and contracts; the subclass's addData writes those
 * rows. "errors" holds refused authorizations from the month's RADIUS log, written here directly.
 * Both queries use the month and day range from getMonthPeriod. A month whose table does not exist
 * leaves its element empty rather than failing.
 */
package seltevo.billing.server.call.action.base;

import seltevo.billing.common.BGException;
import seltevo.billing.server.util.MonthPeriod;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Журнал сессий модуля за месяц (year, month, day_from, day_to) с договорами и логинами и
 * отказы авторизации (журнал RADIUS) за те же дни. Трафик - в единицах units (gb, mb, иначе байты).
 */
public abstract class ActionGetLogAndError
	extends ActionBase
{
	/**
	 * Set from the request at the start of each doAction, before addData runs; null when the
	 * parameter is absent.
	 */
	protected String units;

	@Override
	public void doAction()
		throws SQLException, BGException
	{
		// mid goes into the login and log table names below, so a missing module id is rejected
		// before any SQL is built.
		if( mid <= 0 )
		{
			throw new BGIllegalArgumentException();
		}
		units = getParameter( "units" );
		MonthPeriod per = getMonthPeriod();
		// First day of the requested month; it only selects the per-month tables, while the day
		// range is applied in the WHERE clauses.
		Date month = new GregorianCalendar( per.getYear(), per.getMonth() - 1, 1 ).getTime();

		Element log = createElement( rootNode, "log" );
		String table = ServerUtils.getModuleMonthTableName( "log_session", month, mid );
		if( ServerUtils.tableExists( con, table ) )
		{
			// The LEFT JOINs keep sessions whose login or contract row is gone, with null contract
			// columns. DAYOFMONTH with BETWEEN is inclusive: day_from 5 and day_to 10 keep
			// sessions started on days 5 through 10.
			PreparedStatement ps = con.prepareStatement( "SELECT t1.*, t2.id, t2.title, t2.comment FROM " + table + " AS t1 " +
				"LEFT JOIN user_login_" + mid + " AS t3 ON t3.id=t1.lid LEFT JOIN contract AS t2 ON t2.id=t3.cid " +
				"WHERE DAYOFMONTH(t1.session_start) BETWEEN ? AND ? ORDER BY t1.session_start, t1.id" );
			ps.setInt( 1, per.getDayFrom() );
			ps.setInt( 2, per.getDayTo() );
			addData( ps.executeQuery(), log );
			ps.close();
		}

		Element errors = createElement( rootNode, "errors" );
		table = ServerUtils.getModuleMonthTableName( "log_radius", month, mid );
		if( ServerUtils.tableExists( con, table ) )
		{
			// Only rows with a positive result are listed as errors.
			PreparedStatement ps = con.prepareStatement( "SELECT id, dt, result, packet FROM " + table +
				" WHERE result>0 AND DAYOFMONTH(dt) BETWEEN ? AND ? ORDER BY dt, id" );
			ps.setInt( 1, per.getDayFrom() );
			ps.setInt( 2, per.getDayTo() );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Element row = createElement( errors, "row" );
				row.setAttribute( "id", rs.getString( 1 ) );
				row.setAttribute( "dt", formatFullDate( rs.getTimestamp( 2 ) ) );
				row.setAttribute( "result", rs.getString( 3 ) );
				row.setAttribute( "packet", rs.getString( 4 ) );
			}
			ps.close();
		}
	}

	/**
	 * Строки журнала сессий (rs) под parent.
	 */
	protected abstract void addData( ResultSet rs, Element parent )
		throws SQLException;
}
