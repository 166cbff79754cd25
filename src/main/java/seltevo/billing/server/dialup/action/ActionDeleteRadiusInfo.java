/*
 * Deletes the stored RADIUS attribute pairs of a module that match a given attribute name and
 * value exactly.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.dialup.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionDeleteRadiusInfo
	extends ActionBase
{
	public void doAction()
		throws SQLException,
			BGException
	{
		// This local mid, read from the request with a default of -1, hides the inherited module
		// id.
		int mid = getIntParameter("mid", -1);
		String atribut = getParameter("atribut");
		String value = getParameter("value");
		// All three columns must match, so only rows with that exact name and value for that
		// module are removed.
		String query = "DELETE FROM radius_pair where mid=? and pair_name=? and pair_value=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1,mid);
		ps.setString(2, atribut);
		ps.setString(3, value);
		ps.executeUpdate();
		ps.close();
	}
}
