/*
 * Inherits all authentication behaviour unchanged from the call module's ModuleAuth.
 */
package seltevo.billing.server.dialup;

public class ModuleAuth extends seltevo.billing.server.call.ModuleAuth
{
}
