/*
 * Dial-up copy of the call-module password change action, without overrides.
 */
package seltevo.billing.server.dialup.action.web;

public class ActionChangeLoginPassword extends seltevo.billing.server.call.action.web.ActionChangeLoginPassword
{	
}
