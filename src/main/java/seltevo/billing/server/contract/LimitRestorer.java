/*
 * Restores limits for the operating date through the limit manager. It first prepares the restore
 * tasks and then executes them with a contract manager on the same master connection. A standalone
 * entry point runs it once at the current time.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.LimitManager;
import seltevo.billing.server.task.TaskBase;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class LimitRestorer
    extends TaskBase
{

    public static void main(String[] args) throws InterruptedException {
        Setup sd = new Setup("data.data");
        LimitRestorer lr = new LimitRestorer();
        // The operating time must be set before executeTask reads it, so the run uses the current
        // moment.
        lr.setExecutingTime(new GregorianCalendar());
        lr.initTask(sd, 1, "");
        BillingEventBus.initBus(sd, true, false);
        lr.executeTask();
        // Waits until published bus events have been delivered before the process exits.
        BillingEventBus.waitPublished();
        System.exit(0);
    }

    public String getDescription()
    {
        return defaultDescription + "Задача восстановления лимитов.";
    }

    @Override
    protected boolean initTask()
    {
        return true;
    }

    @Override
    protected void executeTask()
    {
        Connection con = setup.getDBConnectionFromPool();
        try {
            LimitManager lm = new LimitManager(con);
            ContractManager cm = new ContractManager(con);
            lm.initRestoreLimitTask(getOperatingTime());
            // A copy of the operating calendar is passed, so any changes the manager makes to it
            // stay off the calendar returned by getOperatingTime.
            lm.executeRestoreLimitTask((Calendar)getOperatingTime().clone(), cm);
        }
        catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        finally {
            ServerUtils.closeConnection(con);
        }
    }
}
