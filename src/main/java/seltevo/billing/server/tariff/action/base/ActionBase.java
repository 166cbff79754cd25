/*
 * Base for tariff actions; it adds nothing to the shared server action base.
 */
package seltevo.billing.server.tariff.action.base;

public abstract class ActionBase extends seltevo.billing.server.ActionBase {

}
