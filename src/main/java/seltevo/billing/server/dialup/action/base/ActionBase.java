/*
 * Abstract dial-up action base that adds nothing to the call-module action base.
 */
package seltevo.billing.server.dialup.action.base;

public abstract class ActionBase
	extends seltevo.billing.server.call.action.base.ActionBase
{
	
}
