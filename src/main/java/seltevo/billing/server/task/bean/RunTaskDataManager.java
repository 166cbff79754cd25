/*
 * Keeps background tasks in the scheduled_task_run table as Java-serialized RunTask objects and
 * hands them back for execution. addTask writes a task with its description; getNextTask takes one
 * row whose executed flag is 0, deserializes it, gives it the row id and marks the row executed
 * with a start time; the row is deleted afterwards through removeTask or by RunTask itself. The
 * other methods read the queue and the periodic run counts for display. Every method uses the
 * connection given to the constructor, prints exceptions and returns an empty list, 0 or null
 * instead of throwing.
 */
package seltevo.billing.server.task.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class RunTaskDataManager {
    private static final String QUEUE_TABLE = "scheduled_task_run";
    private static final String PERIODIC_RUN_TABLE = "scheduled_periodic_run";
    /**
     * Подключение к БД
     */
    private Connection con;

    /**
     * The connection is only used, never closed, here; the caller keeps ownership of it.
     */
    public RunTaskDataManager(Connection con) {
        this.con = con;
    }

    /**
     * постановка фоновой задачи в очередь
     */
    public void addTask(RunTask task) {
        try {
            // сериализация входящего параметра в массив байтов
            ByteArrayOutputStream bos = new ByteArrayOutputStream(6000);
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // The transient setup and log fields of RunTask are not written, so a task read back
            // has them null until init is called.
            oos.writeObject(task);

            // No id or executed value is supplied, so the new row takes those from the table's
            // defaults.
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + QUEUE_TABLE +
                    " (data, description) VALUES (?,?)")) {
                ps.setBytes(1, bos.toByteArray());
                // The description is stored in its own column so that listing the queue needs no
                // deserialization.
                ps.setString(2, task.getDescription());

                ps.executeUpdate();
            }
        } catch (Exception e) {
            // A serialization or insert failure is only printed; the task is not queued and the
            // caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * удаление записи о задаче из очереди заданий
     */
    public void removeTask(int id) {
        try {
            try (PreparedStatement ps = con.prepareStatement(
                    "DELETE FROM " + QUEUE_TABLE + " WHERE id=?")) {
                ps.setInt(1, id);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * периодические задачи, у которых количество больше нуля
     */
    public List<PeriodicTaskRun> getCurrentPeriodic() {
        List<PeriodicTaskRun> result = new ArrayList<PeriodicTaskRun>();
        try {
            // Rows with an amount of zero or less are left out.
            String query = "SELECT id, description, amount FROM " + PERIODIC_RUN_TABLE + " WHERE amount>0";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    PeriodicTaskRun ptr = new PeriodicTaskRun();
                    ptr.id = rs.getInt(1);
                    ptr.description = rs.getString(2);
                    ptr.amount = rs.getInt(3);
                    result.add(ptr);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * количество задач в очереди
     */
    public int getTaskCount() {
        // Stays 0 when the query fails as well as when the table is empty.
        int result = 0;
        try {
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT COUNT(*) FROM " + QUEUE_TABLE)) {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    result = rs.getInt(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * получить все задачи очереди с признаком исполнения
     */
    public List<RunTaskBean> getTasks() {
        List<RunTaskBean> result = new ArrayList<RunTaskBean>();
        try {
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT id, description, executed, start_time FROM " + QUEUE_TABLE + " ORDER BY executed, id")) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    RunTaskBean rtb = new RunTaskBean();
                    rtb.setId(rs.getInt(1));
                    rtb.setDescription(rs.getString(2));
                    // Only a value read as the text "1" counts as executed; anything else,
                    // including null, gives false.
                    rtb.setExecuted("1".equals(rs.getString(3)));
                    rtb.setStartTime(rs.getTimestamp(4));
                    result.add(rtb);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * выдача очередной задачи на исполнение
     */
    public RunTask getNextTask() {
        RunTask result = null;
        Integer queueId = null;
        try {
            // Descending id with a limit of one picks the pending row with the highest id.
            try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + QUEUE_TABLE + " WHERE executed=0 ORDER BY id DESC LIMIT 1")) {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // The id is kept before deserialization, so the row is marked executed even
                    // when reading the object fails and null is returned.
                    queueId = rs.getInt("id");
                    try {
                        //  десериализация объекта задачи
                        ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes("data")));
                        result = (RunTask) inputStream.readObject();
                        // The queue id lets the task's run method delete its own row after it has
                        // executed.
                        result.setQueueId(rs.getInt("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // если задача найдена
            if (queueId != null) {
                // помечаю задачу в БД-таблице как запущенную
                try (PreparedStatement ps = con.prepareStatement("UPDATE " + QUEUE_TABLE + " SET executed=1, start_time=NOW() WHERE id=?")) {
                    ps.setInt(1, queueId);
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when no pending row exists or the object could not be read; a returned task still
        // needs init before run.
        return result;
    }

    /**
     * периодически исполняемые задачи на текущий момент
     */
    public class PeriodicTaskRun {
        public int id;
        public String description;
        public int amount;
    }
}
