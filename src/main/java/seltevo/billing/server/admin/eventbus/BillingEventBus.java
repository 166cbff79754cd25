/*
 * Passes billing events through the database table billing_event_bus, so any process reading that
 * table can receive them. Callers of publish add events to an in-memory queue. A publish thread
 * stores each one in order as a Java-serialized blob stamped with database time, and deletes rows
 * older than three minutes. A listener thread polls every three seconds for rows with a higher id
 * than it last saw, deserializes them and hands each non-empty batch to every registered listener.
 * The static bus and listener list are shared by all callers, and initBus must run before publish
 * or waitPublished.
 */
package seltevo.billing.server.admin.eventbus;

import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class BillingEventBus
{
    private static final Logger log = Logger.getLogger(BillingEventBus.class);

    /**
     * Null until initBus runs, so publish and waitPublished throw a NullPointerException before
     * that. A second initBus replaces the instance, and the threads of the earlier one keep
     * running on their own queue.
     */
    private static BillingEventBus bus;

    /**
     * Инициализировать биллинговую шину событий.
     *
     * @param setup бгбиллинговый сетап
     * @param addEvent флаг возможности публиковать события (при true запускается поток записи очереди публикаций в базу данных)
     * @param takeEvent флаг для возможности обрабатывать события (при true запускает поток чтения событий из базы данных)
     */
    public static void initBus(DefaultServerSetup setup, boolean addEvent, boolean takeEvent)
    {
        bus = new BillingEventBus(setup, addEvent, takeEvent);
    }

    /**
     * Опубликовать событие.
     */
    public static void publish(BillingBusEvent event)
    {
        bus.addToPublishQueue(event);
    }

    /**
     * Дождаться записи в базу данных всех опубликованных событий (для программ, запускаемых вручную).
     */
    public static void waitPublished() throws InterruptedException
    {
        // The publish thread removes an event only after its insert attempt, so an empty queue
        // means every queued event went through publishEvent. With addEvent false nothing drains
        // the queue, and this loop does not end while events wait.
        while(!bus.queue.isEmpty())
            Thread.sleep(100);
    }

    /**
     * Shared by all bus instances and read on every poll; a listener added twice is called twice
     * per batch, and remove drops one entry.
     */
    private static List<BillingEventBusListener> listeners = new ArrayList<BillingEventBusListener>();

    /**
     * Зарегистрировать слушателя.
     */
    public static void addBusEventListener(BillingEventBusListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Удалить слушателя.
     */
    public static void removeBusEventListener(BillingEventBusListener listener)
    {
        listeners.remove(listener);
    }

    //сетап данной шины
    private DefaultServerSetup setup;

    /**
    * Буфер для промежуточного хранения добавляемых в шину событий
    */
    private Queue<BillingBusEvent> queue = new LinkedBlockingQueue<BillingBusEvent>();

    /**
     * Both threads start at once and loop forever; they are daemon threads only if the calling
     * thread is one.
     */
    protected BillingEventBus(DefaultServerSetup setup, boolean addEvent, boolean takeEvent)
    {
        this.setup = setup;
        if(addEvent)
            (new PublishThread()).start();
        if(takeEvent)
            (new ListenerThread()).start();

    }

    private void addToPublishQueue(BillingBusEvent event)
    {
        queue.add(event);
    }

    /**
     * Поток, публикующий события из очереди в базу данных.
     */
    class PublishThread extends Thread
    {

        /**
         * Time of the last successful cleanup; run sets it to the start time, so the first delete
         * comes about three minutes later.
         */
        private long lastClear = 0L;
        public void run()
        {
            //инициализация первой чистки БД
            lastClear = System.currentTimeMillis();

            while(true)
            {
                try
                {
                    //берём очередной элемент
                    BillingBusEvent event = queue.peek();

                    //если элемента нет, то спать, иначе - публикуем
                    if(event != null)
                    {
                        // Peek then remove keeps the event queued until publishEvent returns.
                        // publishEvent logs its own failures, so a failed insert still removes the
                        // event and it is not retried.
                        publishEvent(event);
                        queue.remove();
                    }
                    else
                    {
                        // Sleeps only when the queue is empty, so a backlog is written back to
                        // back.
                        sleep(100);
                    }

                    // Called on every pass; clearDB itself limits real deletes to once per three
                    // minutes.
                    clearDB();
                }
                catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
            }
        }

        private void publishEvent(BillingBusEvent event)
        {
            Connection con = setup.getDBConnectionFromPool();
            try
            {
                if(log.isDebugEnabled())
                    log.debug("Trying to add event to database.");

                // The row time comes from the database clock, the same clock the delete in clearDB
                // compares against.
                String sql = "INSERT INTO billing_event_bus(time,event) VALUES(NOW(),?)";
                PreparedStatement ps = con.prepareStatement(sql);

                // событие хранится в базе в сериализованном виде
                ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                // If the event holds a non-serializable field, writeObject throws; the error is
                // logged and the event is dropped. The 100000-byte buffer grows for larger events.
                oos.writeObject(event);

                ps.setBytes(1, bos.toByteArray());
                ps.executeUpdate();

                ps.close();
            }
            catch (Exception ex)
            {
                log.error(ex.getMessage(), ex);
            }
            finally
            {
                ServerUtils.closeConnection(con);
            }
        }

        private void clearDB()
        {
            long now = System.currentTimeMillis();
            // Example: with lastClear at 0 ms and now at 180001 ms the difference exceeds 180000
            // and a delete runs; at exactly 180000 it does not.
            if (now - lastClear > 3*60*1000)
            {
                Connection con = null;
                try
                {

                    con = setup.getDBConnectionFromPool();
                    // Deletes by row age, not by lastClear, so a listener more than three minutes
                    // behind can find its unread rows gone.
                    String sql = "DELETE FROM billing_event_bus WHERE DATE_ADD(time, INTERVAL 3 MINUTE) < NOW() ";

                    PreparedStatement ps = con.prepareStatement(sql);
                    ps.executeUpdate();

                    ps.close();
                    // Set only after a successful delete, so after a failure the cleanup is tried
                    // again on the next pass.
                    lastClear = now;
                }
                catch(Exception ex)
                {
                    log.error(ex.getMessage(), ex);
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }
            }
        }

    }
    /**
     * Поток, слушающий шину событий.
     */
    class ListenerThread extends Thread
    {

        /**
         * Starting at 0 makes the first poll return every row still in the table, including events
         * published before this thread started.
         */
        private int lastId = 0;

        @Override
        public void run()
        {
            while(true)
            {
                Connection con = setup.getDBSlaveConnectionFromPool();
                try
                {
                    String query = "SELECT id, event FROM billing_event_bus WHERE id>?";

                    PreparedStatement ps = con.prepareStatement(query);
                    ps.setInt(1, lastId);

                    List<BillingBusEvent> eventList = new ArrayList<BillingBusEvent>();
                    ResultSet rs = ps.executeQuery();
                    while (rs.next())
                    {
                        try
                        {
                            // lastId moves before deserialization, so an unreadable row is skipped
                            // for good instead of being retried on every poll.
                            lastId = rs.getInt(1);

                            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(2)));
                            BillingBusEvent event = (BillingBusEvent)ois.readObject();
                            eventList.add(event);
                        }
                        catch(ClassNotFoundException e)
                        {
                            // An event whose class is not on this process's classpath is dropped
                            // with only a debug message.
                            if(log.isDebugEnabled())
                                log.debug(new StringBuilder("Event class not found. ")
                                        .append(e.getMessage())
                                        .toString(), e);
                        }
                        catch(Exception e)
                        {
                            log.error(e.getMessage(), e);
                        }
                    }
                    rs.close();
                    ps.close();

                    // Every listener gets the same list object, so changes one listener makes are
                    // seen by the next.
                    if(eventList.size() > 0)
                    {
                        //вызываем евент у всех слушателей
                        for(BillingEventBusListener l : listeners)
                        {
                            // An exception here ends notification for this batch, and because
                            // lastId has already moved, the later listeners never receive it.
                            l.eventOccured(eventList);
                        }
                    }
                }
                catch(Exception ex)
                {
                    log.error(ex.getMessage(), ex);
                }
                finally
                {
                    ServerUtils.closeConnection(con);
                }

                //спать и выполнять заново
                try
                {
                    // Sleeps after every poll, failed or not; an interrupt is logged and polling
                    // goes on.
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }
}
