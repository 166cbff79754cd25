/*
 * Keeps a process-wide map from time type id to its TimeLimitSet, rebuilt from the database at
 * most once per EXPIRE_TIME. Only updateLimitMap triggers a reload, and getLimitMap returns
 * whatever map is current, so callers refresh first and then read.
 */
package seltevo.billing.server.tariff.bean;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class TimeTypeCache {
	private static Map<Integer, TimeLimitSet> limitMap = new HashMap<>();
	private static AtomicLong lastTime = new AtomicLong(0);
	private static long EXPIRE_TIME = 60000;  // 60 sec

	public static void updateLimitMap(final Connection con) {
		long now = System.currentTimeMillis();
		// With lastTime starting at 0, the first call always loads. The stamp is set before
		// loading, so a failed load is not retried until the next expiry.
		if ((now - lastTime.get()) > EXPIRE_TIME) {
			lastTime.set(now);
			loadTimeTypes(con);
		}
	}

	public static Map<Integer, TimeLimitSet> getLimitMap() {
		return limitMap;
	}

	private static void loadTimeTypes(final Connection con) {
		try {
			// The new map is filled locally and assigned only once complete; if loading throws,
			// the previous map stays.
			Map<Integer, TimeLimitSet> limitMap = new HashMap<>();

			for (TimeType type : new TimeTypeManger(con).getTypeList()) {
				String data = type.getData();
				limitMap.put(type.getId(), new TimeLimitSet(data));
			}

			TimeTypeCache.limitMap = limitMap;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
