/*
 * Loads the module's NAS list and keeps, for each NAS that has a config, its service settings and,
 * if netflow.log.path names an existing directory, that directory. TrafficProcessor iterates
 * getNasIdList, calls setNasId for each NAS, and then opens hourly logs with getHourBinaryLog.
 * That call must come after setNasId, because the log is opened in the directory selected last.
 */
package seltevo.billing.server.dialup;

import seltevo.billing.common.BaseException;
import seltevo.billing.server.call.bean.NAS;
import seltevo.billing.server.call.bean.NasManager;
import seltevo.billing.server.dialup.traffic.NASServiceConfig;
import seltevo.billing.server.dialup.traffic.Traffic;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class TrafficSelector {

	private Map<Integer, File> nasLogPath = new HashMap<Integer, File>();

	private File currentLogDirPath;

	private List<NasData> nasIdList = new ArrayList<NasData>();

	public TrafficSelector(Connection con, int mid, Logger log) {
		// конфигурация ТС из модуля DialUp
		NasManager nu = new NasManager(con, mid);
		List<NAS> nasList = nu.getNasList(null);
		for (NAS nas : nasList) {
			nu.setNasConfig(nas);

			Preferences nasConfig = nas.getConfig();
			if (nasConfig != null) {
				String logPath = nasConfig.get("netflow.log.path", null);
				if (Utils.notBlankString(logPath)) {
					File file = new File(logPath);
					// The continue also skips adding the NAS to nasIdList, so a NAS with a bad
					// path is not processed at all. A NAS with a blank path is still listed, but
					// setNasId throws for it.
					if (!file.exists() || !file.isDirectory()) {
						log.error("Not exist folder " + logPath);
						continue;
					}
					nasLogPath.put(nas.getId(), file);
				}

				nasIdList.add(new NasData(nas.getId(), nasConfig, log));
			}

		}
	}

	public List<NasData> getNasIdList() {
		return nasIdList;
	}

	public void setNasId(int id) throws Exception {
		currentLogDirPath = nasLogPath.get(id);
		if (currentLogDirPath == null) {
			throw new BaseException("Not found netflow logs for nas. NAS id=" + id);
		}
	}

	/**
	 * Each call builds a new log object for the given hour in the directory chosen by the last
	 * setNasId.
	 */
	public IPHourlyDataLog getHourBinaryLog(Calendar time) {
		return new IPHourlyDataLog(currentLogDirPath, time);
	}

	/**
	 * Pairs a NAS id with a NASServiceConfig built from the NAS preferences; getTrafficConfig
	 * looks up traffic settings by realm and port.
	 */
	public static class NasData {
		private int id;
		private NASServiceConfig serviceConfig;

		public NasData(int id, Preferences nasConfig, Logger log) {
			this.id = id;
			this.serviceConfig = new NASServiceConfig(nasConfig, log);
		}
		public int getId() {
			return id;
		}
		public List<Traffic> getTrafficConfig(String realm, String port) {
			return serviceConfig.getTrafficConfig(realm, port);
		}
	}

}
