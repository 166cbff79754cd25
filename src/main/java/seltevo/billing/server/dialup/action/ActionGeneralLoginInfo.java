/*
 * Outputs one login's fields and its aliases for a module, with both ids taken from the request.
 * Both values must be non-negative, or nothing is output. The login table and the alias table are
 * chosen per module by adding mid to their names. For example, mid 3 reads user_login_3 and
 * user_alias_3.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGeneralLoginInfo
	extends ActionBase
{
	public void doAction()
		throws SQLException,
			BGException
	{
		int mid = getIntParameter("mid", -1);
		int lid = getIntParameter("lid", -1);
		if ( mid < 0 || lid < 0)
		{
			return;
		}
		
		Element login = createElement( rootNode , "login" );

		// The table name is built from the module id, while the login id is passed as a bound
		// parameter.
		String query = "SELECT * FROM user_login_"+mid+" WHERE id=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, lid);
		ResultSet rs = ps.executeQuery();
		// If several rows match, the last one's values win. With no row, the login element keeps
		// only the alias attribute.
		while( rs.next() )
		{
			login.setAttribute("login", rs.getString("login"));
			login.setAttribute("date1", formatDate( rs.getDate("date1") ));
			login.setAttribute("date2", formatDate( rs.getDate("date2") ));
			login.setAttribute("status", rs.getString("status"));
			login.setAttribute("session", rs.getString("session"));
			login.setAttribute("comment", rs.getString("comment"));
			login.setAttribute("object_id", rs.getString("object_id"));
		}
		rs.close();
		ps.close();

		//login alias
		StringBuffer	buf = new StringBuffer();

		// Aliases are joined with single spaces. For example, rows "a" and "b" give "a b". With no
		// rows, the attribute is an empty string.
		query = "SELECT login_alias FROM user_alias_"+mid+" WHERE login_id=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, lid);
		rs = ps.executeQuery();
		while( rs.next() )
		{
			if (buf.length() > 0) buf.append(' ');
			buf.append(rs.getString(1));
		}
		rs.close();
		ps.close();
		login.setAttribute("alias", buf.toString());

	}
}
