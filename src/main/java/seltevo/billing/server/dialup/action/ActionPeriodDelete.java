/*
 * Deletes one calculation period of a contract. When date checking is on, the delete is refused if
 * the period's start is not accepted by the closed-date check. A false result from the manager is
 * reported as an illegal argument.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.dialup.bean.CalculatePeriod;
import seltevo.billing.server.dialup.bean.CalculatePeriodManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Удалить период
 */
public class ActionPeriodDelete
        extends ActionBase
{
    @Override
    public void doAction()
            throws SQLException, BGException
    {
        int id = getIntParameter("id", 0);

        // Only id 0 is rejected here; a negative id is passed on to the manager.
        if (cid <= 0 || mid <= 0 || id == 0)
        {
            throw new BGIllegalArgumentException();
        }

        CalculatePeriodManager man = new CalculatePeriodManager(con, mid);

        if (isDateCheckingEnabled("ActionPeriodDelete"))
        {
            // The stored period is loaded only when checking is on, and only its start is tested.
            CalculatePeriod period = man.getPeriod(cid, id);

            if (!checkDatesByClosedDate(period.getStart().getTime(), null))
                throw new BGException("Невозможно удалить период, т.к. он пересекается с закрытым периодом!");
        }

        // A delete the manager reports as unsuccessful becomes an illegal-argument error.
        if (!man.deletePeriod(id, cid))
            throw new BGIllegalArgumentException();
    }
}
