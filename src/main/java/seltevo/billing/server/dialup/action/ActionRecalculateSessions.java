/*
 * Queues a SessionsRecalculator task for a date range, the module, a group mask and a contract
 * list, with a notification email. Only date1 is required; date2, groups and contracts may be
 * absent and are passed on as they are.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.dialup.SessionsRecalculator;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Ставит задачу пересчета сессий за период для заданных групп и договоров.
 */
public class ActionRecalculateSessions
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String email = getParameter("mail");
        // groups is read as a long and defaults to 0 when absent.
        long groups = getLongParameter("groups", 0);
        String contracts = getParameter("contracts");

        if (date1 == null)
        {
            throw new BGIllegalArgumentException();
        }

        // Only date1 is tested against the closed period, and only when checking is enabled for
        // this action.
        if (isDateCheckingEnabled("ActionRecalculateSessions")
                && !checkDatesByClosedDate(null, date1.getTime()))
        {
            throw new BGException("Запрещен переобсчет сессий в закрытом периоде");
        }

        // mid comes from the base class and is passed to the task without a check here.
        new RunTaskDataManager(con).addTask(
                new SessionsRecalculator(email, date1, date2, mid, groups, contracts));
    }
}
