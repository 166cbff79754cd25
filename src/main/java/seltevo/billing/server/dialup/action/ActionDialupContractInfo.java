/*
 * Outputs a services element for a contract in a module when both ids are given.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.dialup.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionDialupContractInfo
	extends ActionBase
{

	public void doAction()
		throws SQLException,
			BGException
	{
		int mid = getIntParameter("mid", -1);
		int cid = getIntParameter("cid", -1);
		int loadList = getIntParameter("list", 1);
		// A missing or negative mid or cid produces no output at all.
		if ( mid < 0 || cid < 0)
		{
			return;
		}
		// list defaults to 1, so services are output unless the request sends another value.
		if ( loadList == 1)
		{
			Element services = createElement(rootNode, "services");
			createElementServices(services, mid, cid);
		}
	}
}
