/*
 * Creates or updates a dial-up login of the current contract from request parameters. A lid of 0
 * starts a new DialUpLogin, and a positive lid loads the existing one. When enabled, closed-period
 * checking compares old and new dates before any field is overwritten. The login is then saved by
 * updateLogin with a DialUpLoginManager for the module.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.dialup.bean.DialUpLogin;
import seltevo.billing.server.dialup.bean.DialUpLoginManager;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUpdateLoginInfo extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int lid = getIntParameter("lid", -1);

        // lid must be 0 or more, and a contract must be chosen; cid comes from the base action.
        if (lid < 0 || cid <= 0)
            throw new BGIllegalArgumentException();

        DialUpLogin login = null;

        if (lid > 0)
        {
            login = (DialUpLogin) getLoginManager().getLoginByID(lid);
        }
        else
            login = new DialUpLogin();

        Date newdate1 = getDateParameter("date1");
        Date newdate2 = getDateParameter("date2");

        // Each new date is checked together with the old one; for a new login both old dates stay
        // null, so only the new dates decide.
        if (isDateCheckingEnabled("ActionUpdateLoginInfo"))
        {
            Date olddate1 = null;
            Date olddate2 = null;

            // У нового логина старых дат нет
            if (lid > 0)
            {
                olddate1 = login.getDate1();
                olddate2 = login.getDate2();
            }

            if (!checkDatesByClosedDate(olddate1, newdate1)
                    || !checkDatesByClosedDate(olddate2, newdate2))
                throw new BGException("Установленный период логина пересекается с закрытым периодом!");
        }

        // Same value as lid above, so a new login keeps id 0.
        login.setId(getIntParameter("lid", -1));
        login.setCid(cid);
        // access=0 stores status true, and any other value, such as 1, stores false; a missing
        // access parameter defaults to 0 and so to true.
        login.setStatus(getIntParameter("access", 0) == 0);
        login.setMaxSession(getIntParameter("session", -1));
        login.setDate1(newdate1);
        login.setDate2(newdate2);
        login.setPswd(getParameter("login_pswd"));
        login.setComment(getParameter("comment"));
        login.setObjectId(getIntParameter("object_id", 0));
        // Сохранение логина
        updateLogin(login, new DialUpLoginManager(con, mid));
    }
}
