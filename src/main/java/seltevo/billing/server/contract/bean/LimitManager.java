/*
 * Keeps each contract's balance limit (the closesumma column) and the client's temporary lowering
 * of it in the database. lowLimit lowers the limit, logs the change, and schedules a reversing row
 * in contract_limit_period linked to a contract_limit_manage row with status VPAY_NOT_PAYOFFED.
 * clientPaymentEvent adds incoming payments against open manage rows and, once a lowering is
 * covered, restores it early through restoreLimit. Otherwise the periodic task
 * (initRestoreLimitTask, then executeRestoreLimitTask) restores due rows, marks their manage rows
 * expired and bumps an expired counter. getContractLimitParameters reads that counter and the
 * open-row counts to allow or refuse a new lowering, and the static limitMutex serializes these
 * limit writes.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;
import seltevo.billing.server.script.bean.event.PaymentEvent;
import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * управление лимитом договора
 */
public final class LimitManager
{
	/**
	 * Shared by every instance method and by the prepared statements cached for the restore task;
	 * this class never closes it.
	 */
	private Connection con;

	private static final String TASK_TABLE_NAME = "contract_limit_period";
	private static final String TABLE_LIMIT_LOG = "log_contract_limit";

	/**
	 * Status values for contract_limit_manage rows; their order matters because clientPaymentEvent
	 * treats any status below VPAY_PAYOFFED as still open.
	 */
	public static final int VPAY_NOT_PAYOFFED = 0;
	public static final int VPAY_PARTIAL_PAYOFFED = 1;
	public static final int VPAY_PAYOFFED = 2;
	public static final int VPAY_EXPIRED = 3;

	/**
	 * Values of contract_limit_manage_mode.mode: getContractLimitParameters refuses a lowering for
	 * either disabled mode.
	 */
	private static final int MODE_ENABLED = 0;
	private static final int MODE_DISABLED = 1;
	private static final int MODE_DISABLED_FOR_EXPIRED = 2;

	public LimitManager(Connection con)
	{
		this.con = con;
	}

