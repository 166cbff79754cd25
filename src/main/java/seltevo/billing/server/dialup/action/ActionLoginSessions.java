/*
 * Reuses the shared login sessions action and only supplies the dial-up XSLT template names for
 * the normal and CSV output.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.server.ActionConType;

@ActionConType(2)
public class ActionLoginSessions
        extends seltevo.billing.server.call.action.ActionLoginSessions
{
    @Override
    protected String getDefaultXslt()
    {
        return "dialup_login_sessions.xsl";
    }

    @Override
    protected String getDefaultXsltCsv()
    {
        return "dialup_login_sessions_csv.xsl";
    }
}
