/*
 * Reads comma-separated name:value pairs for one login and saves each one through
 * DialUpLoginParameterManager. A log record under the current user is written only when
 * saveLoginParameter returns true.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.dialup.bean.DialUpLoginParameterManager;

import java.sql.SQLException;

/**
 * Сохранение значений параметров логина
 *
 */

public class ActionSaveLoginParameter extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int mid = getIntParameter("mid", -1);
        int lid = getIntParameter("lid", -1);
        String values = getParameter("values");

        // A missing or negative mid or lid, or an absent values parameter, ends the action
        // silently and nothing is saved.
        if (mid < 0 || lid < 0)
            return;
        if (values == null)
            return;

        DialUpLoginParameterManager paramUtils = new DialUpLoginParameterManager(this.con, mid, moduleSetup);

        String[] vals = values.split(",");
        for (int i = 0; i < vals.length; i++)
        {
            // A pair such as "speed:10" splits into two parts and is saved, while "speed" or
            // "a:b:c" has the wrong part count and is skipped.
            String[] val = vals[i].split(":");
            if (val.length == 2)
                if (paramUtils.saveLoginParameter(lid, val[0], val[1]))
                    paramUtils.writeLog(lid, val[0], val[1], this.userID);
        }
    }
}
