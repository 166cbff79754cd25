/*
 * Updates a contract's calculation period from the start and end date parameters. When
 * second.calculate.period is on and an existing id is given, the new dates keep the time of day of
 * the stored period. The result is then validated, both ends are tested against the closed period,
 * and the manager performs the update. A false result from the manager becomes the overlap error.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.dialup.bean.CalculatePeriod;
import seltevo.billing.server.dialup.bean.CalculatePeriodManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Обновляем период.
 */
public class ActionPeriodUpdate
        extends ActionBase
{
    @Override
    public void doAction()
            throws SQLException, BGException
    {
        int id = getIntParameter("id", 0);
        Calendar start = TimeUtils.convertDateToCalendar(getDateParameter("start"));
        Calendar end = TimeUtils.convertDateToCalendar(getDateParameter("end"));

        boolean secondCalculatePeriod = moduleSetup.getBoolean("second.calculate.period", false);

        CalculatePeriodManager man = new CalculatePeriodManager(con, mid);

        if (secondCalculatePeriod && id > 0 && start != null && end != null)
        {
            CalculatePeriod per = man.getPeriod(cid, id);
            // Year, month and day come from the request, while hour, minute and second are copied
            // from the stored start. For example, a stored start at 08:15:00 keeps 08:15:00 on the
            // new day.
            start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH),
                    per.getStart().get(Calendar.HOUR_OF_DAY), per.getStart().get(Calendar.MINUTE),
                    per.getStart().get(Calendar.SECOND));
            end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH),
                    per.getEnd().get(Calendar.HOUR_OF_DAY), per.getEnd().get(Calendar.MINUTE),
                    per.getEnd().get(Calendar.SECOND));
        }

        // Validation runs after the time copy; the copy block needs non-null dates itself, so
        // missing dates reach this check untouched.
        if (cid <= 0 || mid <= 0 || start == null || end == null)
        {
            throw new BGIllegalArgumentException();
        }

        // Start and end are tested separately, and either one failing the closed-date check aborts
        // the update.
        if (isDateCheckingEnabled("ActionPeriodUpdate")
                && (!checkDatesByClosedDate(TimeUtils.convertCalendarToDate(start), null)
                || !checkDatesByClosedDate(TimeUtils.convertCalendarToDate(end), null)))
            throw new BGException("Указанный период пересекается с закрытым периодом!");

        // The flag is passed on so the manager updates with the same time handling as shown in the
        // list.
        if (!man.updatePeriod(id, cid, start, end, secondCalculatePeriod))
            throw new BGException("Периоды не должны пересекаться!");
    }
}
