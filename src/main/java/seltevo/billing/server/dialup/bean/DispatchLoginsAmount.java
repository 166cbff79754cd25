/*
 * Exposes the call module's DispatchLoginsAmount unchanged in the dial-up package.
 */
package seltevo.billing.server.dialup.bean;

public class DispatchLoginsAmount
extends seltevo.billing.server.call.bean.DispatchLoginsAmount
{
}
