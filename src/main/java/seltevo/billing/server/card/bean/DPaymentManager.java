/*
 * Records, lists, cancels and reconciles dealer payments, and recalculates dealer commission on
 * contracts. Payments are kept in per-month tables named from "card_dealer_pay", the module id and
 * a date, so every lookup first picks a month and checks that its table exists. addPayment writes
 * the dealer row and, unless the dealer's params opt out, also creates a contract payment, updates
 * the balance and raises a PaymentEvent. Cancellation marks the row cancelled and deletes the
 * linked contract payment. Both then call updateComission, which sums the month's paid rows per
 * dealer and writes the totals as contract account amounts. All methods share the one connection
 * passed to the constructor.
 */
package seltevo.billing.server.card.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.contract.bean.PaymentManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PaymentDeletedEvent;
import seltevo.billing.server.script.bean.event.PaymentEvent;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.modules.card.common.bean.Dealer;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/*
 * Менеджер платежей
 */
public class DPaymentManager
{
	/**
	 * Shared by every query and by the PaymentManager, BalanceUtils and DealerManager instances
	 * created here, so all the work runs on this one connection.
	 */
	private Connection con;
	/**
	 * Module id; it goes into each monthly table name and into the dealer table name
	 * "card_dealer_" + mid used by the report query.
	 */
	private int mid;
	/**
	 * Matches one reconciliation line of four tab-separated fields: transaction id, date-time
	 * (digits, dots, slashes, colons, spaces, hyphens), contract title, and an amount of digits
	 * with an optional decimal part. MULTILINE lets ^ and $ match at each line of the uploaded
	 * text.
	 */
	private static final Pattern patPayment = Pattern.compile("^(.+)\\t([\\.\\d+\\\\/: -]+)\\t(.+)\\t(\\d+\\.*\\d*)$",
			Pattern.MULTILINE);
	/**
	 * Source of the service ids "dealer.pay.sid" and "dealer.bonus.sid"; the commission methods
	 * read both on every call.
	 */
	private ModuleSetup moduleSetup;

	/**
	 * Holds the setup, connection and module id for the life of the object; nothing is opened or
	 * checked here.
	 */
	public DPaymentManager(ModuleSetup moduleSetup, Connection con, int mid)
	{
		this.con = con;
		this.mid = mid;
		this.moduleSetup = moduleSetup;
	}

