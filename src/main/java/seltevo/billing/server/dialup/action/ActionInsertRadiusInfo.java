/*
 * Inserts one row into radius_pair holding the module id, attribute name and value taken from the
 * request parameters.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.dialup.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionInsertRadiusInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // Values are read straight from the request; a missing mid is inserted as -1.
        int mid = getIntParameter("mid", -1);
        String atribut = getParameter("atribut");
        String value = getParameter("value");

        String query = "INSERT INTO radius_pair ( mid, pair_name, pair_value ) VALUES ( ?, ?, ? )";
        PreparedStatement ps;
        ps = con.prepareStatement(query);
        try
        {
            ps.setInt(1, mid);
            ps.setString(2, atribut);
            ps.setString(3, value);
            ps.executeUpdate();
        }
        finally
        {
            // Closing in finally releases the statement even when the insert throws.
            ps.close();
        }
    }
}
