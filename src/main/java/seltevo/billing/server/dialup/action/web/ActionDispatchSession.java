/*
 * Dial-up copy of the call-module session dispatch action, without overrides.
 */
package seltevo.billing.server.dialup.action.web;

public class ActionDispatchSession extends seltevo.billing.server.call.action.web.ActionDispatchSession
{
}
