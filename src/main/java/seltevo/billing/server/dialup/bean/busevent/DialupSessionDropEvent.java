/*
 * Bus event with the same shape as the session break event: a module id and a session log record
 * id, both fixed when the event is built.
 */
package seltevo.billing.server.dialup.bean.busevent;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

public class DialupSessionDropEvent extends BillingBusEvent
{
    private int moduleId;
    private int logRecordId;

    public DialupSessionDropEvent(int mid, int logRecordId)
    {
        this.moduleId = mid;
        this.logRecordId = logRecordId;
    }

    /**
     * Вернет идентификатор записи в таблице лога сессий.
     * 
     */
    public int getLogRecordId()
    {
        return logRecordId;
    }

    public int getModuleId()
    {
        return moduleId;
    }
}
