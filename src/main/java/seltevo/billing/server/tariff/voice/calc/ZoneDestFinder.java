package seltevo.billing.server.tariff.voice.calc;

import seltevo.billing.server.tariff.voice.bean.ZoneMap;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItem;
import seltevo.billing.server.tariff.voice.bean.ZoneMapItemManager;
import seltevo.billing.server.tariff.voice.bean.ZoneMapManager;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Поиск ZoneDest для пользователя.
 * Зависит от кодов телефонных номеров и карт зон.
 */
public class ZoneDestFinder {

    /**
     * One finder per module id. It is rebuilt whenever the modification time of zone_map_<mid>
     * changes.
     */
    private static Map<Integer, ZoneDestFinder> finderMap = Collections.synchronizedMap(new HashMap<Integer, ZoneDestFinder>());

    /**
     * The method is synchronized, so only one thread at a time checks and rebuilds a module's
     * finder.
     */
    public static synchronized ZoneDestFinder getZoneFinder(Connection con, int mid) {
        ZoneDestFinder result = finderMap.get(mid);

        // получение времени последней модификации таблицы карт зон
        Calendar dbModTime = ServerUtils.getLastModificationTime(con, "zone_map_" + mid);
        // проверка времени последней модификации таблицы карт зон
        if (dbModTime != null) {
            // If no modification time is returned, the cached finder comes back unchanged. That is
            // null when none was built yet, so callers must handle null.
            if (result == null || !result.getModTime().equals(dbModTime)) {
                result = null;
                // удаление объекта классификации номеров
                finderMap.remove(mid);
                // создание нового объекта с ранее найденным временем модификации таблицы
                result = new ZoneDestFinder(con, mid, dbModTime);
                finderMap.put(mid, result);
            }
        }

        return result;
    }

    private Map<Integer, ZoneFinder> mapFinders;
    private CodeFinder codeFinder;
    private Calendar modTime;

    /**
     * Только загрузка данных, никаких расчетов.
     */
    private ZoneDestFinder(Connection con, int mid, Calendar modTime) {
        this.mapFinders = new HashMap<Integer, ZoneFinder>();
        this.modTime = modTime;
        this.codeFinder = new CodeFinder(con, mid);
        load(con, mid);
    }

    /**
     * Each zone map gets its own ZoneFinder, keyed by map id.
     */
    private void load(Connection con, int mid) {
        List<ZoneMap> mapList = new ZoneMapManager(con, mid).getZoneMapList();
        ZoneMapItemManager itemManager = new ZoneMapItemManager(con, mid);

        for (ZoneMap zoneMap : mapList) {
            List<ZoneMapItem> itemList = itemManager.getItemList(zoneMap.getId());
            ZoneFinder finder = new ZoneFinder(itemList);
            mapFinders.put(zoneMap.getId(), finder);
        }
    }

    public Calendar getModTime() {
        return modTime;
    }

    // поиск зоны назначения по номеру
    public void find(ZoneDestFindRequest req) {
        // numberLength is set before either search uses the request.
        req.numberLength = req.number.length();
        // The code search must run first. The zone map search then works on the same request.
        codeFinder.find(req);    // обработка кода телефона
        ZoneFinder finder = mapFinders.get(req.mapId);
        // For an unknown map id, only the code search result stays in the request.
        if (finder != null) {
            finder.find(req);    // обработка карты зоны
        }
    }
}
