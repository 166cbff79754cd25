package seltevo.billing.server.dialup.action;

import seltevo.billing.server.contract.action.ActionContractDispatchBaseEditorUpdate;

public class ActionContractDispatchLoginSessionDialUpEditorUpdate 
	extends ActionContractDispatchBaseEditorUpdate{
	
	/**
	 * добавление к параметру содержащих дополнительные параметры user id логина id  
	 */
	protected void getExtraParams(StringBuilder params) {
		params.insert(0, getParameter("lid", ""));
	}
}
