/*
 * Keeps a contract's status history in the contract_status table and copies the status in force
 * today into the contract row. Each record holds a status for an inclusive date range, and a null
 * end means the range is open. The readers select records by contract and date. changeStatus is
 * the writer: it trims, splits or deletes overlapping records, inserts the new record, fires
 * script events, writes a contract_status_log entry and repeats itself for subcontracts of a
 * super-contract. Every call uses the connection passed in, and the period query is prepared once
 * per manager and then reused.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.StatusChangedEvent;
import seltevo.billing.server.script.bean.event.ContractSetStatusLogicEvent;
import seltevo.billing.server.script.bean.event.ContractStatusChangedEvent;
import seltevo.billing.server.script.bean.event.ContractStatusChangingEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.util.Config;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Менеджер позволяющий управлять статусами контрактов
 */
public class ContractStatusManager
{
    /**
     * Supplied by the caller and used by every query; the manager closes its statements but never
     * closes the connection.
     */
    protected Connection con;

    /**
     * Prepared on the first getPeriodList call and kept open for later calls on the same
     * connection, while the other queries prepare and close a statement on each call.
     */
    private PreparedStatement selectPeriodsPS;

    public ContractStatusManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Calendar variant of getStatus(int, Date) with the same query, except that any exception is
     * printed and swallowed, so null means either that no record covers the date or that the
     * lookup failed.
     */
    @Deprecated
    public ContractStatus getStatus(int cid, Calendar date)
    {
        ContractStatus result = null;
        try
        {
            Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
            String query = "SELECT * FROM contract_status WHERE cid=? AND date1<=? AND (date2 IS NULL OR date2>=?) LIMIT 1";
            PreparedStatement ps = con.prepareStatement(query);
            int c = 1;
            ps.setInt(c++, cid);
            ps.setDate(c++, sqlDate);
            ps.setDate(c++, sqlDate);

            ResultSet rs = ps.executeQuery();
            if (rs.next())
                result = getStatusFromRs(rs);
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Возвращает актуальный статус на указанную дату.
     * 
     * @param cid id контракта
     * @param date дата
     * @return статус или null
     */
    public ContractStatus getStatus(int cid, java.util.Date date)
            throws SQLException {
        ContractStatus result = null;

        Date sqlDate = TimeUtils.convertDateToSqlDate(date);
        // A record covers the date when it started on or before it and either has no end (date2
        // NULL) or ends on or after it, so date2 is the last day included; with no covering record
        // the method returns null.
        String query = "SELECT * FROM contract_status WHERE cid=? AND date1<=? AND (date2 IS NULL OR date2>=?) LIMIT 1";
        PreparedStatement ps = con.prepareStatement(query);
        int c = 1;
        ps.setInt(c++, cid);
        ps.setDate(c++, sqlDate);
        ps.setDate(c++, sqlDate);

        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            result = getStatusFromRs(rs);
        }
        ps.close();

        return result;
    }

    /**
     * Возвращает список статусов контракта, действующих на указанную дату и позже.
     * 
     * @param cid id контракта
     * @param date дата
     * @return список
     */
    public List<ContractStatus> getStatusList(int cid, java.util.Date date)
            throws SQLException {
        List<ContractStatus> result = new ArrayList<>();

        // Keeps records that are open-ended or end on or after the date, so records that started
        // earlier but still run are included; ordered by start, this is the set changeStatus walks
        // when fitting in a new period.
        String query = "SELECT * FROM contract_status WHERE cid=? AND (date2 IS NULL OR ?<=date2) ORDER BY date1";
        PreparedStatement ps = con.prepareStatement(query);
        int c = 1;
        ps.setInt(c++, cid);
        ps.setDate(c++, TimeUtils.convertDateToSqlDate(date));

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(getStatusFromRs(rs));
        }
        ps.close();

        return result;
    }

