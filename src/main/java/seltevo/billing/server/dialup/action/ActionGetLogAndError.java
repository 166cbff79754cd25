/*
 * Dial-up version of the shared log-and-error action, in which addData turns each row of a session
 * result set into a "row" element. It formats dates, duration, cost, phone numbers, traffic and IP
 * address. Columns are read by label, including table-qualified ones such as t1.status and
 * t2.title, so the query feeding rs must expose those labels. Traffic is scaled according to the
 * inherited units field.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.IPUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionGetLogAndError
        extends seltevo.billing.server.call.action.base.ActionGetLogAndError
{
    @Override
    protected void addData(ResultSet rs, Element parent)
            throws SQLException
    {
        int time;
        float cost;
        int scale;
        while (rs.next())
        {
            Element element = createElement(parent, "row");
            // The "id" attribute carries the lr column, while the session's own id goes to
            // record_id.
            element.setAttribute("id", rs.getString("lr"));
            element.setAttribute("record_id", rs.getString("id"));
            element.setAttribute("cid", rs.getString("t2.id"));
            element.setAttribute("contract", rs.getString("t2.title")+" ( "+rs.getString("login_name")+" )");
            element.setAttribute("comment", rs.getString("t2.comment"));
            // act is "true" only when the status column is 0.
            element.setAttribute("act", String.valueOf(rs.getInt("t1.status")==0));
            
            Timestamp session_start = rs.getTimestamp("session_start");
            element.setAttribute("session_start", formatFullDate(session_start));
            
            Timestamp session_stop = rs.getTimestamp("session_stop");
            element.setAttribute("session_stop", formatFullDate(session_stop));
            
            time = rs.getInt("session_time");
            element.setAttribute("session_time", ServerUtils.formatSessionTime(time));
            
            cost = rs.getFloat("session_cost");
            element.setAttribute("session_cost", Utils.formatSessionCost(cost));
            
            element.setAttribute("from_to", Utils.formatPhoneNumber(rs.getString("from_number"))
                    + " / "
                    + Utils.formatPhoneNumber(rs.getString("to_number")));
            
            BigDecimal in = rs.getBigDecimal("input_octets");
            BigDecimal out = rs.getBigDecimal("output_octets");
            // scale is reset for every row: 0 for raw octets, 2 once traffic is divided into gb or
            // mb.
            scale = 0;
            
            
            // "gb" divides by 1073741824 and "mb" by 1048576; any other value, null included,
            // keeps raw octets. For example, 3221225472 octets become 3 in gb.
            if ("gb".equals(units))
            {
                in = in.divide(BigDecimal.valueOf(1024*1024*1024));
                out = out.divide(BigDecimal.valueOf(1024*1024*1024));
                scale = 2;
            }
            else if ("mb".equals(units))
            {
                in = in.divide(BigDecimal.valueOf(1024*1024));
                out = out.divide(BigDecimal.valueOf(1024*1024));
                scale = 2;
            }
            
            element.setAttribute("in", Utils.formatBigDecimal(in, scale));
            element.setAttribute("out", Utils.formatBigDecimal(out, scale));
            // The numeric address column is converted to dotted text.
            element.setAttribute("ipaddr", IPUtils.convertLongIpToString(rs.getLong("ipaddr")));
        }
    }
}
