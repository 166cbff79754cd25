/*
 * Hook that runs before contract scripts; its boolean result is ANDed into the overall processing
 * result.
 */
package seltevo.billing.server.script.bean.event;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public interface ExtraEventProcessor
{
    boolean processEvent( DefaultServerSetup setup, Connection con, Event event, String mid );
}
