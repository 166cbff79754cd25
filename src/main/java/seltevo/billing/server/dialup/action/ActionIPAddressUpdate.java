/*
 * Replaces the IP address list of a login. The text in values is parsed into IpAddr objects,
 * checked against the login, written through LoginIpManager, and then announced with
 * DialUpLoginIpChangedEvent. The event is published only after both the check and the update
 * return.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.call.action.base.ActionBase;
import seltevo.billing.server.dialup.bean.IpAddr;
import seltevo.billing.server.dialup.bean.LoginIpManager;
import seltevo.billing.server.dialup.bean.busevent.DialUpLoginIpChangedEvent;

import java.sql.SQLException;
import java.util.List;

public class ActionIPAddressUpdate
        extends ActionBase
{
    @Override
    public void doAction()
            throws SQLException, BGException
    {
        int lid = getIntParameter("lid", -1);
        String values = getParameter("values");

        // A non-positive mid or lid ends the action without any change or error.
        if (mid > 0 && lid > 0)
        {
            try
            {
                List<IpAddr> addrList = LoginIpManager.getIpAddrList(values);

                LoginIpManager manager = new LoginIpManager(con, mid);
                // The check runs before the update, so a list it rejects by throwing is never
                // written.
                manager.checkIpAddrList(lid, addrList);
                manager.updateLoginIps(lid, addrList);

                BillingEventBus.publish(new DialUpLoginIpChangedEvent(mid, lid, addrList));
            }
            catch (BaseException e)
            {
                // A BaseException from parsing, checking or updating is rethrown as a BGException
                // carrying only its message.
                throw new BGException(e.getMessage());
            }
        }
    }
}
