package seltevo.billing.server.radius;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.common.ParameterMap;

/**
 * Бан частых отказов: ключ (NAS и имя пользователя), получивший antispam.reject.count отказов
 * подряд с промежутками не длиннее antispam.reject.period секунд (60), на antispam.ban.time
 * секунд (300) остается без ответа. antispam.reject.count=0 (по умолчанию) - бана нет.
 */
public class Antispam
{
	private static final Logger logger = Logger.getLogger(Antispam.class);

	private static volatile Antispam antispam;

	private final int rejectCount;
	private final long rejectPeriod;
	private final long banTime;

	// ключ -> {число отказов, время последнего}
	private final Map<String, long[]> rejects = new ConcurrentHashMap<String, long[]>();
	// ключ -> конец бана
	private final Map<String, Long> bans = new ConcurrentHashMap<String, Long>();

	private Antispam(ParameterMap setup)
	{
		rejectCount = setup.getInt("antispam.reject.count", 0);
		rejectPeriod = setup.getLong("antispam.reject.period", 60) * 1000;
		banTime = setup.getLong("antispam.ban.time", 300) * 1000;
	}

	public static void initAntispam(ParameterMap setup)
	{
		antispam = new Antispam(setup);
	}

	public static Antispam getAntispam()
	{
		return antispam;
	}

	/**
	 * true - ключ забанен, запрос не обрабатывается.
	 */
	public boolean isBanned(String key)
	{
		Long until = bans.get(key);
		if( until == null )
		{
			return false;
		}
		if( until > System.currentTimeMillis() )
		{
			return true;
		}
		bans.remove(key, until);
		return false;
	}

	/**
	 * Результат авторизации ключа: отказ считается, доступ обнуляет счет.
	 */
	public void result(String key, boolean reject)
	{
		if( !reject || rejectCount <= 0 )
		{
			rejects.remove(key);
			return;
		}
		long now = System.currentTimeMillis();
		long[] count = rejects.compute(key, (k, v) -> v == null || now - v[1] > rejectPeriod ? new long[] { 1, now } : new long[] { v[0] + 1, now });
		if( count[0] >= rejectCount )
		{
			rejects.remove(key);
			bans.put(key, now + banTime);
			logger.info("Ban " + key + " for " + banTime / 1000 + " s");
		}
	}

	public Collection<String> getBanList()
	{
		List<String> result = new ArrayList<String>();
		long now = System.currentTimeMillis();
		for( Iterator<Map.Entry<String, Long>> it = bans.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, Long> e = it.next();
			if( e.getValue() > now )
			{
				result.add(e.getKey());
			}
			else
			{
				it.remove();
			}
		}
		return result;
	}

	public int getBanCount()
	{
		return getBanList().size();
	}
}
