/*
 * Reads and writes the dealer accounts of one card module in the table card_dealer_<mid>, using a
 * JDBC connection supplied by the caller. Every query maps its rows to Dealer objects through
 * getDealerFromRS, so that helper must match the table's columns. The login check in
 * getDealer(login, pswd) works with the counters: a wrong password calls incDealerError, and once
 * the stored count passes DealerUtils.MAXERROR the login is refused. SQL errors are printed and
 * swallowed, so callers get null, an empty or partly filled list, or no change, instead of an
 * exception.
 */
package seltevo.billing.server.card.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.card.idealer.DealerFindException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.modules.card.common.bean.Dealer;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class DealerManager 
{
	/**
	 * Shared by all methods; each method closes its own statements, but this class never closes
	 * the connection itself.
	 */
	Connection con;
	/**
	 * Appended to every table name, so each module keeps its dealers in its own card_dealer_<mid>
	 * table.
	 */
	int mid;
	
	public DealerManager(Connection con, int mid)
	{
		this.con = con;
		this.mid = mid;
	}
	
	/**
	 * возвращает данные о диллеровском уч. зап. 
	 * @param id id диллеровского уч. зап. 
	 * @return указатель на класс уч. зап. или null если уч.зап не найдена
	 */
	public Dealer getDealer(int id)
	{
		// Stays null when no row has this id or when any exception is caught.
		Dealer result = null;
		try {
			
			String query = "SELECT * FROM card_dealer_"+mid+" WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			try {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			// Each row read overwrites result, so if several rows matched, the last one read would
			// be returned.
			while(rs.next())
				result = getDealerFromRS(rs);
			} finally { ps.close(); }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Проверка правильности логина/пароля диллера и получение данных учетной записи
	 * @param login логин
	 * @param pswd пароль
	 * @return данные учетной записи диллера или null при ошибке базы
	 * @throws DealerFindException 
	 */
	public Dealer getDealer(String login, String pswd) throws DealerFindException
	{
		// Null comes back only when an SQLException is caught; the checks below signal a rejected
		// login by throwing DealerFindException.
		Dealer result = null;
		try {

			String tableName = "card_dealer_"+mid;
			// A missing table for this mid is reported with the ERR_MID code before any query
			// runs.
			if(!ServerUtils.tableExists(con,tableName ))
			{
				//пока проверим существование таблицы
				throw new DealerFindException(DealerUtils.ERR_MID_CODE,DealerUtils.ERR_MID);
			}
			String query = "SELECT * FROM "+tableName+" WHERE login=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, login);
			ResultSet rs = ps.executeQuery();
			try{
				// Only the first row for the login is used, and no row means the login is unknown.
				if(!rs.next()) throw new DealerFindException(DealerUtils.ERR_LOGIN_CODE,DealerUtils.ERR_LOGIN);
				
				result = getDealerFromRS(rs);
				// Checked before the password, so a blocked account stays blocked even with the
				// right password: with MAXERROR 5, a count of 5 still passes and a count of 6 is
				// refused.
				if(result.getError()>DealerUtils.MAXERROR)
				{
					result = null;
					throw new DealerFindException(DealerUtils.ERR_PASSLIM_CODE,DealerUtils.ERR_PASSLIM);
				}
				
				// A null pswd argument never matches the stored value, and any mismatch adds one
				// to the error counter before the login is rejected.
				if(!rs.getString("pswd").equals(pswd))
				{
					incDealerError(result.getId());
					result = null;
					throw new DealerFindException(DealerUtils.ERR_PASS_CODE,DealerUtils.ERR_PASS);
				}
				
				// The current moment must lie between date1 and date2, and a null bound leaves
				// that side open; for example, date1 null with date2 in the past is still
				// rejected.
				Calendar now = new GregorianCalendar();
				if((result.getDate1()!=null && now.before(result.getDate1())) ||
				   (result.getDate2()!=null && now.after(result.getDate2()))
				   )
				{
					result  = null;
					throw new DealerFindException(DealerUtils.ERR_OUTOFPERIOD_CODE,DealerUtils.ERR_OUTOFPERIOD);
				}
			}
			finally
			{
				// Closing the statement also closes its result set, as JDBC specifies.
				ps.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Возвращает диллеров с определенным contract_id
	 * @param cid код договора
	 * @param type маска типов дилеров, 0 - любые
	 * @return список диллеров
	 */
	public List<Dealer> getDealersByContractID(int cid, int type)
	{
		// Never null: the list is empty when nothing matches or when an error occurs.
		List<Dealer> result = new ArrayList<Dealer>();
		String query = "SELECT * FROM card_dealer_"+mid+" WHERE contract_id=?";
		// A type of 0 adds no condition; otherwise a dealer matches when it shares any bit with
		// the mask, so mask 3 matches types 1, 2 and 3 but not type 4.
		if(type != 0)
			query+=" AND (type & ?) > 0 ";
		try {
			PreparedStatement ps = con.prepareStatement(query.toString());
			try {
			ps.setInt(1, cid);
			if (type != 0) {
				// Bound only when the type clause was appended, which keeps index 2 in step with
				// the SQL text.
				ps.setInt(2, type);
			}
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				result.add(getDealerFromRS(rs));
			}
			} finally { ps.close(); }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	/**
	 * возвращает список диллеровских уч. зап. 
	 * @param from значение даты от
	 * @param until значение даты до
	 * @param type маска типов дилеров
	 * @return список диллеровских уч. зап. 
	 */
	public List<Dealer> getDealerList(String title, Calendar from, Calendar until, int type)
	{
		List<Dealer> result = new ArrayList<Dealer>();
		StringBuffer query = new StringBuffer("SELECT * FROM card_dealer_");
		query.append(mid);
		// The always-true id=id lets every optional filter below begin with AND.
		query.append(" WHERE id=id");
		// The title is matched as a regular expression, not as a plain substring; a blank or
		// whitespace-only title adds no filter.
		if(title!=null && title.trim().length()>0)query.append(" AND title REGEXP ?");
		if(type!=0) query.append(" AND (type & ?)>0");
		// Rows with no start date always pass; otherwise a dealer passes only if its period starts
		// on or after from, so from bounds date1 and is not an overlap test.
		if(from!=null)  query.append(" AND ( isNull(date1) or date1>=? )");
		if(until!=null) query.append(" AND ( isNull(date2) or date2<=? )");
		query.append(" ORDER BY title");
		// Placeholder counter; the binding conditions below repeat the append conditions in the
		// same order, so a change to one list must be made to the other.
		int i=1;
		try {
			PreparedStatement ps = con.prepareStatement(query.toString());
			try {
			if(title!=null && title.trim().length()>0)ps.setString(i++, title);
			if(type!=0)ps.setInt(i++, type);
			if(from!=null)ps.setDate(i++,  TimeUtils.convertCalendarToSqlDate(from));
			if(until!=null)ps.setDate(i++, TimeUtils.convertCalendarToSqlDate(until));
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				result.add(getDealerFromRS(rs));
			}
			} finally { ps.close(); }
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * обновляет информацию об уч. записи диллера в базе
	 * @param dealer учетная запись диллера, id=-1 для новой записи
	 */
	public void updateDealer(Dealer dealer)
	{
		try {
			// An id of -1 marks a new record and leads to INSERT; any other id updates that row.
			if(dealer.getId() == -1)
			{
				//добавление новой записи
				String query = "INSERT INTO card_dealer_" + mid + " "
						+ "( type, title, date1, date2, login, pswd, pt, comment, params, "
						+ "cansel_time, card_percent, pay_percent, card_contract, pay_contract,  "
						+ "pay_comission_type, contract_id,allowcontracts_mode ) "
						+ " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
				// The ip, error and st_* columns are not in the insert list, so they take the
				// table's defaults; the seventeen placeholders are bound in the same order as the
				// column list.
				PreparedStatement ps = con.prepareStatement(query);
				try {
				ps.setInt(1, dealer.getType());
				ps.setString(2, dealer.getTitle());
				// A null date is stored as SQL NULL, which leaves that side of the active period
				// unset.
				if (dealer.getDate1() != null)
					ps.setDate(3, TimeUtils.convertCalendarToSqlDate(dealer.getDate1()));
				else
					ps.setNull(3, Types.DATE);
				if (dealer.getDate2() != null)
					ps.setDate(4, TimeUtils.convertCalendarToSqlDate(dealer.getDate2()));
				else
					ps.setNull(4, Types.DATE);

				ps.setString(5, dealer.getLogin());
				ps.setString(6, dealer.getPassword());
				ps.setString(7, dealer.getPt());
				ps.setString(8, dealer.getComment());
				ps.setInt(9, dealer.getParams());
				ps.setInt(10, dealer.getCanselTime());
				ps.setFloat(11, dealer.getCardPercent());
				ps.setFloat(12, dealer.getPayPercent());
				ps.setString(13, dealer.getCardContract());
				ps.setString(14, dealer.getPayContract());
				ps.setInt(15, dealer.getPayComissionType());
				ps.setInt(16, dealer.getContractId());
				ps.setInt(17, dealer.getAllowcontractsMode());
				ps.executeUpdate();
				} finally { ps.close(); }
			} 
			else
			{
				// A running index is needed because pswd=? may or may not be part of the
				// statement.
				int index = 1;
				//изменение записи
				StringBuffer queryBuf = new StringBuffer("UPDATE card_dealer_");
				queryBuf.append(mid);
				queryBuf.append(" SET type=?, title=?, date1=?, date2=?, login=?, ");
				
				// A null password leaves the stored one unchanged; a non-null password is written,
				// and a blank one is stored as NULL.
				if(dealer.getPassword()!=null)
					queryBuf.append(" pswd=?,");
				
				queryBuf.append(" pt=?, comment=?, ip=?, params=?, cansel_time=?, card_percent=?, pay_percent=?, ");
				queryBuf.append("card_contract=?, pay_contract=?, pay_comission_type=?, contract_id=?,allowcontracts_mode=?");
				
				// An error value of -1 resets the failed-login counter to 0, which lifts a block
				// caused by exceeding MAXERROR; any other value leaves the counter as it is.
				if(dealer.getError()==-1)
					queryBuf.append(", error=0");
				
				// A StatRequest of -1 resets all three statistics counters at once; these resets
				// are literals, so they add no placeholders.
				if(dealer.getStatRequest()==-1)
					queryBuf.append(", st_request=0, st_finded=0, st_payed=0");
				
				queryBuf.append(" WHERE id=?");
				PreparedStatement ps = con.prepareStatement(queryBuf.toString());
				try {
				ps.setInt(index++, dealer.getType());
				ps.setString(index++,	dealer.getTitle());
				ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(dealer.getDate1()));
				ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(dealer.getDate2()));
				ps.setString(index++, dealer.getLogin());
				
				if(dealer.getPassword()!=null)
					ps.setString(index++, (dealer.getPassword().trim().length()>0)?dealer.getPassword():null);
				
				ps.setString(index++, dealer.getPt());
				ps.setString(index++, dealer.getComment());
				ps.setString(index++, dealer.getIp());
				ps.setInt(index++, dealer.getParams());
				ps.setInt(index++, dealer.getCanselTime());
				ps.setFloat(index++, dealer.getCardPercent());
				ps.setFloat(index++, dealer.getPayPercent());
				ps.setString(index++, dealer.getCardContract());
				ps.setString(index++, dealer.getPayContract());
				ps.setInt(index++, dealer.getPayComissionType());
				ps.setInt(index++, dealer.getContractId());
				ps.setInt(index++, dealer.getAllowcontractsMode());
				// Bound last because WHERE id=? is the final placeholder.
				ps.setInt(index++, dealer.getId());
				ps.executeUpdate();
				} finally { ps.close(); }
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/** 
	 * обновление счетчика неверных паролей диллера
	 * @param id идентификатор диллера
	 */
	public void incDealerError(int id)
	{
		// The increment is done in SQL, so the new count comes from the stored value and not from
		// a Dealer in memory; an unknown id changes no row.
		String query = "UPDATE card_dealer_"+mid+" SET error=error+1 WHERE id=?";
		try {
			PreparedStatement ps = con.prepareStatement(query);
			try {
			ps.setInt(1, id);
			ps.executeUpdate();
			} finally { ps.close(); }
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** 
	 * обновление счетчика запросов от диллера
	 * @param id идентификатор диллера
	 */
	public void incDealerRequest(int id)
	{
		// Uses the same in-database increment as the error counter.
		String query = "UPDATE card_dealer_"+mid+" SET st_request=st_request+1 WHERE id=?";
		try {
			PreparedStatement ps = con.prepareStatement(query);
			try {
			ps.setInt(1, id);
			ps.executeUpdate();
			} finally { ps.close(); }
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** 
	 *  обновление счетчика найденных карт
	 * @param id идентификатор диллера
	 */
	public void incDealerFinded(int id)
	{
		String query = "UPDATE card_dealer_"+mid+" SET st_finded=st_finded+1 WHERE id=?";
		try {
			PreparedStatement ps = con.prepareStatement(query);
			try {
			ps.setInt(1, id);
			ps.executeUpdate();
			} finally { ps.close(); }
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** 
	 * обновление счетчика оплаченных карт
	 * @param id идентификатор диллера
	 */
	public void incDealerPayed(int id)
	{
		String query = "UPDATE card_dealer_"+mid+" SET st_payed=st_payed+1 WHERE id=?";
		try {
			PreparedStatement ps = con.prepareStatement(query);
			try {
			ps.setInt(1, id);
			ps.executeUpdate();
			} finally { ps.close(); }
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Maps only the current row, so callers must already have moved the cursor with next().
	 * Columns are read by name, and every query in this class selects them with SELECT *.
	 */
	private Dealer getDealerFromRS(ResultSet rs) throws SQLException
	{
		Dealer result = new Dealer();
		result.setDate1(TimeUtils.convertDateToCalendar(rs.getDate("date1")));
	    result.setDate2(TimeUtils.convertDateToCalendar(rs.getDate("date2")));
	    result.setParams(rs.getInt("params"));
	    result.setId(rs.getInt("id"));
	    result.setIp(rs.getString("ip"));
	    result.setPt(rs.getString("pt"));
	    result.setTitle(rs.getString("title"));
	    result.setType(rs.getInt("type"));
	    result.setContractId(rs.getInt("cid"));
	    result.setCardPercent(rs.getFloat("card_percent"));
	    result.setPayPercent(rs.getFloat("pay_percent"));
	    result.setCardContract(rs.getString("card_contract"));
	    result.setPayContract(rs.getString("pay_contract"));
	    result.setCanselTime(rs.getInt("cansel_time"));
	    result.setLogin(rs.getString("login"));
	    result.setPassword(rs.getString("pswd"));
	    result.setError(rs.getInt("error"));
	    result.setComment(rs.getString("comment"));
	    result.setStatRequest(rs.getInt("st_request"));
	    result.setStatFinded(rs.getInt("st_finded"));
	    result.setStatPayed(rs.getInt("st_payed"));
	    result.setPayComissionType(rs.getInt("pay_comission_type"));
	    result.setContractId(rs.getInt("contract_id"));
	    result.setAllowcontractsMode(rs.getInt("allowcontracts_mode"));
		return result;
	}
	
}
