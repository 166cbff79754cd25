/*
 * Bus event that carries a module id, a login id and the list of IP addresses for that login. All
 * three fields are final and set once in the constructor, and the list is stored and returned as
 * passed, without a copy.
 */
package seltevo.billing.server.dialup.bean.busevent;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.dialup.bean.IpAddr;

import java.util.List;

public class DialUpLoginIpChangedEvent
    extends BillingBusEvent
{
    private final int moduleId;
    private final int loginId;
    private final List<IpAddr> addrList;

    public DialUpLoginIpChangedEvent(int moduleId, int loginId, List<IpAddr> addrList)
    {
        this.moduleId = moduleId;
        this.loginId = loginId;
        this.addrList = addrList;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public int getLoginId()
    {
        return loginId;
    }

    public List<IpAddr> getAddrList()
    {
        return addrList;
    }
}
