/*
 * Validates a command for one session record of the module and publishes a matching session break
 * or drop event on BillingEventBus.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.dialup.bean.busevent.DialupSessionBreakEvent;
import seltevo.billing.server.dialup.bean.busevent.DialupSessionDropEvent;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Цель: Посылка команды Radius-серверу
 */

public class ActionSendRadiusCommand extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int recordId = getIntParameter("record_id", 0);
        String command = getParameter("command");

        // A missing record_id defaults to 0 and fails here as an illegal argument, as does a
        // non-positive mid or a blank command.
        if (mid <= 0 || recordId <= 0 || isBlankString(command))
            throw new BGIllegalArgumentException();

        // Any command other than "kill" or "drop" passes the check above but publishes nothing.
        if (command.equals("kill"))
            BillingEventBus.publish(new DialupSessionBreakEvent(mid, recordId));
        else if (command.equals("drop"))
            BillingEventBus.publish(new DialupSessionDropEvent(mid, recordId));
    }
}
