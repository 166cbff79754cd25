/*
 * Returns the calculation periods of a contract in the module. With id <= 0 it lists all of them
 * as table/data rows; otherwise it returns that one period as a "period" element. Both branches
 * use the same CalculatePeriodManager. Only the list honours second.calculate.period.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.dialup.bean.CalculatePeriod;
import seltevo.billing.server.dialup.bean.CalculatePeriodManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение списка периодов или параметров одного периода, в зависимости от
 * параметра "id".
 */
public class ActionPeriod
        extends ActionBase
{
    @Override
    public void doAction()
            throws SQLException, BGException
    {
        // The default 0 selects list mode.
        int id = getIntParameter("id", 0);

        // cid and mid come from the base class and both must be positive.
        if (cid <= 0 || mid <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        // When this module setting is true, the list prints start and end with the dd.MM.yyyy
        // HH:mm:ss pattern instead of TimeUtils.formatDate.
        boolean secondCalculatePeriod = moduleSetup.getBoolean("second.calculate.period", false);

        CalculatePeriodManager man = new CalculatePeriodManager(con, mid);

        if (id <= 0)
        {
            List<CalculatePeriod> periodList = man.getPeriodList(cid);

            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");

            // The element is declared once and replaced on every pass of the loop.
            Element row = null;
            for (CalculatePeriod period : periodList)
            {
                row = createElement(data, "row");

                row.setAttribute("id", String.valueOf(period.getId()));
                row.setAttribute("cid", String.valueOf(period.getCid()));

                if (secondCalculatePeriod)
                {
                    row.setAttribute("start", TimeUtils.format(period.getStart(), "dd.MM.yyyy HH:mm:ss"));
                    row.setAttribute("end", TimeUtils.format(period.getEnd(), "dd.MM.yyyy HH:mm:ss"));
                }
                else
                {
                    row.setAttribute("start", TimeUtils.formatDate(period.getStart()));
                    row.setAttribute("end", TimeUtils.formatDate(period.getEnd()));
                }
            }
        }
        else
        {
            // The single-period branch always formats with TimeUtils.formatDate, whatever the
            // second.calculate.period setting.
            CalculatePeriod period = man.getPeriod(cid, id);

            Element periodEl = createElement(rootNode, "period");

            periodEl.setAttribute("id", String.valueOf(period.getId()));
            periodEl.setAttribute("cid", String.valueOf(period.getCid()));

            periodEl.setAttribute("start", TimeUtils.formatDate(period.getStart()));
            periodEl.setAttribute("end", TimeUtils.formatDate(period.getEnd()));
        }
    }
}
