/*
 * Writes per-session account sums on a pool of five worker threads. updateSessionData queues one
 * task per session and raises a counter. Each task replaces the session's account rows with one
 * row per non-zero sum, sets the session's total cost in the log table, then lowers the counter.
 * waitUpdater blocks until the counter is back to zero.
 */
package seltevo.billing.server.dialup.calc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class SessionUpdater
{
    private DefaultServerSetup setup;
    private String sessionAccountTableName;
    private String logSessionTableName;
    private Logger log = Logger.getLogger("scheduler");
    /**
     * Core and maximum size are both five and the queue is unbounded, so submissions queue instead
     * of blocking, and at most five sessions are written at once.
     */
    private ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5, 0,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Number of submitted tasks that have not yet finished their finally block.
     */
    private AtomicInteger taskCount = new AtomicInteger();

    public SessionUpdater(DefaultServerSetup setup,
            String sessionAccountTableName, String logSessionTableName)
    {
        this.setup = setup;
        this.sessionAccountTableName = sessionAccountTableName;
        this.logSessionTableName = logSessionTableName;
    }

    /**
     * The task keeps the given map itself, not a copy, so the caller must leave the map unchanged
     * after this call.
     */
    public void updateSessionData(int sessionId, int cid,
            Map<Integer, Double> accountMap)
    {
        pool
                .execute(new SessionAccountInserter(sessionId, cid,
                        accountMap));
        taskCount.incrementAndGet();
    }

    /**
     * Polls the counter once a second, so it can return up to a second after the last task ends.
     * It does not stop other threads from queuing more work meanwhile.
     */
    public void waitUpdater() throws InterruptedException
    {
        while (taskCount.get() != 0)
        {
            Thread.sleep(1000);
        }
    }

    private class SessionAccountInserter implements Runnable
    {
        private int sessionId;
        private int cid;
        private Map<Integer, Double> accountMap;

        public SessionAccountInserter(int sessionId, int cid,
                Map<Integer, Double> accountMap)
        {
            this.sessionId = sessionId;
            this.cid = cid;
            this.accountMap = accountMap;
        }

        @Override
        public void run()
        {
            // Each task takes its own connection from the server pool and returns it in finally,
            // so tasks share no connection.
            Connection con = setup.getDBConnectionFromPool();
            PreparedStatement psDeleteSessionAccount = null;
            PreparedStatement psInsertSessionAccount = null;
            PreparedStatement psUpdateSessionCost = null;
            try
            {
                String query = new StringBuilder("DELETE FROM ").append(
                        sessionAccountTableName).append(" WHERE session_id=?")
                        .toString();
                psDeleteSessionAccount = con
                        .prepareStatement(query);

                query = new StringBuilder("INSERT INTO ").append(
                        sessionAccountTableName).append(
                        " (cid, session_id, sid, summa) VALUES (?, ?, ?, ?)")
                        .toString();
                psInsertSessionAccount = con
                        .prepareStatement(query);

                query = new StringBuilder("UPDATE ").append(
                        logSessionTableName).append(
                        " SET session_cost=? WHERE id=?").toString();
                psUpdateSessionCost = con
                        .prepareStatement(query);

                // Deleting first means that rerunning a session replaces its account rows instead
                // of adding to them.
                psDeleteSessionAccount.setInt(1, sessionId);
                psDeleteSessionAccount.executeUpdate();
                psDeleteSessionAccount.close();

                // cid and session_id are bound once and stay set for every insert, while sid and
                // the sum change per entry.
                psInsertSessionAccount.setInt(1, cid);
                psInsertSessionAccount.setInt(2, sessionId);
                double sessionCost = 0;
                for (Map.Entry<Integer, Double> entry : accountMap.entrySet())
                {
                    // Zero sums get no row and add nothing to the cost. The map {1: 2.5, 2: 0.0,
                    // 3: 1.5} inserts two rows and sets session_cost to 4.0.
                    if (entry.getValue() == 0.0)
                    {
                        continue;
                    }
                    psInsertSessionAccount.setInt(3, entry.getKey());
                    psInsertSessionAccount.setDouble(4, entry.getValue());
                    psInsertSessionAccount.executeUpdate();
                    sessionCost += entry.getValue();
                }
                psInsertSessionAccount.close();

                psUpdateSessionCost.setDouble(1, sessionCost);
                psUpdateSessionCost.setInt(2, sessionId);
                psUpdateSessionCost.executeUpdate();
                psUpdateSessionCost.close();
            }
            catch (Exception e)
            {
                // A failure is only logged. Statements that ran before it are not undone here, and
                // the task still counts as finished.
                log.error(e.getMessage(), e);
            }
            finally
            {
                // These calls close any statement left open when an exception skipped the explicit
                // close calls above.
                ServerUtils.closeQuietly(psDeleteSessionAccount);
                ServerUtils.closeQuietly(psInsertSessionAccount);
                ServerUtils.closeQuietly(psUpdateSessionCost);
                ServerUtils.closeConnection(con);

                // Decrementing in finally lets waitUpdater return even when a task fails.
                taskCount.decrementAndGet();
            }
        }
    }
}
