/*
 * Keeps in memory, per item id, the total session time already spent in each zone, so a
 * calculation need not query the session log every time. Callers run tryUpdate first: it creates
 * the item's entry if absent and, while holding that entry's lock, reloads the totals from the
 * month's log_session table when the entry was never loaded, is older than the cache time, or
 * belongs to another month. addZoneTraffic then adds new amounts and getZoneTraffic reads them,
 * locking the same entry. The outer map is concurrent, but each inner zone map is a plain HashMap
 * guarded only by its entry's lock.
 */
package seltevo.billing.server.tariff.voice.calc;

import seltevo.billing.common.TimeUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Кеш трафика по зонам для каждого элемента.
 * <br>
 * Чтобы не считать трафик зоны при каждом расчете, он запоминается в кеш.
 * Данные перечитываются из лога сессий, если с последней загрузки прошло больше
 * заданного времени кеширования или если дата загрузки и новая дата принадлежат разным месяцам.
 */
public class ItemZoneTrafficCache implements Serializable {
    /**
     * Item id to that item's zone totals; putIfAbsent on this concurrent map lets entries be
     * created without a lock on the whole cache.
     */
    private final ConcurrentMap<Integer, ItemZoneTrafficCacheItem> dataMap = new ConcurrentHashMap<Integer, ItemZoneTrafficCacheItem>(200);

    /**
     * Mutable holder so add can raise an amount in place without putting a new value into the map.
     */
    class TrafficAmount {
        int amount;

        public TrafficAmount(int amount) {
            this.amount = amount;
        }
    }

    /**
     * A loadTime of 0 means no successful load yet, which tryUpdate treats as needing a load.
     */
    class ItemZoneTrafficCacheItem {
        long loadTime;
        /**
         * Not thread-safe; every access must hold the monitor of the owning item entry.
         */
        final Map<Integer, TrafficAmount> zoneMap = new HashMap<Integer, TrafficAmount>(4);

        // увеличение потраченного трафика на определенное значение
        public void add(Integer zoneId, int amount) {
            // Example: add(5, 30) on an empty map stores 30; a following add(5, 20) raises it to
            // 50.
            TrafficAmount trafficAmount = zoneMap.get(zoneId);
            if (trafficAmount == null) {
                zoneMap.put(zoneId, new TrafficAmount(amount));
            } else {
                trafficAmount.amount += amount;
            }
        }
    }

    // увеличение потраченного трафика зоны на сумму
    public void addZoneTraffic(Integer itemId, Integer zoneId, int amount) {
        ItemZoneTrafficCacheItem itemMap = dataMap.get(itemId);
        if (itemMap == null) {
            ItemZoneTrafficCacheItem newItemMap = new ItemZoneTrafficCacheItem();
            // If two threads race here, the loser gets the winner's object back, so both lock and
            // fill the same instance.
            itemMap = dataMap.putIfAbsent(itemId, newItemMap);
            if (itemMap == null) {
                itemMap = newItemMap;
            }
        }
        synchronized (itemMap) {
            itemMap.add(zoneId, amount);
        }
    }

    public Integer getZoneTraffic(Integer itemId, Integer zoneId) {
        ItemZoneTrafficCacheItem itemMap = dataMap.get(itemId);
        if (itemMap != null) {
            synchronized (itemMap) {
                TrafficAmount trafficAmount = itemMap.zoneMap.get(zoneId);
                // Null means nothing is recorded for the zone, which differs from a total of 0.
                return trafficAmount == null ? null : trafficAmount.amount;
            }
        }
        // Also null when the item has no entry, for example before tryUpdate or addZoneTraffic was
        // called for it.
        return null;
    }

    public void tryUpdate(Connection con, int moduleId, int itemId, Calendar time, long zoneTrafficCacheTime) {
        ItemZoneTrafficCacheItem itemMap = dataMap.get(itemId);
        if (itemMap == null) {
            ItemZoneTrafficCacheItem newItemMap = new ItemZoneTrafficCacheItem();
            itemMap = dataMap.putIfAbsent(itemId, newItemMap);
            if (itemMap == null) {
                itemMap = newItemMap;
            }
        }
        synchronized (itemMap) {
            // zoneTrafficCacheTime is compared in milliseconds against time minus loadTime; with
            // loadTime 1000, time 61000 and a cache time of 60000 the difference is 60000, not
            // greater, so no reload happens here.
            if (itemMap.loadTime == 0 || time.getTimeInMillis() - itemMap.loadTime > zoneTrafficCacheTime) {
                load(con, moduleId, itemId, time, itemMap);
            } else {
                // Even inside the cache time a change of month forces a reload, because the totals
                // come from a table kept per month.
                Calendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(itemMap.loadTime);
                if (TimeUtils.monthsDelta(time, calendar) != 0)
                    load(con, moduleId, itemId, time, itemMap);
            }
        }
    }

    // получение из базы суммарного времени сессий для всех зон назначений
    private void load(Connection con, int moduleId, int loginId, Calendar time, ItemZoneTrafficCacheItem itemMap) {
        try {
            String tableName = ServerUtils.getModuleMonthTableName("log_session", time.getTime(), moduleId);
            // When the month table is missing nothing is read and loadTime stays as it was, so the
            // next tryUpdate tries again.
            if (ServerUtils.tableExists(con, tableName)) {
                String query = new StringBuilder("SELECT zone, SUM(round_session_time) FROM ")
                        .append(tableName)
                        .append(" WHERE lid=?")
                        .append(" GROUP BY zone").toString();
                PreparedStatement ps = con.prepareStatement(query);
                try {
                    ps.setInt(1, loginId);
                    ResultSet rs = ps.executeQuery();
                    // Clearing right before the rows are read makes the loaded sums replace the
                    // cached amounts instead of adding to them.
                    itemMap.zoneMap.clear();
                    while (rs.next()) {
                        itemMap.add(rs.getInt(1), rs.getInt(2));
                    }
                } finally {
                    ps.close();
                }
                // loadTime is taken from the requested time, not the clock, and is set only after
                // the query completed.
                itemMap.loadTime = time.getTimeInMillis();
            }
        } catch (Exception e) {
            // Errors are printed and not rethrown, so tryUpdate returns normally and the caller
            // goes on with whatever the map holds.
            e.printStackTrace();
        }
    }
}
