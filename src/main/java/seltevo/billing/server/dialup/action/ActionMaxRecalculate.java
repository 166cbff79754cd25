/*
 * Queues a MaxRecalculator task for the module, starting from the given date, after checking the
 * parameters and, when enabled, the closed-period rule. The recalculation itself runs later in the
 * task, not during this request.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.dialup.MaxRecalculator;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Ставит задачу перерасчета макса для указанной даты.
 */
public class ActionMaxRecalculate
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Calendar startMonth = TimeUtils.convertDateToCalendar(getDateParameter("date"));
        String email = getParameter("mail");
        String cids = getParameter("cids");

        // Only a negative mid is rejected here; zero passes.
        if (mid < 0 || startMonth == null)
        {
            throw new BGException("Ошибка параметров" + " mid=" + mid + "; date=" + startMonth);
        }

        // The date is tested against the closed period only when date checking is enabled for this
        // action name, and a failed test stops the action before any task is queued.
        if (isDateCheckingEnabled("ActionMaxRecalculate")
                && !checkDatesByClosedDate(null, startMonth.getTime()))
        {
            throw new BGException("Запрещено переначисление в закрытом периоде");
        }

        // The email and cids strings are stored in the task unchanged.
        new RunTaskDataManager(con).addTask(
                new MaxRecalculator(
                        mid,
                        startMonth,
                        email,
                        cids));
    }
}
