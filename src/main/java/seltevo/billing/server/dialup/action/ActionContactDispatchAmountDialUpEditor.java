/*
 * Dial-up editor for contract dispatch amounts; it inherits all behaviour unchanged.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.server.contract.action.ActionContractDispatchBaseEditor;

public class ActionContactDispatchAmountDialUpEditor
	extends ActionContractDispatchBaseEditor
{
}
