/*
 * Turns configuration entries under the prefix detail.compress. into rules that remap the hour of
 * session detail records for one service. initCompressRule builds the single shared instance and
 * getCompressRules returns it. getRecordHour applies the first rule matching the service and hour:
 * it returns -1 to drop the record, the rule's hour, or the real hour when no rule matches.
 * Malformed entries are logged and skipped, so they never reach the list.
 */
package seltevo.billing.server.dialup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class DetailCompressRules
{
	private static final Logger log = Logger.getLogger(DetailCompressRules.class);

	/**
	 * Null until initCompressRule runs; a second call replaces the instance.
	 */
	private static DetailCompressRules compressRules;

	public static void initCompressRule(Preferences setup)
	{
		compressRules = new DetailCompressRules(setup);
	}

	public final static DetailCompressRules getCompressRules()
	{
		return compressRules;
	}
	
	
	
	
	
	private List<MapRule> rulesList = new ArrayList<MapRule>();

	/**
	 * Each key must be in the form sid.from-to, exactly two dot-separated parts, so 17.0-6 gives
	 * service 17 and hours 0 to 6. The value is SKIP, START or a target hour.
	 */
	public DetailCompressRules(Preferences setup)
	{
		for (Map.Entry<String, String> me : setup.getHashValuesWithPrefix("detail.compress.").entrySet())
		{
			String key = me.getKey();
			String value = me.getValue();

			String[] sid_range = key.split("\\.");
			if (sid_range.length != 2)
			{
				log.error("Incorrect detail compress key: " + key);
				continue;
			}

			MapRule rule = new MapRule();

			rule.sid = Utils.parseInt(sid_range[0]);

			// A service id of zero or below rejects the entry.
			if (rule.sid <= 0)
			{
				log.error("Incorrect detail compress key: " + key);
				continue;
			}

			String[] fromHour_toHour = sid_range[1].split("\\-");
			if (fromHour_toHour.length != 2)
			{
				log.error("Incorrect detail compress hour range "+sid_range[1]);
				continue;
			}

			rule.fromHour = Utils.parseInt(fromHour_toHour[0]);
			rule.toHour = Utils.parseInt(fromHour_toHour[1]);
			
			// Both ends are inclusive and must lie within 0..23 with from not above to, so a range
			// that wraps midnight, such as 22-2, is rejected.
			if (rule.fromHour < 0 || rule.fromHour > rule.toHour || rule.toHour > 23)
			{
				log.error("Incorrect detail compress hour range "+sid_range[1]);
				continue;
			}
			
			if (value.equals("SKIP"))
			{
				rule.skip = true;
			}
			else if (value.equals("START"))
			{
				rule.mapToSessionStart = true;
			}
			else
			{
				rule.mapToHour = Utils.parseInt(value);
				
				if (rule.mapToHour < 0 || rule.mapToHour >23)
				{
					log.error("Incorrect detail compress to hour "+value);
					continue;
				}
			}

			rulesList.add(rule);
		}
		
		log.info("Session detail compress rules:");
		for (MapRule rule : rulesList)
		{
			String message = "Service "+rule.sid+" from "+rule.fromHour+" to "+rule.toHour+" => ";
			if (rule.mapToSessionStart)
				message+="START";
			else if (rule.skip)
				message+="SKIP";
			else
				message+=rule.mapToHour;
			
			log.info(message);
		}
	}

	/**
	 * Rules are checked in list order, which follows the map's iteration order, and the first
	 * match wins. With rule 17: 0-6 => 8, hour 3 of service 17 gives 8, hour 7 gives 7, and a SKIP
	 * rule gives -1.
	 */
	public final int getRecordHour(int realServiceHour, int serviceId)
	{
		for (MapRule rule : rulesList)
		{
			if (rule.sid != serviceId)
				continue;
			
			if (rule.fromHour > realServiceHour || realServiceHour > rule.toHour)
				continue;
			
			return rule.skip ? -1 : rule.mapToHour;
		}
		
		return realServiceHour;
	}
	
	/**
	 * One parsed entry. skip and mapToSessionStart are set only by the SKIP and START values;
	 * mapToHour is set only by a numeric value.
	 */
	private static class MapRule
	{
		public int sid;
		public int fromHour;
		public int toHour;
		public int mapToHour;
		public boolean skip = false;
		public boolean mapToSessionStart = false; 
	}
}
