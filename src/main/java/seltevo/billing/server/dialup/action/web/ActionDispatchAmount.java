/*
 * Dial-up copy of the call-module amount dispatch action, without overrides.
 */
package seltevo.billing.server.dialup.action.web;

public class ActionDispatchAmount extends seltevo.billing.server.call.action.web.ActionDispatchAmount
{
}
