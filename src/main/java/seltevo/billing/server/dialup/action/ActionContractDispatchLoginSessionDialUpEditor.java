/*
 * Adds the contract's module logins to the dispatch editor's parameter element, and marks the
 * login already stored in an existing dispatch so it can be shown as selected.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.CommonDispatchUtils;
import seltevo.billing.server.contract.action.ActionContractDispatchBaseEditor;
import seltevo.billing.server.dialup.bean.DialUpLoginManager;
import seltevo.billing.server.mail.bean.UserDispatch;

import org.w3c.dom.Element;

public class ActionContractDispatchLoginSessionDialUpEditor 
	extends ActionContractDispatchBaseEditor
{
	protected void setExtraParams(Element param, UserDispatch userDispatch) 
	{
		// The module id comes from the request and defaults to -1 when absent.
		int mid = getIntParameter("mid", -1);
		DialUpLoginManager dlm = new DialUpLoginManager(con, mid);
		Element logins = createElement(param, "logins");
		
		// A new dispatch has no stored params, so there is no login to preselect.
		if (userDispatch != null){
			param.setAttribute("selLID", CommonDispatchUtils.getParametLID(userDispatch.getParams()));
		}
		
		dlm.loginsList(logins, cid);
	}


}
