/*
 * Looks up a dial-up login from RADIUS-style User-Name and User-Password request values. It
 * outputs the contract id, session limit and module of an active, currently valid login, plus the
 * login's stored attribute pairs. A name starting with a digit is taken as the login id itself;
 * any other name is resolved through the alias table.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.dialup.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionGetContract
	extends ActionBase
{
	public void doAction()
		throws SQLException,
			BGException
	{
		String	user_name = getParameter("User-Name");
		String password = getParameter("User-Password");
	
		// Names shorter than two characters, or a missing password, end the request with no
		// output.
		if ( user_name == null || user_name.length()<2 || password==null )
		{
			return;
		}	
		
		int loginId = 0;
		// For example, "1234" is used directly as login id 1234 with 0 as the fallback. A name
		// starting with a letter is looked up as an alias, and the last matching row wins.
		if ( !Character.isDigit(user_name.charAt(0))  )
		{
			String query = "SELECT du_id FROM dialup_user_alias where login_alias=?";	
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, user_name);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				loginId = rs.getInt(1);
			}
			rs.close();
			ps.close();
		}
		else
			loginId = Utils.parseInt(user_name,0);

		// Id 0 means no login was resolved, so nothing is output.
		if ( loginId == 0 )
		{
			return;
		}
		
		// The contract element is created before the credentials are checked. A wrong password, a
		// non-zero status or a date outside date1 to date2 leaves it without attributes.
		Element contract = createElement( rootNode , "contract" );
		// A null date1 or date2 leaves that side of the validity window open.
		String query = "SELECT cid, session, mid FROM dialup_user WHERE  id=? and pswd=? and status=0 and ( isNull(date1) or date1<=now() ) and ( isNull(date2) or date2>=now() )";	
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, loginId );
		ps.setString(2, password );
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			contract.setAttribute("cid", rs.getString(1));
			contract.setAttribute("max_session", rs.getString(2));
			contract.setAttribute("mid", rs.getString(3));
		}
		rs.close();
		ps.close();

		Element avpair = 
		createElement( rootNode , "avpair" );
		// The attribute pairs are read by login id and written as name and value pair children
		// under avpair.
		query = "SELECT pair_name, pair_value FROM dialup_radius_pair where du_id=?";	
		ps = con.prepareStatement(query);
		ps.setInt(1, loginId );
		rs = ps.executeQuery();
		while (rs.next()) {
			Element pair = createElement( avpair , "pair" );
			pair.setAttribute( "name",rs.getString(1)  );
			pair.setAttribute( "value",rs.getString(2) );
		}
		rs.close();
		ps.close();
	}
}
