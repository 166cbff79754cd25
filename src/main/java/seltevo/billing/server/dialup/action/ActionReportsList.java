/*
 * Dial-up package entry for the shared reports list action, inheriting all of its behaviour
 * unchanged.
 */
package seltevo.billing.server.dialup.action;

public class ActionReportsList
    extends seltevo.billing.server.call.action.ActionReportsList
{
    
}