	/**
	 * Возвращает список изменений лимитов договора
	 *
	 * @param cid
	 * @return
	 */
	public List<LimitChangeTask> getContractMoveTasks(int cid)
	{
		List<LimitChangeTask> result = new ArrayList<LimitChangeTask>();

		try {
			// The LEFT JOIN keeps tasks with no manage row; a task referenced by several manage
			// rows would appear once per row.
			String query = "SELECT per.*, low.id as low_id FROM " + TASK_TABLE_NAME
							+ " as per"
							+ " LEFT JOIN contract_limit_manage as low ON per.id=low.clp_id"
							+ " WHERE per.cid=? ORDER BY dt";
			PreparedStatement ps = con.prepareStatement(query);
			try
			{
			ps.setInt(1, cid);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				result.add(getMoveFromRSContract(rs));
			}
			return result;
			}
			finally
			{
				ps.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Добавляет задачу на изменение лимита на указаную дату
	 *
	 * @param task
	 * @return в случае успеха ID задачи, в случае неудачи 0
	 */
	public int addMoveTask(LimitChangeTask task)
	{
		try {
			String query = null;
			PreparedStatement ps = null;

			// The stored value is later subtracted from closesumma when the task comes due, so a
			// negative value raises the limit.
			query = "INSERT INTO " + TASK_TABLE_NAME
							+ " (cid, dt, uid, value) "
							+ "VALUES (?, ?, ?, ?) ";
			ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			try
			{
			ps.setInt(1, task.getContractId());
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(task.getDate()));
			ps.setInt(3, task.getUserId());
			ps.setBigDecimal(4, task.getSubSumm());
			ps.executeUpdate();
			// Returns the generated task id; any exception falls through to the 0 returned below.
			return ServerUtils.lastInsertId(ps);
			}
			finally
			{
				ps.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Удаляет задачу на изменение лимита на указаную дату
	 */
	public void deleteMoveTask(int id) throws BaseException
	{
		try
		{
			// Tasks referenced by a manage row restore a client lowering and must not be deleted,
			// so this check runs before the DELETE.
			String query = "SELECT id FROM contract_limit_manage WHERE clp_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			if (ps.executeQuery().next())
			{
				// Closed here because the throw skips the close below; BaseException is not caught
				// by the SQLException handler and reaches the caller.
				ps.close();
				throw new BaseException("Данное изменение создано для восстановления лимита после " +
						"его понижения клиентом. Его нельзя удалить.");
			}
			ps.close();

			query = "DELETE FROM " + TASK_TABLE_NAME + " WHERE id=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Возвращает общий список задач на изменение лимитов договоров
	 *
	 * @return
	 */
	public List<LimitChangeTask> getFullTaskList()
	{
		List<LimitChangeTask> result = new ArrayList<LimitChangeTask>();
		try {
			// Every task is returned, ordered by contract.
			String query = "SELECT * FROM " + TASK_TABLE_NAME + " ORDER BY cid";
			PreparedStatement ps = con.prepareStatement(query);
			try
			{
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				result.add(getMoveFromRS(rs));
			}
			return result;
			}
			finally
			{
				ps.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Формирует объект типа LimitChangeTask по записи в ResultSet
	 *
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private LimitChangeTask getMoveFromRS(ResultSet rs) throws SQLException
	{
		// Has no low_id column to read because getFullTaskList selects without the join.
		LimitChangeTask limitMove = new LimitChangeTask();
		limitMove.setId(rs.getInt("id"));
		limitMove.setContractId(rs.getInt("cid"));
		limitMove.setDate(TimeUtils.convertDateToCalendar(rs.getDate("dt")));
		limitMove.setUserId(rs.getInt("uid"));
		limitMove.setSubSumm(rs.getBigDecimal("value"));
		return limitMove;
	}

	/**
	 * Формирует объект типа LimitChangeTask по записи в ResultSet
	 * с инфой по наличию изменения лимитов по договору
	 *
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private LimitChangeTask getMoveFromRSContract(ResultSet rs) throws SQLException
	{
		LimitChangeTask limitMove = new LimitChangeTask();
		limitMove.setId(rs.getInt("id"));
		limitMove.setContractId(rs.getInt("cid"));
		limitMove.setDate(TimeUtils.convertDateToCalendar(rs.getDate("dt")));
		limitMove.setUserId(rs.getInt("uid"));
		limitMove.setSubSumm(rs.getBigDecimal("value"));
		// getInt returns 0 for the NULL produced by the LEFT JOIN, so the flag is true only when a
		// manage row references this task.
		limitMove.setCreateByContract(rs.getInt("low_id") != 0);
		return limitMove;
	}

	/**
	 * Обновляет лимит договора
	 *
	 * @param uid
	 * @param newValue
	 * @param cid
	 * @param comment
	 * @param days
	 */
	public void updateContractLimit(int uid, BigDecimal newValue, int cid, String comment, String days)
	{
		// Holding the shared lock keeps the log row and the closesumma update from interleaving
		// with the restore task or payment handling.
		synchronized (limitMutex)
		{
		try {
			// The log row records the new absolute value, with the database clock as its time;
			// days is stored as text.
			String query = "INSERT INTO " + TABLE_LIMIT_LOG + " ( dt, uid, nvalue, cid, comment, days ) VALUES ( NOW(), ?, ?, ?, ?, ? )";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, uid);
			ps.setBigDecimal(2, newValue);
			ps.setInt(3, cid);
			ps.setString(4, comment);
			ps.setString(5, days);
			ps.executeUpdate();
			ps.close();

			// Sets the limit to newValue outright rather than adjusting it.
			query = "UPDATE contract SET closesumma=? WHERE id=?";
			ps = con.prepareStatement(query);
			ps.setBigDecimal(1, newValue);
			ps.setInt(2, cid);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	//////////////////////////////////////
	//Задание для обработки очереди контроля возврата лимита

	public static final Object limitMutex = new Object();

	/**
	 * Prepared by initRestoreLimitTask and reused by executeRestoreLimitTask; they stay null until
	 * initialization is called.
	 */
	private PreparedStatement psSelectPeriodLimits;
	private PreparedStatement psDeletePeriodLimit;
	private PreparedStatement psInsertLog;
	private PreparedStatement psUpdateLimit;
	private PreparedStatement psGetUserLimitMove;
	private PreparedStatement psUpdateUserLimitMoveStatus;
	private PreparedStatement psUpdateUserLimitManageMode;
	private PreparedStatement psInsertManageMode;

	/**
	 * Must run before executeRestoreLimitTask. The cutoff date is bound here once, so later
	 * executions use this date. Returns false if any prepare fails, possibly leaving some
	 * statements set.
	 */
	public boolean initRestoreLimitTask(Calendar date)
	{
		boolean result = false;

		try {
			String query= "SELECT id, cid, value FROM contract_limit_period WHERE dt<=? ORDER BY id";
			psSelectPeriodLimits = con.prepareStatement(query);
			psSelectPeriodLimits.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
			query = "DELETE FROM contract_limit_period WHERE id=?";
			psDeletePeriodLimit = con.prepareStatement(query);
			// uid 0 marks log rows written by the scheduled restore.
			query = "INSERT INTO log_contract_limit ( dt, uid, nvalue, cid ) VALUES ( ?, 0, ?, ? )";
			psInsertLog = con.prepareStatement(query);
			query = "UPDATE contract SET closesumma=closesumma-? WHERE id=?";
			psUpdateLimit = con.prepareStatement(query);
			query = "SELECT * FROM contract_limit_manage WHERE clp_id=? AND cid=? ";
			psGetUserLimitMove = con.prepareStatement(query);
			psUpdateUserLimitMoveStatus = con.prepareStatement("UPDATE contract_limit_manage SET status=?, clp_id = NULL  WHERE id=? ");
			// cnt counts expired lowerings and is compared with maxExpiredForBlock in
			// getContractLimitParameters.
			psUpdateUserLimitManageMode = con.prepareStatement("UPDATE contract_limit_manage_mode SET cnt=cnt+1 WHERE cid=?");
			psInsertManageMode = con.prepareStatement("INSERT INTO contract_limit_manage_mode ( cid, mode, cnt ) VALUES ( ?, ?, ? )");

			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Выполнение задания обработки очереди контроля возврата лимита
	 *
	 * @param now
	 * @param cm
	 */
	public void executeRestoreLimitTask(Calendar now, ContractManager cm)
	{
		// Processes every period row due by the cutoff bound in initRestoreLimitTask, in id order,
		// under the shared lock.
		synchronized (limitMutex)
		{
		try {
			ResultSet rs = psSelectPeriodLimits.executeQuery();
			while (rs.next())
			{
				int id = rs.getInt(1);
				int cid = rs.getInt(2);
				BigDecimal value = Utils.maskNull(rs.getBigDecimal(3));

				// The row is deleted first, zero-valued rows included, so each task is applied
				// once.
				psDeletePeriodLimit.setInt(1, id);
				psDeletePeriodLimit.executeUpdate();

				if (value.signum() != 0)
				{
					// closesumma minus value: a lowering of 50 is stored as -50, so the limit
					// rises by 50 here.
					psUpdateLimit.setBigDecimal(1, value);
					psUpdateLimit.setInt(2, cid);
					psUpdateLimit.executeUpdate();

					// Finds the manage row created by lowLimit for this task; a row that is still
					// linked at the due date was not paid off in time.
					psGetUserLimitMove.setInt(1, id);
					psGetUserLimitMove.setInt(2, cid);
					ResultSet rs2 = psGetUserLimitMove.executeQuery();
					if (rs2.next() && rs2.getInt("status") != LimitManager.VPAY_EXPIRED)
					{
						// Marking it expired also unlinks it from the period row that was just
						// deleted.
						psUpdateUserLimitMoveStatus.setInt(1, LimitManager.VPAY_EXPIRED);
						psUpdateUserLimitMoveStatus.setInt(2, rs2.getInt("id"));
						psUpdateUserLimitMoveStatus.executeUpdate();

						psUpdateUserLimitManageMode.setInt(1, cid);
						// Counts one more expired lowering; with no mode row yet, one is inserted
						// as enabled with cnt 1.
						if (psUpdateUserLimitManageMode.executeUpdate() <= 0)
						{
							psInsertManageMode.setInt(1, cid);
							psInsertManageMode.setInt(2, MODE_ENABLED);
							psInsertManageMode.setInt(3, 1);
							psInsertManageMode.executeUpdate();
						}
					}
					// The contract is re-read so the published event and the log row carry the
					// limit after this update.
					Contract contract = cm.getContractByID(cid);
					if (contract != null)
					{
						BillingEventBus.publish(new LimitChangedEvent(cid, contract.getBalanceLimit()));
						psInsertLog.setTimestamp(1, TimeUtils.convertCalendarToTimestamp(now));
						psInsertLog.setBigDecimal(2, contract.getBalanceLimit());
						psInsertLog.setInt(3, cid);
						psInsertLog.executeUpdate();
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		}
	}

	/**
	 * Early restore used once payments cover a lowering. It deletes the period row so the
	 * scheduled task cannot apply it again, unlinks the manage row, and subtracts value; a zero
	 * value does nothing.
	 */
	private static void restoreLimit(Connection con, int id, int cid, BigDecimal value)
	{
		synchronized (limitMutex)
		{
		try {
			if (value.compareTo(BigDecimal.ZERO) != 0)
			{
				String query = "DELETE FROM contract_limit_period WHERE id=?";
				PreparedStatement psDeletePeriodLimit = con.prepareStatement(query);

				query = "UPDATE contract_limit_manage SET clp_id = NULL  WHERE clp_id=?";
				PreparedStatement updateLimitManage = con.prepareStatement(query);

				query = "INSERT INTO log_contract_limit ( dt, uid, nvalue, cid ) VALUES ( ?, 0, ?, ? )";
				PreparedStatement psInsertLog = con.prepareStatement(query);

				// With value = -summ from clientPaymentEvent, a covered lowering of 100 raises
				// closesumma by 100.
				query = "UPDATE contract SET closesumma=closesumma-? WHERE id=?";
				PreparedStatement psUpdateLimit = con.prepareStatement(query);


				psDeletePeriodLimit.setInt(1, id);
				psDeletePeriodLimit.executeUpdate();

				updateLimitManage.setInt(1, id);
				updateLimitManage.executeUpdate();

				psUpdateLimit.setBigDecimal(1, value);
				psUpdateLimit.setInt(2, cid);
				psUpdateLimit.executeUpdate();

				Contract contract = new ContractManager(con).getContractByID(cid);
				if (contract != null)
				{
					psInsertLog.setTimestamp(1, TimeUtils.convertCalendarToTimestamp(new GregorianCalendar()));
					psInsertLog.setBigDecimal(2, contract.getBalanceLimit());
					psInsertLog.setInt(3, cid);
					psInsertLog.executeUpdate();
				}

				psDeletePeriodLimit.close();
				psInsertLog.close();
				psUpdateLimit.close();
				updateLimitManage.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * Обработчик события задания на новый платёж
	 *
	 * @param con
	 * @param event
	 */
	public static void clientPaymentEvent(Connection con, PaymentEvent event)
	{
		// Walks the contract's open manage rows without an ORDER BY, so the database's order
		// decides which lowering is paid first.
		synchronized (limitMutex)
		{
		try {
			PreparedStatement psSelect = con.prepareStatement("SELECT * FROM contract_limit_manage WHERE cid=? AND status<?");
			psSelect.setInt(1, event.getContractID());
			psSelect.setInt(2, VPAY_PAYOFFED);
			ResultSet rs = psSelect.executeQuery();
			PreparedStatement ps;

			PaymentManager pm = new PaymentManager(con);
			// rest carries money forward: first the new payment, then any surplus left after a
			// lowering is fully covered.
			BigDecimal rest = event.getPayment().getSumma();
			int i = 0;
			while(rs.next()){
				i++;
				int status = rs.getInt("status");
				int id = rs.getInt("id");
				BigDecimal limitSumm = rs.getBigDecimal("summ");

				int cid = event.getContractID();
				List<Integer> pids = Utils.stringToIntegerList(rs.getString("pids"));
				// Total for this row is rest, plus the row's stored rest, plus every payment
				// already listed in pids. Example: a lowering of 100, empty pids and stored rest
				// 0, then payment 50 gives 50, so it becomes partial. A later payment of 60 gives
				// 60+0+50=110, so it is paid off and rest becomes 10.
				BigDecimal summ = rest.add(rs.getBigDecimal("rest"));
				// Payment ids that getPaymentByID returns null for add nothing.
				for(Integer pid:pids){
					Payment p = pm.getPaymentByID(pid);
					if(p != null){
						summ = summ.add(p.getSumma());
					}
				}
				// Only the first open row records the payment id; later rows instead store the
				// surplus carried to them.
				if(i == 1){
					ps = con.prepareStatement("UPDATE contract_limit_manage SET pids=? WHERE id=?");
					// The id is added after summ is computed, so this payment is counted once
					// through rest and not again through pids.
					pids.add(event.getPayment().getID());
					ps.setString(1, Utils.listToString(pids));
					ps.setInt(2, id);
					ps.executeUpdate();
					ps.close();
				} else {
					ps = con.prepareStatement("UPDATE contract_limit_manage SET rest=? WHERE id=?");
					ps.setBigDecimal(1, rest);
					ps.setInt(2, id);
					ps.executeUpdate();
					ps.close();
				}
				// Not covered yet: status drops to not-payoffed for a total of zero or less,
				// partial otherwise, and the loop stops so later rows get nothing.
				if(summ.compareTo(limitSumm) < 0){
					if(summ.compareTo(BigDecimal.ZERO) <= 0){
						if(status != VPAY_NOT_PAYOFFED){				 
				 			ps = con.prepareStatement("UPDATE contract_limit_manage SET status=? WHERE id=?");
				 			ps.setInt(1, VPAY_NOT_PAYOFFED);
				 			ps.setInt(2, id);
				 			ps.executeUpdate();
				 			ps.close();
				 		}
						break;
					}else{
						if(status != VPAY_PARTIAL_PAYOFFED){			
				 			ps = con.prepareStatement("UPDATE contract_limit_manage SET status=? WHERE id=?");
				 			ps.setInt(1, VPAY_PARTIAL_PAYOFFED);
				 			ps.setInt(2, id);
				 			ps.executeUpdate();
				 			ps.close();
						}
						break;
					}
				}else{
					// Covered: the row is closed with the payment date as date2 and its lowering
					// is restored.
					ps = con.prepareStatement("UPDATE contract_limit_manage SET status=?, date2=? WHERE id=?");
					ps.setInt(1, VPAY_PAYOFFED);
					ps.setDate(2, TimeUtils.convertDateToSqlDate(event.getPayment().getPaymentDate()));
					ps.setInt(3, id);
					ps.executeUpdate();
					ps.close();
					int limitPeriodId = rs.getInt("clp_id");
					
					restoreLimit(con, limitPeriodId, cid, limitSumm.negate());
				
					// Surplus above this lowering moves on to the next open row.
					rest = summ.subtract(limitSumm);
				}
			}
			rs.close();
			psSelect.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * One configured rule set for client lowerings, matched to a contract through its group
	 * bitmask.
	 */
	public static class ContractLimitParameters
	{
		/** Битовая маска групп договоров, на которые действуют параметры */
		public final long groups;
		/** Порог для блокировок по количеству непогашенных понижений лимита */
		public final int maxNotPayoffed;
		/** Порог для блокировок по количеству частично погашенных понижений лимита */
		public final int maxPartialPayoffed;
		/** Максимальное число просроченных понижений лимитов для блокировки */
		public final int maxExpiredForBlock;
		/** Минимальное количество дней*/
		public final int minDays;
		/** Максимальное количество дней*/
		public final int maxDays;
		/** Минимальная сумма*/
		public final BigDecimal minSumm;
		/** Максимальная сумма*/
		public final BigDecimal maxSumm;
		/** минимальный лимит */
		public final BigDecimal minLimit;

		public ContractLimitParameters(long groups, int maxNotPayoffed, int maxPartialPayoffed, int maxExpiredForBlock, int minDays, int maxDays, BigDecimal minSumm, BigDecimal maxSumm, BigDecimal minLimit)
		{
			this.groups = groups;
			this.maxDays = maxDays;
			this.maxExpiredForBlock = maxExpiredForBlock;
			this.maxNotPayoffed = maxNotPayoffed;
			this.maxPartialPayoffed = maxPartialPayoffed;
			this.maxSumm = maxSumm;
			this.minDays = minDays;
			this.minSumm = minSumm;
			this.minLimit = minLimit;
		}

		public final static List<ContractLimitParameters> load(Setup setup)
		{
			List<ContractLimitParameters> result = new ArrayList<ContractLimitParameters>();

			// Reads contract.limit.1.*, contract.limit.2.* and so on, stopping at the first number
			// without a groups key. Missing keys take defaults: thresholds 0, days 1 to 10, sums
			// 10 to 100, minimum limit -100.
			String _groups = setup.get("contract.limit.1.groups", null);
			int i = 1;
			String prefix = "contract.limit.1";
			while (_groups != null)
			{
				List<Integer> grs = Utils.stringToIntegerList(_groups);

				long groups = 0L;
				// Each group id sets its bit; groups "1,3" give 2|8 = 10.
				for (Integer g : grs)
					groups |= 1L << g.intValue();

				int maxNotPayoffed = setup.getInt(prefix + ".maxnotpayoffed", 0);
				int maxPartialPayoffed = setup.getInt(prefix + ".maxpartialpayoffed", 0);
				int maxExpiredForBlock = setup.getInt(prefix + ".maxexpiredforblock", 0);
				int minDays = setup.getInt(prefix + ".mindays", 1);
				int maxDays = setup.getInt(prefix + ".maxdays", 10);
				BigDecimal minSumm = setup.getBigDecimal(prefix + ".minsumm", new BigDecimal(10));
				BigDecimal maxSumm = setup.getBigDecimal(prefix + ".maxsumm", new BigDecimal(100));
				BigDecimal minLimit = setup.getBigDecimal(prefix + ".minlimit", new BigDecimal(-100));
				result.add(new ContractLimitParameters(
					groups,
					maxNotPayoffed, maxPartialPayoffed,
					maxExpiredForBlock, minDays, maxDays,
					minSumm, maxSumm, minLimit)
				);

				prefix = "contract.limit." + ++i;
				_groups = setup.get(prefix + ".groups", null);
			}

			return result;
		}
	}

	/**
	 * Holds the rule sets parsed from the server setup; getContractLimitParameters obtains it
	 * through setup.getConfig.
	 */
	private class Conf extends Config
	{
		final List<ContractLimitParameters> contractLimitParameters;

		public Conf(int mid, ModuleSetup moduleSetup, Setup serverSetup)
		{
			super(mid, moduleSetup, serverSetup);

			contractLimitParameters = ContractLimitParameters.load(serverSetup);
		}
	}

	/**
	 * Возвращает параметры лимита для договора
	 *
	 * @param setup
	 * @param contract
	 * @return
	 * @throws BaseException
	 */
	public ContractLimitParameters getContractLimitParameters(Setup setup, Contract contract) throws BaseException
	{
		// Conf is an inner class, so this instance is passed for its construction; a null list
		// falls back to parsing the setup directly.
		List<ContractLimitParameters> contractLimitParameters = setup.getConfig(0, Conf.class, this).contractLimitParameters;
		if (contractLimitParameters == null)
			contractLimitParameters = ContractLimitParameters.load(setup);

		PreparedStatement ps = null;
		try
		{
			long groups = contract.getGroups();
			for (ContractLimitParameters l : contractLimitParameters)
			{
				// The first rule set sharing a group with the contract decides the outcome,
				// because that branch always returns or throws.
				if ((l.groups & groups) > 0)
				{
					ps = con.prepareStatement("SELECT mode, cnt FROM contract_limit_manage_mode WHERE cid=?");
					ps.setInt(1, contract.getID());
					ResultSet rs = ps.executeQuery();
					// A disabled mode refuses at once. Otherwise, when cnt has reached
					// maxExpiredForBlock (if that is above 0), the contract is switched to the
					// expired-disabled mode, which also resets cnt, and refused. With a threshold
					// of 3 and cnt 3 the contract is blocked.
					if (rs.next())
					{
						switch (rs.getInt(1))
						{
							case MODE_DISABLED:
							{
								throw new BaseException("Возможность понижения лимита заблокирована");
							}
							case MODE_DISABLED_FOR_EXPIRED:
							{
								throw new BaseException(setup.get("limit.max.nopayed.msg",
									"Превышено максимально количество просроченных понижений. Возможность понижения лимита заблокирована"));
							}
						}
						if (l.maxExpiredForBlock > 0 && l.maxExpiredForBlock <= rs.getInt(2))
						{
							setLimitManageMode(0, contract.getID(), MODE_DISABLED_FOR_EXPIRED);
							throw new BaseException(setup.get("limit.max.nopayed.msg",
									"Превышено максимально количество просроченных понижений. Возможность понижения лимита заблокирована"));
						}
					}
					ps.close();
					ps = con.prepareStatement("SELECT COUNT(id) FROM contract_limit_manage WHERE cid=? AND status=?");
					ps.setInt(1, contract.getID());
					ps.setInt(2, VPAY_NOT_PAYOFFED);
					rs = ps.executeQuery();
					int notPayoffed;
					if (rs.next())
						notPayoffed = rs.getInt(1);
					else
						notPayoffed = 0;

					// The same statement is rerun with only the status parameter changed, to count
					// partial rows.
					ps.setInt(2, VPAY_PARTIAL_PAYOFFED);
					rs = ps.executeQuery();
					int partialPayoffed;
					if (rs.next())
						partialPayoffed = rs.getInt(1);
					else
						partialPayoffed = 0;
					ps.close();
					// Both counts must be within their thresholds; with the default 0, any open
					// not-payoffed lowering blocks another, while maxNotPayoffed 1 allows one open
					// row.
					if (l.maxNotPayoffed >= notPayoffed && l.maxPartialPayoffed >= partialPayoffed)
					{
						return l;
					}
					throw new BaseException(setup.get( "limit.max.current.msg", "Вы не можете в данный момент понизить лимит. Превышено максимально количество не погашенных и/или частично погашенных понижений") );
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeQuietly(ps);
		}
		// Reached when no rule set matches the contract's groups or a SQLException was swallowed.
		throw new BaseException("Возможность понижения лимита заблокирована");
	}

	/**
	 * Производит понижение лимита
	 *
	 * @param cid ID договора
	 * @param summ величина понижения
	 * @param days длина периода
	 */
	public void lowLimit(int cid, BigDecimal summ, int days)
	{
		// Lowers the limit by summ for days days and makes no rule checks itself. Example: limit
		// 0, summ 50, days 5 sets closesumma to -50 and schedules -50 for five days ahead. When
		// that task runs, closesumma - (-50) returns it to 0 unless payments restore it first.
		synchronized (limitMutex)
		{
			ContractManager cm = new ContractManager(con);
			LimitChangeTask task = new LimitChangeTask();

			Calendar now = new GregorianCalendar();
			// Cloned so now stays as the lowering's start (date1) while limitDate becomes its due
			// date.
			Calendar limitDate = (Calendar) now.clone();
			limitDate.add(Calendar.DATE, days);

			BigDecimal new_limit = cm.getContractByID(cid).getBalanceLimit().subtract(summ);
			// uid -1 marks limit changes made by the client.
			updateContractLimit(-1, new_limit, cid, "", String.valueOf(days));

			task.setContractId(cid);
			task.setUserId(-1);
			task.setDate(limitDate);
			task.setSubSumm(summ.negate());
			int taskId = addMoveTask(task);

			try
			{
				String query = "INSERT INTO contract_limit_manage (cid, clp_id, summ, date1, date2, status) VALUES (?,?,?,?,?,?)";
				PreparedStatement ps = con.prepareStatement(query);
				ps.setInt(1, cid);
				// Links the manage row to the reversing task; if addMoveTask failed, its 0 is
				// stored here.
				ps.setInt(2, taskId);
				ps.setBigDecimal(3, summ);
				ps.setTimestamp(4, TimeUtils.convertCalendarToTimestamp(now));
				ps.setTimestamp(5, TimeUtils.convertCalendarToTimestamp(limitDate));
				ps.setInt(6, VPAY_NOT_PAYOFFED);
				ps.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Read-only view of a contract_limit_manage row; it is an inner class, so each instance
	 * belongs to a LimitManager.
	 */
	public class UserLimitMove
	{
		private Calendar date1;
		private Calendar date2;
		private int id;
		private int status;
		private float summ;

		public Calendar getDate1()
		{
			return date1;
		}

		public void setDate1(Calendar date1)
		{
			this.date1 = date1;
		}

		public Calendar getDate2()
		{
			return date2;
		}

		public void setDate2(Calendar date2)
		{
			this.date2 = date2;
		}

		public int getId()
		{
			return id;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		public int getStatus()
		{
			return status;
		}

		public void setStatus(int status)
		{
			this.status = status;
		}

		public float getSumm()
		{
			return summ;
		}

		public void setSumm(float summ)
		{
			this.summ = summ;
		}
	}

	/**
	 * Возвращает список лимитов за указанный месяц
	 *
	 * @param cid
	 * @param yy
	 * @param mm
	 * @return
	 */
	public List<UserLimitMove> getUserLimitMove(int cid, int yy, int mm)
	{
		// mm is 1-based and converted to Calendar's 0-based month; date2 is the month's last day,
		// so mm=2 covers day 1 to the end of February.
		Calendar date1 = new GregorianCalendar(yy, mm - 1, 1);
		Calendar date2 = (Calendar) date1.clone();
		date2.add(Calendar.MONTH, 1);
		date2.add(Calendar.DATE, -1);

		return getUserLimitMove(cid, date1, date2);
	}

	/**
	 * Возвращает список лимитов за указанный период времени
	 *
	 * @param cid
	 * @param date1
	 * @param date2
	 * @return
	 */
	public List<UserLimitMove> getUserLimitMove(int cid, Calendar date1, Calendar date2)
	{
		List<UserLimitMove> result = new ArrayList<UserLimitMove>();
		try {
			PreparedStatement ps;
			// A row matches when date1 or date2 falls inside the inclusive day range; a null bound
			// leaves that side open and two nulls return every row for the contract.
			if (date1 == null && date2 == null)
			{
				ps = con.prepareStatement("SELECT * FROM contract_limit_manage WHERE cid=?");
				ps.setInt(1, cid);
			}
			else if (date1 != null && date2 != null)
			{
				ps = con.prepareStatement("SELECT * FROM contract_limit_manage WHERE cid=? AND ((TO_DAYS(date1)>=TO_DAYS(?) AND TO_DAYS(date1)<=TO_DAYS(?)) OR (TO_DAYS(date2)>=TO_DAYS(?) AND TO_DAYS(date2)<=TO_DAYS(?)))");
				ps.setInt(1, cid);
				ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date1));
				ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date2));
				ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date1));
				ps.setDate(5, TimeUtils.convertCalendarToSqlDate(date2));
			} else if (date1 != null) {
				ps = con.prepareStatement("SELECT * FROM contract_limit_manage WHERE cid=? AND ((TO_DAYS(date1)>=TO_DAYS(?)) OR (TO_DAYS(date2)>=TO_DAYS(?)))");
				ps.setInt(1, cid);
				ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date1));
				ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date1));
			} else {
				ps = con.prepareStatement("SELECT * FROM contract_limit_manage WHERE cid=? AND ((TO_DAYS(date1)<=TO_DAYS(?)) OR (TO_DAYS(date2)<=TO_DAYS(?)))");
				ps.setInt(1, cid);
				ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date2));
				ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date2));
			}
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				UserLimitMove m = new UserLimitMove();
				m.date1 = TimeUtils.convertDateToCalendar(rs.getDate("date1"));
				m.date2 = TimeUtils.convertDateToCalendar(rs.getDate("date2"));
				// The sum is read as a float, unlike the BigDecimal used elsewhere.
				m.summ = rs.getFloat("summ");
				m.status = rs.getInt("status");
				m.id = rs.getInt("id");
				result.add(m);
			}

			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Upserts the contract's mode, resetting cnt to 0 on update while the insert path leaves cnt
	 * to the column default, then appends a log row of time, uid, mode and cid in that column
	 * order.
	 */
	public void setLimitManageMode(int uid, int cid, int mode)
	{
		try
		{
			String query = "UPDATE contract_limit_manage_mode SET mode=?, cnt=? WHERE cid=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, mode);
			ps.setInt(2, 0);
			ps.setInt(3, cid);
			if (ps.executeUpdate() <= 0)
			{
				query = "INSERT INTO contract_limit_manage_mode ( cid, mode ) VALUES ( ?, ? )";
				ps = con.prepareStatement(query);
				ps.setInt(1, cid);
				ps.setInt(2, mode);
				ps.executeUpdate();
			}
			query = "INSERT INTO log_contract_limit_manage_mode VALUES ( now(), ?, ?, ? )";
			ps = con.prepareStatement(query);
			ps.setInt(1, uid);
			ps.setInt(2, mode);
			ps.setInt(3, cid);
			ps.executeUpdate();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
	}
}