	/**
	 * Функция возвращает список платежей дилера за месяц, соответствующий дате dateFrom
	 * @param dealerId
	 * @param dateFrom
	 * @param dateTo
	 * @param type (0 - отмененные; 1 - активные; 3 - все)
	 * @param page
	 * @return
	 */
	public List<DPayment> getPaymentList(int dealerId, Date dateFrom, Date dateTo, int type, Page page)
	{
		// Stays empty when the month table is missing or an SQLException is caught, so callers
		// cannot tell an empty month from a failed query.
		List<DPayment> result = new ArrayList<DPayment>();
		try
		{
			// A null start date is replaced by today, which picks the current month's table;
			// because dateFrom is never null after this, the lower date bound below is always
			// added.
			if(dateFrom == null) dateFrom = new Date();

			// берем имя таблицы платежей для искомого дилера
			String table = ServerUtils.getModuleMonthTableName("card_dealer_pay", dateFrom, mid);
			// Only one month table is read, the one for dateFrom, so a dateTo in a later month
			// does not pull rows from that later month.
			if(ServerUtils.tableExists(con, table))
			{
				StringBuffer query = new StringBuffer(
					"SELECT pay.*, payment.id, payment.comment, payment.pt, contract.title as contract_title, contract.comment as contract_comment FROM ");
				query.append(table);
				query.append(" as pay LEFT JOIN contract_payment as payment ON payment.id=pay.pid, contract");
				query.append(" WHERE pay.did=?");
				// TO_DAYS compares whole days, so the time of day in dt and in the bounds does not
				// matter.
				if(dateFrom != null) query.append(" AND TO_DAYS(pay.dt)>=TO_DAYS(?)");
				if(dateTo != null) query.append(" AND TO_DAYS(pay.dt)<=TO_DAYS(?)");
				// PAY_PAYED selects status 1 and PAY_CANSELED selects every other status; any
				// other type, such as PAY_ALL, adds no status filter.
				if(type == DealerUtils.PAY_CANSELED)
					query.append(" AND pay.status!=1");
				else if(type == DealerUtils.PAY_PAYED) 
					query.append(" AND pay.status=1");
				
				query.append(" AND pay.cid=contract.id");
				query.append(" ORDER BY pay.id");
				// A page size of 0 means no LIMIT, which is how revisePayments fetches every row.
				if(page.getPageSize() > 0) query.append(page.getLimit());

                PreparedStatement ps = con.prepareStatement(query.toString());
                // Placeholder index that follows the optional clauses above; binds must come in
                // the same order as the clauses were appended, or dates land in the wrong slots.
                int iter = 1;
                ps.setInt(iter++, dealerId);
                if(dateFrom != null) ps.setDate(iter++, TimeUtils.convertDateToSqlDate(dateFrom));
                if(dateTo != null) ps.setDate(iter++, TimeUtils.convertDateToSqlDate(dateTo));
                ResultSet rs = ps.executeQuery();
				while(rs.next())
				{
					result.add(getDPaymentFromRS(rs));
				}
				rs.close();
				ps.close();
			}
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		return result;
	}
    
    // список платежей по дилеру с расчетом кол-ва платежей и суммы
    public DPaymentList getDPaymentList(int dealerId, Date dateFrom, Date dateTo, int type, Page page)
    {
        // The returned object always carries the list and page, even when the table is missing or
        // a query fails, so callers get zero totals rather than null.
        DPaymentList result = new DPaymentList();
        List<DPayment> paymentList = new ArrayList<DPayment>();
        result.setPaymentList(paymentList);
        result.setPage(page);
        try
        {
            // As in getPaymentList, a null start picks today's month, and the start bound is then
            // always written into the WHERE text.
            if(dateFrom == null) dateFrom = new Date();

            // берем имя таблицы платежей для искомого дилера
            String table = ServerUtils.getModuleMonthTableName("card_dealer_pay", dateFrom, mid);
            if(ServerUtils.tableExists(con, table))
            {
            	StringBuffer where = new StringBuffer();
            	where.append(" WHERE pay.did=");
            	where.append(dealerId);
            	// Dates are written into the SQL text as formatted literals instead of
            	// placeholders, because the same WHERE text is reused by three statements on one
            	// Statement.
            	if(dateFrom != null) where.append(" AND TO_DAYS(pay.dt)>=TO_DAYS('" + TimeUtils.formatSQLDate(dateFrom)  + "')");
            	if(dateTo != null) where.append(" AND TO_DAYS(pay.dt)<=TO_DAYS('" + TimeUtils.formatSQLDate(dateTo)  + "')");
            	if(type == DealerUtils.PAY_CANSELED)
            		where.append(" AND pay.status!=1");
            	else if(type == DealerUtils.PAY_PAYED) 
            		where.append(" AND pay.status=1");
            	//Все
            	StringBuffer query = new StringBuffer("SELECT COUNT(pay.id), SUM(pay.summ) FROM ");
            	// The first statement counts and sums every row that matches the filter, whatever
            	// the status unless type narrows it.
            	query.append(table);
            	query.append(" as pay").append(where);
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(query.toString());
                if(rs.next())
                {
                    int records = rs.getInt(1);
                    result.setNumber(records);
                    result.setTotal(rs.getFloat(2));
                    // The page's record count is set from the full count so that paging can work
                    // out the number of pages before the page of rows is read.
                    page.setRecordCount(records);
                }
                //Оплачено
                query.append(" AND status=1");
                // The same count query is run again with status=1 added, giving the paid count and
                // paid total for the same filter.
                rs = st.executeQuery(query.toString());
                if(rs.next())
                {
                    result.setNumberPayed(rs.getInt(1));
                    result.setTotalPayed(rs.getFloat(2));
                }
                //Список платежей
                query = new StringBuffer("SELECT pay.*, payment.id, payment.comment, payment.pt, contract.title as contract_title, contract.comment as contract_comment FROM ");
				// The row query reuses the WHERE text and adds the join to contract, so rows
				// without a matching contract are left out of the list but still counted above.
				query.append(table);
				query.append(" as pay LEFT JOIN contract_payment as payment ON payment.id=pay.pid, contract");
				query.append(where);
				query.append(" AND pay.cid=contract.id");
				query.append(" ORDER BY pay.id");
				// Builds "LIMIT offset, size" from the page; for a first record number of 20 and
				// page size 10 this gives "LIMIT 20, 10".
				if(page.getPageSize() > 0) 
					query.append(" LIMIT ").append(page.getPageFirstRecordNumber()).append(", ").append(page.getPageSize());
				
                rs = st.executeQuery(query.toString());
                while(rs.next())
                {
                    paymentList.add(getDPaymentFromRS(rs));
                }
                // Closing the Statement also closes the result sets it produced.
                st.close();
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
	 * Функция возращает кол-во страниц по списку платежей
	 * @param dealerId
	 * @param dateFrom
	 * @param dateTo
	 * @param type
	 * @param pageSize
	 * @return
	 */
	public int getMaxPage(int dealerId, Date dateFrom, Date dateTo, int type, int pageSize)
	{
		// A page size of 0 returns 0 at once and avoids division by zero below.
		if(pageSize == 0) return 0;
		int result = 0;
		if(dateFrom == null) dateFrom = new Date();

		// берем имя таблицы платежей для искомого дилера
		String table = ServerUtils.getModuleMonthTableName("card_dealer_pay", dateFrom, mid);
		if(ServerUtils.tableExists(con, table))
		{
			// Counts rows with the same dealer, date and status filters as the list queries, so
			// the page count matches the list.
			StringBuffer query = new StringBuffer("SELECT COUNT(id) FROM " + table + " as pay");
			query.append("  WHERE pay.did=?");
			if(dateFrom != null) query.append(" AND pay.dt>=?");
			if(dateTo != null) query.append(" AND TO_DAYS(pay.dt)<=TO_DAYS(?)");
			if(type == DealerUtils.PAY_CANSELED)
				query.append(" AND pay.status!=1");
			else if(type == DealerUtils.PAY_PAYED) 
				query.append(" AND pay.status=1");
			try
			{
				PreparedStatement ps = con.prepareStatement(query.toString());
				try
				{
				int iter = 1;
				ps.setInt(iter++, dealerId);
				if(dateFrom != null) ps.setDate(iter++, TimeUtils.convertDateToSqlDate(dateFrom));
				if(dateTo != null) ps.setDate(iter++, TimeUtils.convertDateToSqlDate(dateTo));
				ResultSet rs = ps.executeQuery();
				if(rs.next())
				{
					int records = rs.getInt(1);
					// Ceiling division: 23 records at 10 per page gives 23 / 10 = 2 plus 1 for the
					// remainder 3, so 3 pages.
					result = (records%pageSize)>0? records/pageSize+1: records/pageSize;
				}
				}
				finally
				{
					ps.close();
				}
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
		// At least one page is always reported, so an empty or missing table gives 1.
		return result>0?result:1;
	}

	/**
	 * Функция возвращает платеж из таблицы pay_* по его ID в БД (в системе ДВО)
	 * @param date - дата платежа (нужно для нахождения месяца в котором искать платеж)
	 * @param dealerId
	 * @param cid - ID договора
	 * @param id - ID платежа в системе ДВО
	 * @return
	 */
	public DPayment getDPayment(Date date, int dealerId, int cid, int id)
	{
		DPayment result = null;
		try
		{
			// A null date searches the current month's table.
			if(date == null) date = new Date();

			String table = ServerUtils.getModuleMonthTableName("card_dealer_pay", date, mid);
			if(ServerUtils.tableExists(con, table))
			{
				String query = "SELECT pay.*, payment.id, payment.comment, payment.pt, contract.title as contract_title, contract.comment as contract_comment FROM "
						+ table + " as pay LEFT JOIN contract_payment as payment ON payment.id=pay.pid, contract"
						+ " WHERE pay.did=? AND pay.cid=? AND pay.id=? AND pay.cid=contract.id";

				PreparedStatement ps = con.prepareStatement(query);
				try
				{
				ps.setInt(1, dealerId);
				ps.setInt(2, cid);
				ps.setInt(3, id);
				ResultSet rs = ps.executeQuery();
				// The id is unique in the month table, so at most one row is expected; if several
				// did match, the last one read would be returned.
				while(rs.next())
				{
					result = getDPaymentFromRS(rs);
				}
				}
				finally
				{
					ps.close();
				}
			}

		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		return result;
	}
    
    /**
     * Функция возвращает платеж из таблицы pay_* по его ID в системе ДВО (в БД)
     * @param date - дата платежа (нужно для нахождения месяца в котором искать платеж)
     * @param dealerId
     * @param id - ID платежа в системе ДВО
     * @return
     */
    public DPayment getDPayment(Date date, int dealerId, int id)
    {
        // Null is returned when the table is missing, no row matches, or an SQLException is
        // caught.
        DPayment result = null;
        try
        {
            if(date == null) date = new Date();

            String table = ServerUtils.getModuleMonthTableName("card_dealer_pay", date, mid);
            if(ServerUtils.tableExists(con, table))
            {
            	ResultSet rs = null;
            	PreparedStatement ps = null;
                
                String query = "SELECT pay.*, payment.id, payment.comment, payment.pt, contract.title as contract_title, contract.comment as contract_comment FROM "
                    + table + " as pay LEFT JOIN contract_payment as payment ON payment.id=pay.pid, contract"
                    + " WHERE pay.did=? AND pay.id=? AND pay.cid=contract.id";

                ps = con.prepareStatement(query);
                ps.setInt(1, dealerId);
                ps.setInt(2, id);
                rs = ps.executeQuery();
                // Unlike the overload with cid, this one matches by dealer and row id only and is
                // used by addPayment to return an already stored payment.
                while(rs.next())
                {
                    result = getDPaymentFromRS(rs);
                }
                rs.close();
                ps.close();
            }
        }
        catch(SQLException ex)
        {
            ex.printStackTrace();
        }
        return result;
    }
	
	/**
	 * Функция попробует найти платеж в таблице pay_* по его ID в системе ДВО
	 * @param date - дата платежа (нужно для нахождения месяца в котором искать платеж)
	 * @param dealerId
	 * @param cid - ID договора
	 * @param transId - ID платежа в системе ДВО
	 * @return
	 */
	public DPayment getDPayment(Date date, int dealerId, int cid, String transId)
	{
		// Looks up by the dealer's transaction string instead of the row id; null means not found
		// in this date's month.
		DPayment result = null;
		try
		{
			if(date == null) date = new Date();

			String table = ServerUtils.getModuleMonthTableName("card_dealer_pay", date, mid);
			if(ServerUtils.tableExists(con, table))
			{
				String query = "SELECT pay.*, payment.id, payment.comment, payment.pt, contract.title as contract_title, contract.comment as contract_comment FROM "
						+ table + " as pay LEFT JOIN contract_payment as payment ON payment.id=pay.pid, contract"
						+ " WHERE pay.did=? AND pay.cid=? AND pay.trans=? AND pay.cid=contract.id";

				PreparedStatement ps = con.prepareStatement(query);
				try
				{
				ps.setInt(1, dealerId);
				ps.setInt(2, cid);
				ps.setString(3, transId);
				ResultSet rs = ps.executeQuery();
				// The trans column is indexed but not unique, so when several rows match, the last
				// row read is returned.
				while(rs.next())
				{
					result = getDPaymentFromRS(rs);
				}
				}
				finally
				{
					ps.close();
				}
			}
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Функция сборки платежа из ResultSet'а
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private DPayment getDPaymentFromRS(ResultSet rs) throws SQLException
	{
		// Reads the dealer-pay columns and the joined contract_payment and contract columns;
		// payment.id and payment.pt are null for rows with no linked contract payment, and getInt
		// gives 0 for them.
		DPayment result = new DPayment();
		result.setContractComment(rs.getString("contract_comment"));
		result.setContractID(rs.getInt("cid"));
		result.setContractTitle(rs.getString("contract_title"));
		result.setDateTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("dt")));
		// The payment type comes from the joined contract payment, not from the dealer row.
		result.setPaymentType(rs.getInt("payment.pt"));
		result.setId(rs.getInt("id"));
		result.setTransId(rs.getString("trans"));
		result.setPaymentComment(rs.getString("comment"));
		result.setPaymentId(rs.getInt("payment.id"));
		result.setSumma(rs.getBigDecimal("summ"));
		result.setStatus(rs.getInt("status"));
		return result;
	}

	/**
	 * Функция проведения платежа для дилерской системы
	 * @param dealer
	 * @param dpayment
	 * @return
	 */
	public DPayment addPayment(Dealer dealer, DPayment dpayment)
	{
		// True means the transaction is new and must be recorded; it turns false once a row with
		// the same dealer and transaction id is found.
		boolean result = true;
		// Находим платеж в системе ДВО
		Calendar now = new GregorianCalendar();
		// The stored date is always the server's current time; any date already on dpayment is
		// replaced and also decides which month table is used.
		dpayment.setDateTime(now.getTime());
		dpayment.setDealerId(dealer.getId());
		int id = 0;
		try
		{
			String query = null;
			// Month table for the current date; it is created on first use in each month.
			String table = ServerUtils.getModuleMonthTableName("card_dealer_pay", dpayment.getDateTime(), mid);
			if(!ServerUtils.tableExists(con, table))
			{
				query = "CREATE TABLE `"
						+ table
						+ "` ("
						+ "`id` int(11) NOT NULL auto_increment,"
						+ // код
						"`did` int(11) default NULL," +
                        // код агента
						"`trans` varchar(255) default NULL," +
                        // код транзакции
						"`cid` int(11) default NULL," +
                        // договор
						"`pid` int(11) default NULL," +
                        // код платежа
						"`dt` datetime default NULL," +
                        // дата
						"`summ` float(15,2) default NULL," +
                        // сумма
						"`status` int(11) default NULL," +
                        // статус
						"UNIQUE KEY `id` (`id`),KEY `trans` (`trans`),KEY `pid` (`pid`),KEY `did` (`did`)"
						+ // ключи
						")";

				// Table creation goes through the shared Setup, which receives the name and the
				// CREATE statement.
				Setup.getSetup().checkAndCreatePeriodicTableName(con, table, query);
			}

			// Duplicate check: the same dealer and transaction id in the current month means the
			// payment was already recorded.
			query = "SELECT id FROM " + table + " WHERE did=? AND trans=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, dealer.getId());
			ps.setString(2, dpayment.getTransId());
			ResultSet rs = ps.executeQuery();
			// A duplicate keeps its stored id, so the later branch returns the earlier record
			// instead of recording the payment a second time.
			if(rs.next()) // запись уже существует - совпал transId
			{
				result = false;
				id = rs.getInt(1);
			}
			else if(now.get(Calendar.DAY_OF_MONTH) == 1 && now.get(Calendar.HOUR_OF_DAY) == 0) // первый день, нулевой час нового месяца, попробуем найти такой платеж в предыдущем месяце
			{
				// Only during hour 0 of the first day of a month is the previous month's table
				// also checked, so a retry sent just after midnight still finds a payment recorded
				// late the month before.
				Calendar previousMonth = (Calendar) now.clone();
				previousMonth.add(Calendar.MONTH, -1);
				String previosTable = ServerUtils.getModuleMonthTableName("card_dealer_pay", previousMonth.getTime(), mid);
				if(ServerUtils.tableExists(con, previosTable))
				{
					query = "SELECT id FROM " + previosTable + " WHERE did=? AND trans=?";
					ps.close();
					ps = con.prepareStatement(query);
					ps.setInt(1, dealer.getId());
					ps.setString(2, dpayment.getTransId());
					rs = ps.executeQuery();
					if(rs.next()) // запись уже существует - совпал transId, уводим в старый месяц
					{
						result = false;
						id = rs.getInt(1);
						now = previousMonth;
					}
				}
			}
			// Closes whichever statement is open, the current-month one or the previous-month one
			// that replaced it.
			ps.close();

			// если запись не найдена - проводим платеж, иначе возвращаем информацию о проведенном ранее
			if(result)
			{
				// Платеж в линейки будет делаться только если не стоит параметр "Не зачислять в линейки"
				if((dealer.getParams() & 0x40000000) == 0)
				{
					// если платеж не был проведен - добавляем платеж в линейки
					Payment payment = new Payment();
					// The contract payment gets the dealer's contract id, amount, date, comment
					// and type; user id 0 marks it as not entered by a user.
					payment.setContractID(dpayment.getContractID());
					// With commission type 1 the dealer's percent is kept back from the credited
					// amount: for 1000 at 5 percent, "5" moved two places left is 0.05, so 1000 ×
					// (1 − 0.05) = 950.
					if(dealer.getPayComissionType() == 1)
						payment.setSumma(dpayment.getSumma().multiply(BigDecimal.ONE.subtract(new BigDecimal(String.valueOf(dealer.getPayPercent())).movePointLeft(2))));
					else
						payment.setSumma(dpayment.getSumma());

					payment.setDate(dpayment.getDateTime());
					payment.setComment(dpayment.getPaymentComment());
					payment.setUserID(0);
					payment.setPaymentTypeID(dpayment.getPaymentType());
					// The contract payment is saved before the dealer row, so the dealer row can
					// store the contract payment id that updatePayment sets.
					new PaymentManager(con).updatePayment(payment);
					// Balance is recalculated for the payment date so the new payment shows on the
					// contract at once.
					new BalanceUtils(con).updateBalance(payment.getPaymentDate(), payment.getContractID());
					
					// Raised only after the payment and balance are stored, so handlers see the
					// updated state.
					EventProcessor.getProcessor().addEvent(new PaymentEvent(0, payment));
					
					// Links the dealer row to the contract payment so that cancelPayment can later
					// delete it.
					dpayment.setPaymentId(payment.getID());
				}
				else
				{
					// записываем фейковый id
					dpayment.setPaymentId(-10);
				}

				// записываем платеж дилерской системы, с информацией какой платеж пришел с какого дилера
				query = "INSERT INTO " + table
						+ " (did, trans, cid, pid, dt, summ, status)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?)";

				// Generated keys are requested so that the new row id can be read back after the
				// insert.
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				ps.setInt(1, dealer.getId());
				ps.setString(2, dpayment.getTransId());
				ps.setInt(3, dpayment.getContractID());
				ps.setInt(4, dpayment.getPaymentId());
				ps.setTimestamp(5, TimeUtils.convertDateToTimestamp(dpayment.getDateTime()));
				ps.setBigDecimal(6, dpayment.getSumma());
				// New rows are always stored as paid; the full dealer amount is stored, not the
				// amount after commission.
				ps.setInt(7, DealerUtils.PAY_PAYED);
				ps.executeUpdate();

				dpayment.setStatus(DealerUtils.PAY_PAYED);
				// The row id is set on dpayment so that later cancellation by id can find the row.
				dpayment.setId(ServerUtils.lastInsertId(ps));
				ps.close();

				// Commission is recalculated for the dealer's own contract and the payment month
				// after each new payment.
				updateComission(dealer.getContractId(), dpayment.getDateTime());
			}
			else
			{
				// For a duplicate, now points at the month where the earlier row was found, so the
				// lookup reads the right table.
				return getDPayment(now.getTime(), dealer.getId(), id);
			}
		}
		catch(SQLException e)
		{
			// Any SQLException ends the call with null; steps already done, such as the contract
			// payment, are not undone here.
			e.printStackTrace();
			return null;
		}

		return null;
	}

	public int cancelPayment(Dealer dealer, int cid, String transId)
	{
		// Searches the current month first, then the month before, so a payment can be cancelled
		// across a month boundary.
		Calendar date = new GregorianCalendar();
		// ищем в текущем месяце
		DPayment payment = getDPayment(date.getTime(), dealer.getId(), cid, transId);
		if(payment == null)// не нашли - ищем в прошлом месяце
		{
			// Moving back one month also handles the first days of a month, when the payment is
			// still in last month's table.
			date.add(Calendar.MONTH, -1);
			payment = getDPayment(date.getTime(), dealer.getId(), cid, transId);
		}
		return cancelPayment(dealer, payment);
	}

	public int cancelPayment(Dealer dealer, int cid, int id)
	{
		Calendar date = new GregorianCalendar();
		// ищем в текущем месяце
		DPayment payment = getDPayment(date.getTime(), dealer.getId(), cid, id);
		if(payment == null)// не нашли - ищем в прошлом месяце
		{
			// Same two-month search as the transaction-id overload, but matching the row id.
			date.add(Calendar.MONTH, -1);
			payment = getDPayment(date.getTime(), dealer.getId(), cid, id);
		}
		return cancelPayment(dealer, payment);
	}

	/**
	 * Функция отмены платежа из системы ДВО
	 * @param dealer
	 * @param payment
	 * @return
	 */
	public int cancelPayment(Dealer dealer, DPayment payment)
	{
		// 0 means cancelled; the negative codes are listed in this comment.
		int result = 0; // -1: отменить платеж не удалось // -2: время
						// отмены истекло // -3: заданный платеж не найден
		if(payment != null)
		{
			Calendar date = new GregorianCalendar();
			// Cancel window in minutes, counted back from now.
			int canselTime = dealer.getCanselTime();
			date.add(Calendar.MINUTE, -canselTime);
			// A payment is cancellable only if its time is after now minus the window: with a 30
			// minute window, a payment made 20 minutes ago passes and one made 40 minutes ago
			// gives -2.
			if(payment.getDateTime().after(date.getTime()))
			{
				// платеж проведен & время отмены не истекло, отменяем платеж
				if(!cancelPayment(payment))
				{
					result = -1;
				}
				else
				{
					// обновляем комиссию
					updateComission(dealer.getContractId(), payment.getDateTime());
				}
			}
			else
			{
				result = -2;
			}
		}
		else
		{
			result = -3;
		}
		return result;
	}

	/**
	 * Функция отмены платежа из системы ДВО
	 * @param payment
	 * @return
	 */
	private boolean cancelPayment(DPayment payment)
	{
		int result = 0;
		// A row already cancelled is left alone, so calling twice gives false the second time and
		// the outer method returns -1.
		if(payment.getStatus() == DealerUtils.PAY_PAYED) // еще не был удален ранее
		{
			// берем имя таблицы платежей для искомого дилера
			String table = ServerUtils.getModuleMonthTableName("card_dealer_pay", payment.getDateTime(), mid);
			// The month table comes from the payment's own date, so rows found in the previous
			// month are updated there.
			if(ServerUtils.tableExists(con, table))
			{
				// помечаем платеж удаленным и удаляем платеж договора
				String query = "UPDATE " + table + " SET status=? WHERE id=?";
				try
				{
					PreparedStatement ps = con.prepareStatement(query);
					ps.setInt(1, DealerUtils.PAY_CANSELED);
					ps.setInt(2, payment.getId());
					// The contract payment is deleted only when the status update changed a row.
					result = ps.executeUpdate();
					ps.close();
					if(result > 0)
					{
						PaymentManager paymentManager = new PaymentManager(con);
						// The contract payment is read before deletion so the PaymentDeletedEvent
						// can carry its data.
						Payment contractPayment = paymentManager.getPaymentByID(payment.getPaymentId());
						paymentManager.deletePayment(payment.getPaymentId());
						EventProcessor.getProcessor().addEvent(new PaymentDeletedEvent(0, contractPayment));
						// Balance is recalculated for the payment date after the contract payment
						// is gone.
						new BalanceUtils(con).updateBalance(payment.getDateTime(), payment.getContractID());
					}
				}
				catch(SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
		// False covers a row not already paid, a missing table, no row updated, and a caught
		// SQLException.
		if(result > 0)
		{
			return true;
		}
		else
			return false;
	}

	/**
	 * Функция проведения сверки платежей
	 */
	public RevisePayments revisePayments(int id, Date dateFrom, Date dateTo, String fileString)
	{
		// list0 ends with file lines that match nothing in the database, list1 with database rows
		// absent from the file, and list2 with file and database entries in pairs that match only
		// in part.
		RevisePayments revisePayments = new RevisePayments();

		// Получаем платежи за диапазон дат из БД
		List<DPayment> dbPaymentList = getPaymentList(id, dateFrom, dateTo, DealerUtils.PAY_ALL, new Page(0, 0));
		// Получаем платежи за диапазон дат из файла
		List<DPayment> exPaymentList = getPaymentListFromFile(fileString);

		// Сравниваем и получаем результат
		for(DPayment dbPayment : dbPaymentList)
		{
			// Each database payment is compared with the file lines that are still unmatched.
			boolean find = false;
			for(int i = 0; i < exPaymentList.size(); i++)
			{
				DPayment exPayment = exPaymentList.get(i);
				// equalz returns 0 for a full match and 1 for a partial match; any other value
				// leaves the file line unmatched.
				int res = exPayment.equalz(dbPayment);
				if(res == 0) // совпал с каким нибудь
				{
					// удаляем из списка файла и продолжаем
					exPaymentList.remove(i);
					find = true;
					break;
				}
				if(res == 1) // неоднозначность, найден перспективный по transId
				{
					revisePayments.getList2().add(exPayment);
					revisePayments.getList2().add(dbPayment);
					// удаляем из списка файла и продолжаем
					exPaymentList.remove(i);
					find = true;
					break;
				}
			}
			// A database row that matches no file line goes into list1.
			if(!find)
			{
				revisePayments.getList1().add(dbPayment);
			}
		}
		// File lines not removed by a match are what remains here, so each file line matches at
		// most one database row.
		revisePayments.setList0(exPaymentList);
		return revisePayments;
	}

	/**
	 * Функция парсящая платежи из строки (предназначена для сверки платежей)
	 * @param fileString
	 * @return
	 */
	@SuppressWarnings("deprecation")
	protected List<DPayment> getPaymentListFromFile(String fileString)
	{
		// Lines that do not fit the pattern are skipped without notice, so a bad line simply takes
		// no part in the comparison.
		List<DPayment> result = new ArrayList<DPayment>();
		// find() moves line by line through the text because the pattern is MULTILINE.
		Matcher match = patPayment.matcher(fileString);
		while(match.find())
		{
			DPayment payment = new DPayment();
			payment.setTransId(match.group(1));
			// Tries the day-first format, then the ISO-style format; if both fail the date stays
			// null.
			Date temp = TimeUtils.parseDate(match.group(2), "dd.MM.yyyy HH:mm:ss");
			if(temp == null) temp = TimeUtils.parseDate(match.group(2), "yyyy-MM-dd HH:mm:ss");
			payment.setDateTime(temp);
			payment.setContractTitle(match.group(3));
			// An amount that cannot be parsed becomes zero instead of failing the whole file.
			payment.setSumma(Utils.parseBigDecimal(match.group(4), BigDecimal.ZERO));
			// File lines are treated as paid, so they compare with active database rows.
			payment.setStatus(DealerUtils.PAY_PAYED);
			result.add(payment);
		}

		return result;
	}

	/**
	 * Функция рассчета комиссии по платежам всех дилеров обслуживающих указанный договор
	 */
	public void updateComission(int cid, Date month)
	{
		// сумма компенсации
		int servicePay = moduleSetup.getInt("dealer.pay.sid", 0);
		// штрафы
		int serviceBonus = moduleSetup.getInt("dealer.bonus.sid", 0);

		// читаем всех дилеров обслуживающих привязанный аккаунт
		DealerManager dm = new DealerManager(con, mid);
		// Only dealers that take payments and serve this contract are counted.
		List<Dealer> dealers = dm.getDealersByContractID(cid, DealerUtils.DEALER_TYPEMASK_PAYMENTS);

		// Totals over all those dealers; each dealer adds its paid sum for the month of the given
		// date.
		float totalAccount = 0;
		float totalBonus = 0;
		for(Dealer d : dealers)
		{
			float[] pair = getDealerComission(d, month);
			if(pair.length < 2)
				continue;
			totalAccount += pair[0];
			totalBonus += pair[1];
		}
		BalanceUtils bu = new BalanceUtils(con);
		// The account amount is written to the "dealer.pay.sid" service for the contract and month
		// even when it is zero, so a total that drops replaces the old one.
		bu.setContractAccount(cid, month, servicePay, totalAccount);
		// Only commission type 2 produces a negative bonus; the penalty service is written whenever
		// it is configured, so a bonus that drops to zero is reset.
		if(serviceBonus > 0)
		{
			bu.setContractAccount(cid, month, serviceBonus, totalBonus);
		}
		// Balance is recalculated once after both amounts are written.
		bu.updateBalance(month, cid);
	}

	/**
	 * Returns {account, bonus} for one dealer and month; when no commission type applies, both
	 * stay 0.
	 */
	private float[] getDealerComission(Dealer dealer, Date month)
	{
		// сумма компенсации
		int servicePay = moduleSetup.getInt("dealer.pay.sid", 0);
		// штрафы
		int serviceBonus = moduleSetup.getInt("dealer.bonus.sid", 0);

		float dealerAccount = 0;
		float dealerBonus = 0;

		// Type 0 needs the dealer to have its own contract; types 1 and 2 need "dealer.pay.sid"
		// set, and type 2 also needs "dealer.bonus.sid".
		int comissionType = dealer.getPayComissionType();
		// если платежи на фикс каунт, то сумму компенсации будем считать по платежам за месяц
		if(comissionType == 0 && dealer.getContractId() > 0)
		{
			// Type 0 puts the full paid sum into the account amount.
			dealerAccount = sumDealerPayments(month, dealer.getId());
		}
		// если платежи не на фикс каунт, то сумму компенсации будем считать по платежам за месяц
		else if(comissionType == 1
				&& servicePay > 0)
		{
			float sum = sumDealerPayments(month, dealer.getId());
			// Type 1 keeps back the dealer's percent: a sum of 1000 at 5 percent gives 1000 × 0.95
			// = 950.
			dealerAccount = sum * (1 - dealer.getPayPercent() / 100F);
		}
		else if(comissionType == 2
				&& servicePay > 0 && serviceBonus > 0)
		{
			float sum = sumDealerPayments(month, dealer.getId());
			dealerAccount = sum;
			// Type 2 puts the full sum into the account amount and the percent as a negative
			// bonus: 1000 at 5 percent gives 1000 and −50.
			dealerBonus = -sum * dealer.getPayPercent() / 100;
		}

		float[] result = new float[2];
		result[0] = dealerAccount;
		result[1] = dealerBonus;

		return result;
	}

	/**
	 * Функция находит сумму платежей дилера за месяц, соответствующий month
	 * @param month
	 * @param did
	 * @return
	 */
	private float sumDealerPayments(Date month, int did)
	{
		float result = 0;
		try
		{
			String table = ServerUtils.getModuleMonthTableName("card_dealer_pay", month, mid);
			if(ServerUtils.tableExists(con, table))
			{
				// Only paid rows (status 1) of this dealer in the month of the given date are
				// summed.
				String query = "SELECT SUM(summ) FROM " + table + " WHERE did=? AND status=1";
				PreparedStatement ps = con.prepareStatement(query);
				ps.setInt(1, did);
				ResultSet rs = ps.executeQuery();
				// SUM over no rows is NULL, which getFloat returns as 0.
				if(rs.next())
					result = rs.getFloat(1);
				ps.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
    /**
     * Returns one DPaymentList per dealer, each with that dealer's payments on the requested page
     * and the dealer's overall count and total.
     */
    public List<DPaymentList> getDealerPaymentReport(String dealerids, Date date1, Date date2, Page page)
    {
        List<DPaymentList> result = new ArrayList<DPaymentList>();
        List<DPayment> allPayments = new ArrayList<DPayment>();
        // If the fetch fails or the range is reversed, the result is an empty list.
        if(getAllPayments(allPayments, dealerids, date1, date2, page))
        {
            DPaymentList dealerPaymentList = null;
            // Rows arrive sorted by dealer title then date, so a change of dealer id between
            // neighbouring rows starts a new group.
            int dealerId = 0;
            for(int i = 0; i < allPayments.size(); i++)
            {
                DPayment curItem = allPayments.get(i);
                int newDealerId = curItem.getDealerId();
                if(newDealerId != dealerId)
                {
                    dealerId = newDealerId;
                    dealerPaymentList = new DPaymentList();
                    dealerPaymentList.setPaymentList(new ArrayList<DPayment>());
                    result.add(dealerPaymentList);
                    // Count and total for the group come from a separate query over the whole date
                    // range, not from the paged rows.
                    calculateCountAndSumma(dealerId, dealerPaymentList, date1, date2);
                }
                dealerPaymentList.getPaymentList().add(curItem);
            }
        }
        return result;
    }
    
    /**
     * Fills the list's count and total with the dealer's paid rows in the month of date1.
     */
    private void calculateCountAndSumma(int dealerid, DPaymentList list, Date date1, Date date2)
    {
        try
        {
            Calendar dateFrom = TimeUtils.convertDateToCalendar(date1);
            Calendar dateTo = TimeUtils.convertDateToCalendar(date2);
            
            // Only the table of date1's month is read, as in getAllPayments.
            String tableName = ServerUtils.getModuleMonthTableName("card_dealer_pay", date1, mid);
            String query = "SELECT COUNT(*) as amount, SUM(summ) as summa FROM " + tableName 
                      + " WHERE did=" + dealerid + " AND status=" + DealerUtils.PAY_PAYED;
            // Bounds are added only when the dates are not the first and last day of their months;
            // a range covering the whole month reads the whole table without date filters.
            if(dateFrom != null && dateFrom.get(Calendar.DAY_OF_MONTH) != dateFrom.getActualMinimum(Calendar.DAY_OF_MONTH))
            {
                query += " AND dt >= '" + TimeUtils.formatSQLDate(dateFrom) + "' ";
            }
            if(dateTo != null && dateTo.get(Calendar.DAY_OF_MONTH) != dateTo.getActualMaximum(Calendar.DAY_OF_MONTH))
            {
                query += " AND dt < '" + TimeUtils.formatSQLDate(dateTo) + "' ";
            }
            ResultSet rs = con.prepareStatement(query).executeQuery();
            if(rs.next())
            {
                list.setNumber(rs.getInt(1));
                list.setTotal(rs.getFloat(2));
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Fills the given list with paid rows of the chosen dealers; true means the query ran, false
     * means a reversed range, a null list, a missing table or a caught exception.
     */
    private boolean getAllPayments(List<DPayment> payments, String dealerids, Date date1, Date date2, Page page)
    {
        try
        {
            // A start after the end gives false before anything else is done.
            if(date1.after(date2))
                return false;
            if(payments == null)
                return false;
            payments.clear();
            
            Calendar dateFrom = TimeUtils.convertDateToCalendar(date1);
            Calendar dateTo = TimeUtils.convertDateToCalendar(date2);
            
            // Rows come only from the month table of date1.
            String tableName = ServerUtils.getModuleMonthTableName("card_dealer_pay", date1, mid);
            if(!ServerUtils.tableExists(con, tableName))
                return false;
            // The dealer table is joined only to sort rows by dealer title.
            String dealerTable = "card_dealer_" + mid;
            String query = "SELECT contract.title, pay.dt, pay.did, pay.id, cpt.title, cpay.id, pay.summ, pay.trans"
                        + " FROM " + tableName + " as pay "
                        + "LEFT JOIN " + dealerTable + " as dealer ON dealer.id=pay.did "
                        + "LEFT JOIN contract_payment as cpay ON cpay.id=pay.pid "
                        + "LEFT JOIN contract_payment_types as cpt ON cpay.pt=cpt.id "
                        + "LEFT JOIN contract ON cpay.cid=contract.id "
                        + "WHERE pay.status=" + DealerUtils.PAY_PAYED;
            if(Utils.notBlankString(dealerids))
            {
                // в запрос попадают только числовые коды дилеров
                StringBuilder ids = new StringBuilder();
                // Each comma-separated part is parsed as an integer; a part such as an empty
                // string throws NumberFormatException, which is caught below and gives false.
                for(String part : dealerids.split(","))
                {
                    if(ids.length() > 0) ids.append(",");
                    ids.append(Integer.parseInt(part.trim()));
                }
                query += " AND pay.did IN (" + ids + ") ";
            }
            // Same whole-month rule as calculateCountAndSumma: the bounds apply only to partial
            // months.
            if(dateFrom != null && dateFrom.get(Calendar.DAY_OF_MONTH) != dateFrom.getActualMinimum(Calendar.DAY_OF_MONTH))
            {
                query += " AND pay.dt >= '" + TimeUtils.formatSQLDate(dateFrom) + "' ";
            }
            if(dateTo != null && dateTo.get(Calendar.DAY_OF_MONTH) != dateTo.getActualMaximum(Calendar.DAY_OF_MONTH))
            {
                query += " AND pay.dt < '" + TimeUtils.formatSQLDate(dateTo) + "' ";
            }
            // Sorting by dealer keeps each dealer's rows together for the grouping in
            // getDealerPaymentReport.
            query += " ORDER BY dealer.title, pay.dt ";
            // LIMIT comes from the page; with page size 0 every row is returned.
            if(page.getPageSize() > 0) query += page.getLimit();
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            
            while(rs.next())
            {
                DPayment payment = getReportDPaymentFromRS(rs);
                payments.add(payment);
            }
            ps.close();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
        
    }
    
    /**
     * Builds a report row from the qualified column names of the report query; the payment type
     * title goes into the payment comment field.
     */
    private DPayment getReportDPaymentFromRS(ResultSet rs) throws SQLException
    {
        DPayment dp = new DPayment();
        dp.setContractTitle(rs.getString("contract.title"));
        // The Timestamp is stored as the date directly, without the conversion used in
        // getDPaymentFromRS.
        dp.setDateTime(rs.getTimestamp("pay.dt"));
        dp.setDealerId(rs.getInt("pay.did"));
        dp.setId(rs.getInt("pay.id"));
        dp.setPaymentComment(rs.getString("cpt.title"));
        dp.setPaymentId(rs.getInt("cpay.id"));
        dp.setSumma(rs.getBigDecimal("pay.summ"));
        dp.setTransId(rs.getString("pay.trans"));
        return dp;
    }
}
