/*
 * Brings each contract's status column in line with the status ranges stored for it as of the
 * task's operating date, in two passes. The first pass reads every range covering that date from
 * the slave connection. Wherever a range's code differs from the stored one, it writes that code
 * and the range's start date into the contract row. The second pass resets to code 0 each contract
 * that has a nonzero status but no covering range, dating the change from the day after its last
 * finished range. Each write queues a script event and publishes a bus event with the contract id
 * and new code.
 */
package seltevo.billing.server.contract;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.StatusChangedEvent;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.script.bean.event.ContractStatusChangedEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.task.TaskBase;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Задача установки статусов для договоров.
 */
public class ContractStatusSetter
	extends TaskBase
{
	public String getDescription()
	{
		return defaultDescription + "Задача установки статусов договоров.";
	}

	@Override
	protected boolean initTask()
	{
		return true;
	}

	@Override
	protected void executeTask()
	{
		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String query = null;
		// Temporary table holding each contract's latest range end before the operating date. It
		// is created on conSlave, so the second select must run on that same connection, and it is
		// dropped in the finally block.
		String TEMP_TABLE_NAME = "contract_status_last";
		try
		{
			conSlave = setup.getDBSlaveConnectionFromPool();
			Calendar date = getOperatingTime();

			Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
			// update statuses based on contract status table
			query = "UPDATE contract SET status=?, status_date=? WHERE id=?";
			// One update statement on the master connection serves both passes; its parameters are
			// the new code, the date the code applies from and the contract id.
			PreparedStatement psSetStatus = con.prepareStatement(query);
			query = "SELECT contract_status.cid, contract_status.status, contract_status.date1, " +
					"contract.title, contract.status " +
					"FROM contract_status " +
					"LEFT JOIN contract ON contract_status.cid=contract.id " +
					"WHERE (contract_status.date1<=? AND (contract_status.date2 IS NULL OR contract_status.date2>=?) ) " +
					// при нескольких статусах договора на дату последним применяется меньший код статуса
					"ORDER BY " +
					"contract_status.cid, contract_status.status DESC";
			PreparedStatement psSelect = conSlave.prepareStatement(query);
			psSelect.setDate(1, sqlDate);
			psSelect.setDate(2, sqlDate);
			rs = psSelect.executeQuery();
			// Rows come grouped by contract with higher codes first, and the comparison uses the
			// status read by this select. So for a contract with covering ranges coded 3 and 1 and
			// a stored 0, both rows write and 1 is what remains.
			while(rs.next()) {
				int cid = rs.getInt(1);
				int statusCode = rs.getInt(2);
				Date date1 = rs.getDate(3);
				String title = rs.getString(4);
				int currentStatus = rs.getInt(5);
				if (statusCode != currentStatus) {
					log.info("Set contract "+title+" status "+statusCode+" from "+TimeUtils.formatDate(date1));
					
					psSetStatus.setInt(1, statusCode);
					psSetStatus.setDate(2, date1);
					psSetStatus.setInt(3, cid);
					psSetStatus.executeUpdate();
					ContractStatus status = new ContractStatus();
					status.setFromDate(date1);
                    status.setContractId(cid);
                    status.setStatus(statusCode);
                    EventProcessor.getProcessor().addEvent(new ContractStatusChangedEvent(status));
                    BillingEventBus.publish(new StatusChangedEvent(cid, statusCode));
				}
			}
			psSelect.close();

			// update statuses  when contract status table has no range related with processing date
			query = "CREATE TEMPORARY TABLE " + TEMP_TABLE_NAME + " (UNIQUE(cid)) " +
					"SELECT cid, MAX(date2) as date2 FROM contract_status where date2 < ? GROUP BY cid";
			ps = conSlave.prepareStatement(query);
			ps.setDate(1, sqlDate);
			ps.executeUpdate();
			query = "SELECT contract.id, temp.date2, contract.title " + " FROM contract" +
					" LEFT JOIN  contract_status" +
					" ON contract_status.cid = contract.id AND contract_status.date1 <= ? AND (contract_status.date2 is null or contract_status.date2 >= ? )"+
					" LEFT JOIN " + TEMP_TABLE_NAME + " as temp" +
					" ON contract.id = temp.cid" +
					" WHERE contract_status.id is null AND contract.status != 0";
			psSelect = conSlave.prepareStatement(query);
			psSelect.setDate(1, sqlDate);
			psSelect.setDate(2, sqlDate);
			rs = psSelect.executeQuery();
			while(rs.next()) {
				int cid = rs.getInt("id");
				Date date2 = rs.getDate("temp.date2");
				// A contract whose last range ended on the 10th gets status 0 from the 11th; with
				// no finished range at all, the operating date itself is used.
				if (date2 != null) {
				    date2 = TimeUtils.convertCalendarToSqlDate(TimeUtils.getNextDay(TimeUtils.convertDateToCalendar(date2)));
				} else {
				    date2 = sqlDate;
				}
				String title = rs.getString("title");
				log.info("Set contract "+title+" status ACTIVE "+" from "+TimeUtils.formatDate(date2));
				psSetStatus.setInt(1, 0);
				psSetStatus.setDate(2, date2);
				psSetStatus.setInt(3, cid);
				psSetStatus.executeUpdate();
				ContractStatus status = new ContractStatus();
                status.setFromDate(date2);
                status.setContractId(cid);
                status.setStatus(0);
                EventProcessor.getProcessor().addEvent(new ContractStatusChangedEvent(status)); 
                BillingEventBus.publish(new StatusChangedEvent(cid, 0));
			}
			psSelect.close();

		}
		catch (Exception e) {
            e.printStackTrace();
		}
		finally {
			 // Dropping may fail if the table was never created; that failure is ignored so the
			 // connections are still closed.
			 try { ServerUtils.dropExistTable(conSlave, TEMP_TABLE_NAME); } catch (Exception e) {}
             ServerUtils.closeConnection(con, conSlave);
		}
	}
}
