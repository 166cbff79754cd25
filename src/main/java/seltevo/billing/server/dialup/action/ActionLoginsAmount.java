/*
 * Dial-up registration of the shared logins amount action under ActionConType(2), with no added
 * behaviour.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.server.ActionConType;

@ActionConType(2)
public class ActionLoginsAmount
        extends seltevo.billing.server.call.action.ActionLoginsAmount
{

}
