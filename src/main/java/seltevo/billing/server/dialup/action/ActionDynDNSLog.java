/*
 * Shows the parameter change log for one login of the current contract. It lists the contract's
 * logins into a separate element and finds the login whose id matches the lid request value. It
 * then passes just that login, the name filter and the user map to the parameter manager, which
 * writes the log data under rootNode.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.UserManager;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.dialup.bean.DialUpLoginParameterManager;

import java.sql.SQLException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActionDynDNSLog
	extends ActionBase
{

	public void doAction()
		throws SQLException,
			BGException
	{
		DialUpLoginParameterManager _manager = new DialUpLoginParameterManager(con, mid, moduleSetup);
		
		// This element gets null as its parent instead of rootNode, so the full login list serves
		// only as a lookup source.
		Element	logins = createElement(null, "logins");
		getLoginManager().loginsList(logins, cid);
		
		int lid =  getIntParameter("lid", -1);
		NodeList	loginList = logins.getChildNodes();
		Element	login, loginsDo, item, logs, data;
		String	name;
		for (int i = 0; i < loginList.getLength(); ++i)
		{
			login = (Element)loginList.item( i );
			// Each login's id attribute must be numeric; otherwise parseInt throws
			// NumberFormatException.
			int id = Integer.parseInt( login.getAttribute( "id" ) );
			// Only the login matching lid is used. When lid is -1 or not found, no logs element is
			// created.
			if (id != lid) continue;
			
			// The manager receives a single-item list holding only the chosen login's id and
			// title.
			loginsDo = createElement(null, "logins_do");
			item = loginsDo.getOwnerDocument().createElement("item");
			loginsDo.appendChild(item);
			item.setAttribute("id", String.valueOf(id));
			item.setAttribute("title", login.getAttribute("title"));
			
			logs = createElement(rootNode, "logs");			
			data = createElement(logs, "data");
			name = getParameter("name");
			_manager.getLogForLogins(data, loginsDo, name, (new UserManager(con)).getUsersMap());
			break;
		}
	}
}
