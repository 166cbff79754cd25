/*
 * Adds no members; all behaviour comes from the superclass, annotated with ActionConType 2.
 */
package seltevo.billing.server.dialup.action.web;

import seltevo.billing.server.ActionConType;

@ActionConType(2)
public class ActionShowLoginsBalance extends seltevo.billing.server.call.action.web.ActionShowLoginsBalance
{
	
}
