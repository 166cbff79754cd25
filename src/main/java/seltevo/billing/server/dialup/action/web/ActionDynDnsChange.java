/*
 * Shows each login of contract cid with its "dialup.dns" parameter and a change log, and saves
 * edits when the request carries "save". doAction creates the parameter manager, applies any
 * submitted dns_<loginId> values, and then calls setData. Both renderers, the XSLT one and the
 * request-map one, read the same manager and the contract's login list. Each saved value is
 * checked against the contract's own login ids. Only values that the manager reports as saved are
 * written to the log.
 */
package seltevo.billing.server.dialup.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.UserManager;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.dialup.bean.DialUpLoginParameter;
import seltevo.billing.server.dialup.bean.DialUpLoginParameterManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActionDynDnsChange extends ActionBase
{
	/**
	 * Assigned in dynDnsChange before setData; both renderers dereference it, so it must be
	 * created first.
	 */
	private DialUpLoginParameterManager paramUtils = null;

	public void doAction() throws SQLException, BGException
	{
		dynDnsChange();
	}

	private void dynDnsChange() throws SQLException, BGException
	{
		// A negative module id returns without saving or rendering anything.
		if(mid < 0)
			return;

		paramUtils = new DialUpLoginParameterManager(con, mid, moduleSetup);
		String save = getParameter("save", null);

		if (save != null)
		{
			Set<Integer> contractLoginIds = getContractLoginIds();
			Enumeration names = request.getParameterNames();
			while (names.hasMoreElements())
			{
				String name = (names.nextElement()).toString();
				// The login id is read from character 4 onward, so a parameter named dns_12
				// targets login 12.
				if (name.indexOf("dns_") != -1)
				{
					int lid = Integer.parseInt(name.substring(4));
					// Ids not among this contract's logins are skipped, so a request cannot change
					// logins of other contracts.
					if(!contractLoginIds.contains(lid))
						continue;
					String val = request.getParameter(name);
					if(paramUtils.saveLoginParameter(lid, "dialup.dns", val))
						paramUtils.writeLog(lid, "dialup.dns", val, -1);
				}
			}

			dataMap.put("status","ok");
		}
		setData();
	}

	/**
	 * Checked failures from the login manager are rethrown unchecked, which aborts the save loop.
	 */
	private Set<Integer> getContractLoginIds()
	{
		Set<Integer> ids = new HashSet<Integer>();
		try
		{
			for(Login login : getLoginManager().getContractLogins(cid))
				ids.add(login.getId());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return ids;
	}

	@Override
	protected void setDataForXslt()
	{
		try
		{
			Element el_logins = createElement(rootNode, "logins");
			getLoginManager().loginsList(el_logins, cid);

			NodeList list = el_logins.getElementsByTagName("item");
			for (int i = 0; i < list.getLength(); ++i)
			{
				Element element = (Element)list.item(i);
				int lid = Integer.parseInt(element.getAttribute("id"));

				Map<String, DialUpLoginParameter> parameters = paramUtils.getLoginParameter(lid);
				DialUpLoginParameter param = parameters.get("dialup.dns");
				// A login without the parameter is shown as "false"; a stored value is
				// lower-cased, so "True" becomes "true".
				if (param == null)
					element.setAttribute("dns", "false");
				else
					element.setAttribute("dns", param.getValue().toLowerCase());
			}

			Element el_dnsLogins = createElement(rootNode, "dnslogs");
			paramUtils.getLogForLogins(el_dnsLogins, el_logins, "dialup.dns", new UserManager(con).getUsersMap());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void setDataToRequest()
	{
		dataMap.put("module", module);
		dataMap.put("mid", mid);

		try
		{
			List<String[]> loginList = new ArrayList<String[]> ();
			for(Login login : getLoginManager().getContractLogins(cid))
			{
				// Each row holds the id, "login[comment]" and the dns flag, for example {"5",
				// "user1[office]", "true"}.
				String[] loginRow = new String[3];
				loginRow[0] = String.valueOf(login.getId());
				loginRow[1] = login.getLogin() + "[" + login.getComment() + "]";

				Map<String, DialUpLoginParameter> parameters = paramUtils.getLoginParameter(login.getId());
				DialUpLoginParameter param = parameters.get("dialup.dns");
				if (param == null)
					loginRow[2] = "false";
				else
					loginRow[2] = param.getValue().toLowerCase();

				loginList.add(loginRow);
			}

			dataMap.put("loginList", loginList);
			paramUtils.getLogForLogins(dataMap, loginList, "dialup.dns", new UserManager(con).getUsersMap());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
