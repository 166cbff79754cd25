/*
 * Returns up to 50 of the latest sessions of one login in the current month, newest first. They
 * are written into table/data rows by ReportUtils.addSessions.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.util.MonthPeriod;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

@ActionConType(2)
public class ActionLoginConnectLog
    extends seltevo.billing.server.call.action.base.ActionLoginConnectLog
{
    @Override
    public void doAction()
        throws SQLException
    {
        int id = getIntParameter("id", -1);
        GregorianCalendar now = new GregorianCalendar();
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        
        MonthPeriod per = new MonthPeriod();
        // The month is adding 1 because Calendar months start at 0; the day range 1 to 31 is
        // passed whatever the month's length.
        per.setData(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1, 31);
        
        // последние 50 сессий за текущий месяц
        ReportUtils lu = getReportUtils();

        // All columns are selected, ordered by start time descending and capped by the LIMIT
        // clause; a null result means nothing is written.
        ResultSet rs = lu.selectSomthFromSessions(id, per, "*", "ORDER BY session_start DESC ", null, null, " LIMIT 50");
        if (rs != null)
        {
            try
            {
            lu.addSessions(rs, data);
            }
            finally
            {
                // The statement behind rs is closed after its rows have been copied, even if
                // copying throws.
                rs.getStatement().close();
            }
        }
    }
}
