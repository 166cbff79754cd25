/*
 * Update step for the dial-up dispatch amount editor, with every behaviour inherited from its
 * base.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.server.contract.action.ActionContractDispatchBaseEditorUpdate;

public class ActionContactDispatchAmountDialUpEditorUpdate
	extends ActionContractDispatchBaseEditorUpdate
{
}