    /**
     * Возвращает список статусов контракта, начинающихся после указанной даты.
     *
     * @param cid Id контракта
     * @param date Дата, после которой ищутся статусы
     * @return Список статусов
     */
    public List<ContractStatus> getStatusListAfterDate(int cid, Calendar date)
            throws SQLException
    {
        List<ContractStatus> result = new ArrayList<>();
        Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
        // The comparison is strict: a record starting on the given date itself is not returned.
        String query = "SELECT * FROM contract_status WHERE cid=? AND date1>? ORDER BY date1";
        PreparedStatement ps = con.prepareStatement(query);
        int c = 1;
        ps.setInt(c++, cid);
        ps.setDate(c++, sqlDate);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            result.add(getStatusFromRs(rs));
        }
        ps.close();
        return result;
    }
    /**
     * Возвращает список статусов контракта
     * @param cid id контракта
     * @return List список
     */
    public List<ContractStatus> getStatusList(int cid) throws SQLException
    {
        List<ContractStatus> result = new ArrayList<ContractStatus>();

        String query = "SELECT * FROM contract_status WHERE cid=? ORDER BY date1";
        PreparedStatement ps = con.prepareStatement(query);
        int c = 1;
        ps.setInt(c++, cid);

        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            result.add(getStatusFromRs(rs));
        }
        ps.close();

        return result;
    }

    /**
     * An id of zero or less means a new row, which is inserted and gets its generated key stored
     * back on the object; any other id overwrites the row with that id. Parameter 5 is the
     * contract id or the row id, and each branch sets it before the four shared columns are bound.
     */
    private void updateStatus(ContractStatus status, Integer UserID) throws SQLException
    {
        String query;
        PreparedStatement ps;
        if (status.getId()<=0)
        {
            query = "INSERT INTO contract_status (date1, date2, status, comment, cid) VALUES (?, ?, ?, ?, ?)";
            ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(5, status.getContractId());
        }
        else
        {
            query = "UPDATE contract_status SET date1=?, date2=?, status=?, comment=? WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(5, status.getId());
        }
        int c = 1;
        ps.setDate(c++, TimeUtils.convertDateToSqlDate(status.getFromDate()));
        ps.setDate(c++, TimeUtils.convertDateToSqlDate(status.getToDate()));
        ps.setInt(c++, status.getStatus());
        ps.setString(c++, status.getComment());
        ps.executeUpdate();
        // The id is checked again after execution and is still zero or less only on the insert
        // path, so the generated key is fetched only for new rows.
        if (status.getId()<=0)
            status.setId(ServerUtils.lastInsertId(ps));
        ps.close();

        
    }

    /**
     * Copies the status code and its start date into the contract row itself; changeStatus calls
     * this only for a period that covers the current moment.
     */
    public void setContractStatus(ContractStatus status) throws SQLException
    {
        String query = "UPDATE contract SET status=?, status_date=? WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        int c = 1;
        ps.setInt(c++, status.getStatus());
        ps.setDate(c++, TimeUtils.convertDateToSqlDate(status.getDateFrom()));
        ps.setInt(c++, status.getContractId());
        ps.executeUpdate();
        ps.close();
    }

    private void deleteStatus(int id) throws SQLException
    {
        String query = "DELETE FROM contract_status WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ps.executeUpdate();
        ps.close();
    }

    private ContractStatus getStatusFromRs(ResultSet rs) throws SQLException
    {
        ContractStatus result = new ContractStatus();
        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("cid"));
        result.setDateFrom(TimeUtils.convertSqlDateToDate(rs.getDate("date1")));
        result.setDateTo(TimeUtils.convertSqlDateToDate(rs.getDate("date2")));
        result.setStatus(rs.getInt("status"));
        result.setComment(rs.getString("comment"));
        return result;
    }

    /**
     * Меняет статус договора на указанный по указанным в параметры периодам действия включительно. То есть date2 является последним днем статуса.
     *
     */
    public void changeStatus(ContractStatus newStatus, Integer UserID)
            throws SQLException {
        // Runs the full change with the changing and changed events enabled.
        changeStatus(newStatus, UserID, true);
    }

    /**
     * Flags that decide whether changeStatus repeats a super-contract's change on its
     * subcontracts. Both are read through Setup.getSetup() with the defaults "no" for independent
     * and "1" for dependent subcontracts.
     */
    static class ContractStatusManagerConf extends Config {
        /**
         * Менять статус зависимых субдоговоров вместе с супердоговором.
         */
        final boolean dependSubContractStatusChange;
        /**
         * Менять статус независимых субдоговоров вместе с супердоговором.
         */
        final boolean independSubContractStatusChange;

        public ContractStatusManagerConf(int mid, ModuleSetup moduleSetup, Setup serverSetup) {
            super(mid, moduleSetup, serverSetup);
            independSubContractStatusChange = Utils.parseBoolean(Setup.getSetup().get("independ.subcontract.status.change", "no"));
            dependSubContractStatusChange = Utils.parseBoolean(Setup.getSetup().get("depend.subcontract.status.change", "1"));
        }
    }

    /**
     * Fits newStatus into the contract's history. Existing records from the new start onward are
     * trimmed, split or deleted until none overlaps it, then the new record is inserted, the
     * contract row is updated if the period covers now, and the request is logged. With
     * processEvents false the changing and changed events are skipped, but the set-status-logic
     * event still runs when it is enabled in setup.
     */
    public void changeStatus(ContractStatus newStatus, Integer UserID, boolean processEvents)
			throws SQLException {
		// A missing user is logged and passed to events as 0.
		if (UserID == null) {
			UserID = 0;
		}

		boolean useEventSetStatusLogic = Setup.getSetup().getBoolean(
				"use.event.set.status.logic", false);

		// originalStatus keeps the requested values for the log and for repeating the change on
		// subcontracts; newStatus is the working copy that is handed to events.
		ContractStatus originalStatus = newStatus.clone();
		newStatus = newStatus.clone();

		ContractManager contractManager = new ContractManager(con);
		Contract contract = contractManager.getContractByID(originalStatus.getContractId());
		// An unknown contract id ends the call with nothing written, not even a log entry.
		if (contract == null) {
			return;
		}

		// prevDay is the day before the new start and becomes the end of records cut off in front
		// of the new period. nextDay is the day after the new end and becomes the start of records
		// that continue after it. nextDay stays null for an open-ended period, and only the
		// branches that require newStatus to have an end read it.
		Calendar prevDay = new GregorianCalendar();
		prevDay.setTime(originalStatus.getDateFrom());
		prevDay.add(Calendar.DATE, -1);

		Calendar nextDay = null;
		if (originalStatus.getDateTo() != null) {
			nextDay = new GregorianCalendar();
			nextDay.setTime(originalStatus.getDateTo());
			nextDay.add(Calendar.DAY_OF_YEAR, 1);
		}

		List<ContractStatus> statusList = getStatusList(
				originalStatus.getContractId(), originalStatus.getDateFrom());
		for (ContractStatus status : statusList) {
			// The working copy goes to the set-status-logic event on each round, so its period is
			// checked again before every record; once it is invalid, the remaining records are
			// left untouched.
			if (!isStatusPeriodValid(newStatus)) {
				break;
			}
			// Событийная обработка изменения статуса. Если обработка проходит,
			// то пропускаем обычную.
			if (useEventSetStatusLogic) {
				ContractSetStatusLogicEvent contractSetStatusLogicEvent = new ContractSetStatusLogicEvent(
						UserID.intValue(), status, newStatus, originalStatus);

				EventProcessor.getProcessor().processEvent(con,
						contractSetStatusLogicEvent);

				// Пропускаем дальнейшую обработку, если событие отработало.
				if (contractSetStatusLogicEvent.isProcessed()) {
					continue;
				}
			}

			// The branches are tried in order and the first match wins: the record lies outside
			// the new period, is fully covered (deleted), contains the new period (split), starts
			// inside it (shifted), or runs into its start (cut). Example: a record from 12 to 15
			// March under a new status from 10 to 20 March fails the first test and is deleted by
			// the second.
			if (newStatus.getDateFrom() != null
					&& status.getDateTo() != null
					&& !TimeUtils.dateBeforeOrEq(newStatus.getDateFrom(),
							status.getDateTo())
					|| (newStatus.getDateTo() != null && status.getDateFrom() != null && !TimeUtils
							.dateBeforeOrEq(status.getDateFrom(),
									newStatus.getDateTo()))) {
				// статус не в диапазоне
			} else if (TimeUtils.dateBeforeOrEq(newStatus.getDateFrom(),
					status.getDateFrom())
					&& (newStatus.getDateTo() == null || (status.getDateTo() != null && TimeUtils
							.dateBeforeOrEq(status.getDateTo(),
									newStatus.getDateTo())))) {
				// период в диапазоне затирается
				deleteStatus(status.getId());
			} else if (newStatus.getDateTo() != null
					&& TimeUtils.periodInRange(newStatus.getDateFrom(),
							newStatus.getDateTo(), status.getDateFrom(),
							status.getDateTo())) {
				// разбиваем период и новый статус добавляем внутрь, предыдущий
				// терминируем на новый статус минус 1 день
				// сначала после
				ContractStatus nextStatus = status.clone();
				// Split case: a copy of the record takes the part after the new period, starting
				// at nextDay, and is written only if that part is not empty; a record ending on 20
				// March under a new end of 20 March would give 21 to 20 March and is skipped.
				nextStatus.setDateFrom(nextDay.getTime());
				if (isStatusPeriodValid(nextStatus)) {
					updateStatus(nextStatus, UserID);
				}
				// потом терминируем старый
				status.setDateTo(prevDay.getTime());
				// The original record then keeps only the part before the new start; doByPeriod
				// deletes it instead when that part is empty, for example when both start on the
				// same day.
				doByPeriod(status, UserID);
			} else if (newStatus.getDateTo() != null
					&& TimeUtils.dateInRange(status.getDateFrom(),
							newStatus.getDateFrom(), newStatus.getDateTo())) {
				// период частично в диапазоне, переносим начало старого на
				// новый + 1 день
				status.setDateFrom(nextDay.getTime());
				// The record starts inside the new period but ends after it, so its start moves to
				// the day after the new end, and it is deleted if that leaves it empty.
				doByPeriod(status, UserID);
			} else if (status.getDateTo() == null
					|| TimeUtils.dateInRange(status.getDateTo(),
							newStatus.getDateFrom(), newStatus.getDateTo())) {
				// период частично в диапазоне, переносим конец старого на новый
				// - 1 день
				status.setDateTo(prevDay.getTime());
				// The record runs into the new period from before it or has no end, so it is cut
				// to end on prevDay. Example: a record from 1 January with no end and a new status
				// from 10 March with no end fail the four tests above, and the record now ends on
				// 9 March.
				doByPeriod(status, UserID);
			}
		}

		// The record to store is rebuilt from the working copy without copying the id;
		// updateStatus inserts whenever the id is zero or less.
		ContractStatus statusEvent = new ContractStatus();
		statusEvent.setContractId(newStatus.getContractId());
		statusEvent.setDateFrom(newStatus.getDateFrom());
		statusEvent.setDateTo(newStatus.getDateTo());
		statusEvent.setStatus(newStatus.getStatus());
		statusEvent.setComment(newStatus.getComment());

		// Handlers receive statusEvent before it is stored; its period is validated only after
		// this call and is compared with originalStatus when logging.
		if (processEvents) {
			// если Статус который устанавливаем нужно еще обработать
			ContractStatusChangingEvent contractStatusChangingEvent = new ContractStatusChangingEvent(
					UserID.intValue(), statusEvent, originalStatus);

			EventProcessor.getProcessor().processEvent(con,
					contractStatusChangingEvent);
		}

		// An invalid period (no start, or a start after the end) is not stored, but the trimming
		// done above stays in place.
		if (isStatusPeriodValid(statusEvent)) {
			updateStatus(statusEvent, UserID);
		}

		// записываем текущий статус в договор
		java.util.Date date = new java.util.Date();
		// The contract row and the changed notifications are updated only when the new period
		// covers the current moment. Example: on 15 March a status from 10 March with no end takes
		// effect at once, while one starting 1 April is only stored in the history.
		if (TimeUtils.dateBeforeOrEq(statusEvent.getDateFrom(), date)
				&& (statusEvent.getDateTo() == null || TimeUtils.dateBeforeOrEq(
						date, statusEvent.getDateTo()))) {
			setContractStatus(statusEvent);

			if (processEvents) {
				ContractStatusChangedEvent contractStatusChangedEvent = new ContractStatusChangedEvent(
						statusEvent, UserID.intValue());
				// Queued with addEvent rather than processed at once like the changing event.
				EventProcessor.getProcessor().addEvent(
						contractStatusChangedEvent);
			}

			// Published whenever the contract row is updated, whether or not processEvents is set.
			BillingEventBus.publish(new StatusChangedEvent(statusEvent
					.getContractId(), statusEvent.getStatus()));
		}

		// пишем статус в лог
		ContractStatusLog log = new ContractStatusLog();
		// The log holds the request as given (originalStatus), dated with the moment of the
		// change.
		log.setDate(new java.util.Date());
		log.setCid(originalStatus.getContractId());
		log.setComment(originalStatus.getComment());
		log.setUserId(UserID);
		log.setStatus(originalStatus.getStatus());
		log.setDate1(originalStatus.getDateFrom());
		log.setDate2(originalStatus.getDateTo());

		// A note with the stored period and status is appended when the status code, start or end
		// differs from the request, or when the stored start is missing; two null ends count as
		// equal.
		if (originalStatus.getStatus() != statusEvent.getStatus()
				|| statusEvent.getDateFrom() == null
				|| originalStatus.getDateFrom().getTime() != statusEvent
						.getDateFrom().getTime()
				|| (originalStatus.getDateTo() == null && statusEvent
						.getDateTo() != null)
				|| (originalStatus.getDateTo() != null && statusEvent
						.getDateTo() == null)
				|| (originalStatus.getDateTo() != null
						&& statusEvent.getDateTo() != null && originalStatus
						.getDateTo().getTime() != statusEvent.getDateTo()
						.getTime())) {
			log.setComment(log.getComment() + "; статус изменился (последний промежуток: "
							+ TimeUtils.formatDate(statusEvent.getDateFrom())
							+ "-"
							+ TimeUtils.formatDate(statusEvent.getDateTo())
							+ ":"
							+ ContractStatus.statusToString(statusEvent
									.getStatus()) + ")");
			// Marks that the stored period was invalid and so was never written.
			if (!isStatusPeriodValid(statusEvent)) {
				log.setComment(log.getComment() + "(т.е. выродился)");
			}
		}
		// equals is called on the requested comment, so the status must carry a non-null comment.
		if (!originalStatus.getComment().equals(statusEvent.getComment())) {
			log.setComment(log.getComment() + "; комментарий изменился: \""
					+ statusEvent.getComment() + "\"");
		}
		saveLog(log);

		// The request is repeated for subcontracts by rewriting the contract id of originalStatus
		// and recursing through the two-argument changeStatus, which always processes events; the
		// super-contract's log entry is already saved at this point.
		if (contract.isSuper()) {
			ContractStatusManagerConf conf = Setup.getSetup().getConfig(0,
					ContractStatusManagerConf.class, this);
			if (conf.dependSubContractStatusChange) {
				// зависимые субдоговоры получают тот же статус
				for (int subId : Utils.stringToIntegerList(contract
						.getDependSubList())) {
					originalStatus.setContractId(subId);
					changeStatus(originalStatus, UserID);
				}
			}
			if (conf.independSubContractStatusChange) {
				for (Contract contr : contractManager.getSubContracts(
						contract.getId(), 1)) {
					originalStatus.setContractId(contr.getID());
					changeStatus(originalStatus, UserID);
				}
			}
		}
	}
    /**
	 * Проверяет корректность периода действия статуса: date1 задана и не позже
	 * date2, если та задана.
	 */
	public static boolean isStatusPeriodValid(ContractStatus status) {

		// Example: 10 to 10 March is valid as a one-day status, 10 to 9 March is not, and a null
		// end counts as open and valid.
		if (status.getDateFrom() != null
				&& (status.getDateTo() == null || TimeUtils.dateBeforeOrEq(
						status.getDateFrom(), status.getDateTo())))
			return true;
		else
			return false;
	}

    /**
     * Сохраняет статус, если его период корректен, иначе удаляет его.
     */
    private void doByPeriod(ContractStatus status, Integer UserID) throws SQLException
    {
        // Used after a record has been trimmed, so a period the trim left empty is removed rather
        // than stored.
        if(isStatusPeriodValid(status))
            updateStatus(status, UserID);
        else
            deleteStatus(status.getId());
    }

    private void saveLog(ContractStatusLog log) throws SQLException
    {
        // Uses the INSERT ... SET form; the number after each column is the parameter index bound
        // below.
        String query = "INSERT INTO contract_status_log SET " +
                " date=?, " + // 1
                " status=?, " + // 2
                " comment=?, " + // 3
                " uid=?, " + // 4
                " date1 = ?, " + // 5
                " date2 = ?, " + // 6
                " cid = ? "; // 7

        PreparedStatement ps = con.prepareStatement(query);
        int idx = 1;
        // The change moment is stored as a timestamp with its time of day, while date1 and date2
        // keep only the day.
        ps.setTimestamp(idx++, TimeUtils.convertDateToTimestamp(log.getDate()));
        ps.setInt(idx++, log.getStatus());
        ps.setString(idx++, log.getComment());
        ps.setInt(idx++, log.getUserId());
        ps.setDate(idx++, TimeUtils.convertDateToSqlDate(log.getDate1()));
        ps.setDate(idx++, TimeUtils.convertDateToSqlDate(log.getDate2()));
        ps.setInt(idx++, log.getCid());

        ps.executeUpdate();
        ps.close();
    }

    public List<ContractStatusLog> getLogList(int cid) throws SQLException
    {
        List<ContractStatusLog> result = new ArrayList<>();

        // Entries are returned oldest first.
        String query = "SELECT * FROM contract_status_log WHERE cid=? ORDER BY date";
        PreparedStatement ps = con.prepareStatement(query);
        int c = 1;
        ps.setInt(c++, cid);

        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            result.add(getLogFromRs(rs));
        }
        ps.close();

        return result;
    }

    private ContractStatusLog getLogFromRs(ResultSet rs) throws SQLException
    {
        ContractStatusLog result = new ContractStatusLog();
        result.setId(rs.getInt("id"));
        result.setUserId(rs.getInt("uid"));

        // Dates are taken straight from the result set: date keeps its time of day, date1 and
        // date2 are day-only SQL dates, and a NULL column gives null.
        result.setDate(rs.getTimestamp("date"));
        result.setStatus(rs.getInt("status"));

        result.setComment(rs.getString("comment"));
        result.setCid(rs.getInt("cid"));

        result.setDate1(rs.getDate("date1"));
        result.setDate2(rs.getDate("date2"));
        return result;
    }

    /**
     * Возвращает список периодов, в которые контракт находится в заданных состояниях.
     * Считается, что периоды не могут совпадать (пересекаться).
     * @param cid id контракта.
     * @param statuses статусы, интересующие нас.
     * @param startMonth начало месяца. 
     * @param endMonth последний день в месяце.
     * @return список.
     * @throws SQLException ошибка получения данных.
     */
    public List<Period> getPeriodList(int cid, Set<Integer> statuses, java.util.Date startMonth, java.util.Date endMonth)
            throws SQLException {
        ArrayList<Period> result = new ArrayList<>();
        // Prepared only on the first call, so later calls just rebind the ten parameters.
        if (selectPeriodsPS == null) {
            String query = "SELECT"
                    + " status.date1, status.date2"
                    + " FROM contract_status AS status"
                    + " WHERE"
                    + " status.cid=?"
                    + " AND status.status IN (?,?,?,?,?,?)"
                    + " AND (? IS NULL OR status.date1 IS NULL OR status.date1<=?)"
                    + " AND (status.date2 IS NULL OR status.date2>=?)"
                    + " ORDER BY status.date1";

            selectPeriodsPS = con.prepareStatement(query);
        }
        int i = 1;
        // id договора
        selectPeriodsPS.setInt(i++, cid);

        // The IN list has six fixed slots, and the statuses fill them from index 2 onward in the
        // set's iteration order.
        for (Integer status : statuses) {
            // в запросе место не более чем для шести статусов
            selectPeriodsPS.setInt(i++, status);
        }

        // Unused slots up to index 7 get NULL, which matches no status. Example: with statuses {1,
        // 3}, indexes 2 and 3 hold them and indexes 4 to 7 are NULL.
        for (; i < 8;) {
            selectPeriodsPS.setNull(i++, Types.INTEGER);
        }

        // endMonth binds indexes 8 and 9, and a null end disables the start filter through "? IS
        // NULL"; startMonth binds index 10, which keeps records that are open-ended or end on or
        // after the month start.
        Date endMonthSql = TimeUtils.convertDateToSqlDate(endMonth);
        selectPeriodsPS.setDate(8, endMonthSql);
        selectPeriodsPS.setDate(9, endMonthSql);
        selectPeriodsPS.setDate(10,
                TimeUtils.convertDateToSqlDate(startMonth));
        ResultSet rs = selectPeriodsPS.executeQuery();
        while (rs.next()) {
            java.util.Date date1 = rs.getDate(1);
            // Each period is clipped to the month: a missing or earlier start becomes startMonth,
            // and a missing or later end becomes endMonth. Example: a record from 20 February with
            // no end, queried for 1 to 31 March, gives 1 to 31 March.
            if (date1 == null
                    || (startMonth != null && TimeUtils.dateBefore(date1,
                    startMonth))) {
                date1 = startMonth;
            }
            java.util.Date date2 = rs.getDate(2);
            if (date2 == null
                    || (endMonth != null && TimeUtils.dateBefore(endMonth,
                    date2))) {
                date2 = endMonth;
            }
            result.add(new Period(date1, date2));
        }
        // Only the result set is closed; the statement stays open for the next call.
        rs.close();
        result.trimToSize();
        return result;
    }

    /***
     * Открывает доступ к закрытым методам менеджера для скриптов
     */
    public static class ContractStatusManager4Script extends ContractStatusManager
    {
        public ContractStatusManager4Script(Connection con)
        {
            super(con);
        }

        /**
         * These are public wrappers around the outer class's private helpers, which a nested class
         * can reach through super. Calling them bypasses changeStatus, so no trimming, events or
         * log entries happen.
         */
        public void deleteStatus(int id) throws SQLException
        {
            super.deleteStatus(id);
        }

        public void updateStatus(ContractStatus status, Integer UserID) throws SQLException
        {
            super.updateStatus(status, UserID);
        }
        
        public void doByPeriod(ContractStatus status, Integer UserID) throws SQLException
        {
            super.doByPeriod(status, UserID);
        }

        public void saveLog(ContractStatusLog log) throws SQLException
        {
            super.saveLog(log);
        }
    }
}
