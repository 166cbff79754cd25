package seltevo.billing.server.task.bean;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Базовый класс для реализации задач, выполняемых в последовательном режиме.
 * Задачи ставятся в очередь в БД и удаляются из нее после выполнения.
 */
public abstract class RunTask implements Runnable, Serializable {

    /**
     * queueId is 0 until set. Unlike setup and log it is serialized with the task.
     */
    private int queueId = 0;
    // настройки, передаваемые задаче при инициализации
    protected transient Setup setup;
    // подсистема логгирования
    protected transient Logger log;

    /**
     * Установить идентификатор записи в таблице очереди
     */
    public void setQueueId(int id) {
        queueId = id;
    }

    public int getQueueId() {
        return queueId;
    }

    /**
     * Получение описания задачи для отображения менеджеру
     */
    public abstract String getDescription();

    // получение настроек от обработчика заданий
    public void init(Setup setup) {
        this.setup = setup;
        this.log = Logger.getLogger(getClass());
    }

    /**
     * Выполняет задачу и удаляет ее запись из очереди
     */
    @Override
    public final void run() {
        executeTask();     // семантика и содержание задачи
        removeMyselfFromTable();  // удаление записи из таблицы очереди
    }

    /**
     * Удаляю запись из таблицы очереди
     */
    protected void removeMyselfFromTable() {
        // The pooled connection is always returned in finally, even when the delete fails.
        Connection con = setup.getDBConnectionFromPool();
        try {
            PreparedStatement ps = con.prepareStatement("DELETE FROM scheduled_task_run WHERE id=?");
            ps.setInt(1, queueId);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    protected abstract void executeTask();
}
