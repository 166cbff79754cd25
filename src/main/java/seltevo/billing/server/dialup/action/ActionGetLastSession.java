/*
 * Finds the most recent session of one login by searching monthly session tables backwards from
 * date_to to date_from, and writes the first row found as a "session" element under rootNode.
 * Parameters are read and validated first. For each month, a table name is built from dateTo and
 * the module id, the table is queried only if it exists, and dateTo then moves back one month.
 * Nothing is added to the output when no searched month holds a session for the login.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.dialup.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Получить последнюю сессию заданного интернет-логина.
 */
@ActionConType(2)
public class ActionGetLastSession
    extends ActionBase {

    @Override
    public void doAction()
        throws SQLException, BGException {

        // The -1 default makes a missing login_id fail the check below.
        int loginId = getIntParameter("login_id", -1);

        Calendar dateFrom = getDate("date_from", null);
        // When date_to is absent the search starts from the current month.
        Calendar dateTo = getDate("date_to", new GregorianCalendar());

        // mid comes from the base class; non-positive ids, a missing date_from or a date_to
        // earlier than date_from are all rejected before any table is touched.
        if (mid <= 0 || loginId <= 0 || dateFrom == null || TimeUtils.dateBefore(dateTo, dateFrom)) {
            throw new BGIllegalArgumentException();
        }

        // The per-module NAS table is left-joined, so sessions with no matching NAS row are still
        // returned, with a null nas attribute.
        String nasTableName = "nas_" + mid;

        // Each pass checks the month of dateTo and then steps dateTo back a month, so the newest
        // month is searched first and the loop ends once monthsDelta turns negative.
        while (TimeUtils.monthsDelta(dateFrom, dateTo) >= 0) {
            String sessionTableName = ServerUtils.getModuleMonthTableName(
                    "log_session", TimeUtils.convertCalendarToDate(dateTo), mid);
            // Months with no session table are skipped instead of making the query fail.
            if (ServerUtils.tableExists(con, sessionTableName)) {
                String query = "SELECT session.id, session_start, session_stop, login_name, session.ipaddr," +
                               " from_number, to_number, nas.identifier, session.lr FROM "
                               + sessionTableName + " AS session " + "LEFT JOIN " + nasTableName + " AS nas"
                               + " ON session.nas_id=nas.id " + "WHERE session.lid=? ";
                // The highest session id in the month is taken as the last session.
                query += "ORDER BY session.id DESC LIMIT 1";
                PreparedStatement ps = con.prepareStatement(query);
                try {
                    ps.setInt(1, loginId);

                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        // pos walks the columns in SELECT order, so adding or reordering columns
                        // in the query needs the same change here.
                        int pos = 1;
                        Element sessionData = createElement(rootNode, "session");
                        sessionData.setAttribute("id", rs.getString(pos++));
                        sessionData.setAttribute("session_start", TimeUtils.formatFullDate(rs.getTimestamp(pos++)));
                        sessionData.setAttribute("session_stop", TimeUtils.formatFullDate(rs.getTimestamp(pos++)));
                        sessionData.setAttribute("login_name", rs.getString(pos++));
                        // The address is stored as a number and written as dotted text.
                        sessionData.setAttribute("ipaddr", IPUtils.convertLongIpToString(rs.getLong(pos++)));
                        sessionData.setAttribute("from_number", rs.getString(pos++));
                        sessionData.setAttribute("to_number", rs.getString(pos++));
                        sessionData.setAttribute("nas", rs.getString(pos++));
                        sessionData.setAttribute("lr", rs.getString(pos++));
                        // Returning ends the month search at the first hit; the finally block
                        // still closes the statement.
                        return;
                    }
                } finally {
                    ps.close();
                }
            }
            dateTo.add(Calendar.MONTH, -1);
        }
    }
}
