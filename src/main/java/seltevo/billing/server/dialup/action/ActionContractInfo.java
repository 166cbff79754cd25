/*
 * Dial-up contract info action that reuses the call module's implementation with no changes.
 */
package seltevo.billing.server.dialup.action;

public class ActionContractInfo
	extends seltevo.billing.server.call.action.ActionContractInfo
{
}
