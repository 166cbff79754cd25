/*
 * Runs the inherited call-module login wrap action, then calls tellRadiusLoginChanged for the
 * given lid on a DialUpLoginManager of this module.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.dialup.bean.DialUpLoginManager;

import java.sql.SQLException;

public class ActionWrapLogin extends seltevo.billing.server.call.action.ActionWrapLogin
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // The notification is sent only if the superclass action finishes without an exception;
        // lid defaults to -1 when absent.
        super.doAction();

        int lid = getIntParameter("lid", -1);
        DialUpLoginManager loginManager = new DialUpLoginManager(con, mid);
        loginManager.tellRadiusLoginChanged(lid);
    }
}
