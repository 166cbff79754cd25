/*
 * Supplies the dial-up way of mailing a session report. The inherited action decides when
 * sendSessions runs, and this override hands every argument to a new MailReport.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.server.dialup.MailReport;

import java.util.Calendar;
import java.util.Map;

public class ActionMailSessionsReport
        extends seltevo.billing.server.call.action.base.ActionMailSessionsReport
{
    @Override
    protected void sendSessions(int mid, int lid, Calendar date1, Calendar date2,
            String email, Map<String, String> params)
    {
        MailReport mr = new MailReport();
        // The report is initialised with setup before it sends anything.
        mr.init(setup);
        mr.sendSessions(mid, lid, date1, date2, email, params);
    }
}
