/*
 * Lists the IP addresses bound to one login in the module's radius_pair_ip table, ordered by realm
 * and then ip. They are written as address/data/row elements, each with id, dotted ip, realm and a
 * period built from date1 and date2.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionIPAddress
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // The module id is required because it names the table being queried.
        if (mid <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        // A missing lid is bound as -1.
        int lid = getIntParameter("lid", -1);

        Element table = createElement(rootNode, "address");
        Element data = createElement(table, "data");
        // The table name is built from mid, and the login id is matched against that table's id
        // column.
        String query = "SELECT id, ip, realm, date1, date2 FROM radius_pair_ip_" + mid + " WHERE id=? ORDER BY realm, ip";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, lid);
        ps.executeQuery();
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            Element row = createElement(data, "row");
            row.setAttribute("id", rs.getString(1));
            row.setAttribute("ip", IPUtils.convertLongIpToString(rs.getLong(2)));
            row.setAttribute("realm", rs.getString(3));
            // The two date columns are joined into one period string by TimeUtils.formatPeriod.
            row.setAttribute("period", TimeUtils.formatPeriod(rs.getDate(4), rs.getDate(5)));
        }
        ps.close();
    }
}
