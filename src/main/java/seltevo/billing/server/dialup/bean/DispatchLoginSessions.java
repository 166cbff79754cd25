/*
 * Exposes the call module's DispatchLoginSessions unchanged in the dial-up package.
 */
package seltevo.billing.server.dialup.bean;

public class DispatchLoginSessions
extends seltevo.billing.server.call.bean.DispatchLoginSessions
{
}
