/*
 * Carries a wrap from contractId into toContractId under the SYSTEM_EVENT code, with closing and
 * opening dates and a check flag. While processing, handlers record per-module entity id
 * remappings through addToEntityMap and look them up with getNewEntityId. relinkEntry applies one
 * such remapping to rows of a table belonging to the target contract. checkNeedWrap tests a date
 * against dateClose. error and dateClose can be changed by handlers after construction.
 */
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.KernelEventNumbers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ContractWrapEvent extends Event {
	private int toContractId;
	private Date dateClose;
	private Date dateOpen;
	private boolean check;
	private String error;
	private Map<Integer, Integer> objectMap = new HashMap<>();
	/**
	 * Keyed by module id, then old entity id to new entity id. Inner maps are created on first use
	 * by addToEntityMap.
	 */
	private Map<Integer, Map<Integer, Integer>> moduleEntityMap = new HashMap<>();

	public ContractWrapEvent(int userId, int cid, int cidTo, Date dateClose, Date dateOpen, boolean check) {
		this.userId = userId;
		this.moduleId = 0;
		this.typeId = KernelEventNumbers.SYSTEM_EVENT;
		this.contractId = cid;
		this.toContractId = cidTo;
		this.dateClose = dateClose;
		this.dateOpen = dateOpen;
		this.check = check;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Date getDateOpen() {
		return dateOpen;
	}

	public boolean isCheck() {
		return check;
	}

	public Date getDateClose() {
		return dateClose;
	}

	public void setDateClose(Date dateClose) {
		this.dateClose = dateClose;
	}

	public int getToContractId() {
		return toContractId;
	}

	public Map<Integer, Integer> getObjectMap() {
		return objectMap;
	}

	public void addToEntityMap(int mid, int oldEntityId, int newEntityId) {
		Map<Integer, Integer> moduleMap = moduleEntityMap.get(mid);
		if (moduleMap == null) {
			moduleMap = new HashMap<Integer, Integer>();
			moduleEntityMap.put(mid, moduleMap);
		}
		// A repeated old id for the same module replaces the earlier new id.
		moduleMap.put(oldEntityId, newEntityId);
	}

	public int getNewEntityId(int mid, int oldEntityId) {
		Integer result = null;
		Map<Integer, Integer> moduleMap = moduleEntityMap.get(mid);
		if (moduleMap != null) {
			result = moduleMap.get(oldEntityId);
		}
		// Yields 0 when the module or the old id has no entry. For example, after
		// addToEntityMap(5, 10, 20), getNewEntityId(5, 10) is 20, while getNewEntityId(5, 11) and
		// getNewEntityId(6, 10) are both 0.
		return result == null ? 0 : result;
	}

	public boolean checkNeedWrap(Date date2) {
		// A null date counts as needing the wrap without consulting dateClose. Otherwise the
		// answer is TimeUtils.dateBefore, called with dateClose as the first argument.
		if (date2 == null || TimeUtils.dateBefore(dateClose, date2)) {
			return true;
		}
		return false;
	}

	public void relinkEntry(Connection con, String tableName, int mid, int oldEid, int newEid) throws SQLException {
		// The table must have cid, emid and eid columns. Only rows whose cid is toContractId, emid
		// is mid and eid is oldEid get eid set to newEid.
		String query = new StringBuilder("UPDATE ").append(tableName)
				.append(" SET eid=? WHERE cid=? AND emid=? AND eid=?")
				.toString();
		// try-with-resources closes the statement even when executeUpdate throws. The SQLException
		// still propagates, and nothing here commits or closes the connection.
		try (PreparedStatement psUpdate = con.prepareStatement(query)) {
			psUpdate.setInt(1, newEid);
			psUpdate.setInt(2, toContractId);
			psUpdate.setInt(3, mid);
			psUpdate.setInt(4, oldEid);
			psUpdate.executeUpdate();
		}
	}

	public Map<Integer, Map<Integer, Integer>> getModuleEntityMap() {
		return moduleEntityMap;
	}

}
