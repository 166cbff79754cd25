/*
 * Queues a TrafficProcessor task for this module over the range date1 to date2 through
 * RunTaskDataManager instead of processing inline. The action returns as soon as the task is
 * added, and the mail parameter is handed to the task as it stands.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.dialup.TrafficProcessor;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Цель: пересчет сессий по диапазону дат
 */

public class ActionSessionTrafficProcess extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String email = getParameter("mail");

        new RunTaskDataManager(con).addTask(new TrafficProcessor(email, date1, date2, mid));
    }
}
