/*
 * Reads and writes rows of the contract_payment table through a single JDBC Connection that is
 * passed in at construction and never closed by this class. Each read builds a prepared query and
 * maps every result row onto a Payment via setPaymentData, so all selects rely on the same column
 * set. Writes go through updatePayment2, which inserts or updates depending on the payment ID;
 * updatePayment and zeroBalancePayment both route into it. Many methods print and swallow
 * exceptions, returning an empty list, null or false instead of throwing.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class PaymentManager {

	private static final String	TABLE_CONTRACT_PYAMENT	= "contract_payment";

	private Connection	con;

	public PaymentManager(Connection con) {
		this.con = con;
	}

	public List<Payment> getPaymentList(int contractID) {
		return getPaymentList(contractID, null);
	}

	@Deprecated
    public List<Payment> getPaymentList(int contractID, Calendar date1, Calendar date2){
		Period period = new Period();
		period.setFromDate(TimeUtils.convertCalendarToDate(date1));
		period.setToDate(TimeUtils.convertCalendarToDate(date2));
		return getPaymentList(contractID, period);
	}

	/**
	 * Builds the WHERE clause step by step, so placeholders exist only for the bounds that are
	 * set, and index tracks the next parameter position. For example, a period with only toDate
	 * gives "cid=? AND dt<=?", with the date bound at index 2. Both bounds are inclusive, and a
	 * null period returns every payment of the contract sorted by dt.
	 */
	public List<Payment> getPaymentList(int contractID, Period period) {
	    List<Payment> result = new ArrayList<Payment>();
		try {
			int index = 1;
			StringBuilder query = new StringBuilder("SELECT * FROM ");
			query.append(TABLE_CONTRACT_PYAMENT);
			query.append(" WHERE cid=?");
            if (period != null) {
                if (period.getFromDate() != null) {
                    query.append(" AND dt>=?");
                }
                if (period.getToDate() != null) {
                    query.append(" AND dt<=?");
                }
            }
            query.append(" ORDER BY dt");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(index++, contractID);
            // These binding conditions must mirror the append conditions above, in the same order,
            // or the parameter indexes shift onto the wrong placeholders.
            if (period != null && period.getFromDate() != null) {
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getFromDate()));
            }
            if (period != null && period.getToDate() != null) {
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getToDate()));
            }
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				Payment payment = new Payment();
				setPaymentData(payment, rs);
				result.add(payment);
			}

			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A negative ID means a new row: it is inserted with generated keys requested, and the new key
	 * is written back into payment. Any other ID updates the row with that ID, which is bound as
	 * parameter 7 after the six shared columns. A null payment is ignored, and any exception is
	 * rethrown as a BGException.
	 */
	public void updatePayment2(Payment payment) throws BGException {
		if (payment != null) {
			try {
				String query = null;
				PreparedStatement ps = null;
				if (payment.getID() < 0) {
					query = "INSERT INTO " + TABLE_CONTRACT_PYAMENT
							+ " SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?";
					ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				} else {
					query = "UPDATE " + TABLE_CONTRACT_PYAMENT
							+ " SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?";
					ps = con.prepareStatement(query);

					ps.setInt(7, payment.getID());
				}

				ps.setDate(1, TimeUtils.convertDateToSqlDate(payment.getPaymentDate()));
				ps.setInt(2, payment.getContractID());
				ps.setInt(3, payment.getPaymentTypeID());
				ps.setInt(4, payment.getUserID());
				ps.setBigDecimal(5, payment.getSumma());
				ps.setString(6, payment.getComment());

				ps.executeUpdate();

				// The ID is checked again because payment still holds its negative value until
				// this line replaces it with the key read from ps.
				if (payment.getID() < 0)
					payment.setID(ServerUtils.lastInsertId(ps));

				ps.close();
			} catch (Exception ex) {
				throw new BGException();
			}
		}
	}

	/**
	 * Same as updatePayment2, but the BGException is printed rather than propagated, so the caller
	 * cannot tell whether the save succeeded.
	 */
	public void updatePayment(Payment payment) {
		try {
			this.updatePayment2(payment);
		} catch (BGException ex) {
			ex.printStackTrace();
		}
	}
	
	@Deprecated
	public void updatePayment(String id, Payment payment) {
		if (payment != null) {
			payment.setID(Utils.parseInt(id, -1));
			updatePayment(payment);
		}
	}

	/**
	 * Returns null when no row has that ID or when the query fails.
	 */
	public Payment getPaymentByID(int paymentID) {
		Payment result = null;

		try {
			StringBuilder query = new StringBuilder("SELECT * FROM ");
			query.append(TABLE_CONTRACT_PYAMENT);
			query.append(" WHERE id=?");

			PreparedStatement ps = con.prepareStatement(query.toString());
			ps.setInt(1, paymentID);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				result = new Payment();
				setPaymentData(result, rs);
			}

			rs.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns true only when at least one row was deleted, and false for a missing ID or an error.
	 */
	public boolean deletePayment(int paymentID) {
		boolean result = false;

		try {
			String query = "DELETE FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, paymentID);

			result = ps.executeUpdate() > 0;

			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	@Deprecated
	public void zeroBalancePayment(Calendar date, int cid, int paymentTypeId) {
		if (date != null) {
			this.zeroBalancePayment(date.getTime(), cid, paymentTypeId);
		}
	}
	
	public void zeroBalancePayment(Date date, int contractID, int paymentTypeId) {
		this.zeroBalancePayment(date, contractID, paymentTypeId, "Виртуальный платеж для обнуления баланса");		
	}
	
    /**
     * A blank string yields an empty list without touching the database. Otherwise the validated
     * list is inlined into an IN clause, so "3, 7" selects rows 3 and 7. A malformed list throws
     * SQLException from checkIdList before any query runs.
     */
    public List<Payment> getPaymentsById(String paymentList) throws SQLException{
		List<Payment> result = new ArrayList<Payment>();
		if (Utils.isBlankString(paymentList)){
			return  result; 
		}
		checkIdList(paymentList);
        String query = new StringBuilder("SELECT * FROM contract_payment WHERE id IN (").append(paymentList).append(")").toString();
    	PreparedStatement ps = con.prepareStatement(query);
    	
    	ResultSet rs = ps.executeQuery();
    	while (rs.next()){
    		Payment payment = new Payment();
    		setPaymentData(payment, rs);
    		result.add(payment);
    	}
    	
    	ps.close();
    	
		return result;
	}

    /**
     * An empty list returns without running a query. Otherwise the list must pass checkIdList, so
     * a malformed list throws before anything is deleted.
     */
    public void deletePaymentsById(String paymentList) throws SQLException {
    	if (Utils.isEmptyString(paymentList)){
    		return;
    	}
    	checkIdList(paymentList);
        
        String query = new StringBuilder("DELETE FROM contract_payment WHERE id IN (").append(paymentList).append(")").toString();
    	PreparedStatement ps = con.prepareStatement(query);
    	
    	ps.executeUpdate();
    	ps.close();
    }

    // the list is put into the query text, so only comma-separated integers are allowed
    private static void checkIdList(String idList) throws SQLException {
    	// Accepts optional whitespace around each number and a leading minus sign. For example,
    	// "1, -2 ,3" passes, while "1,,2" or text containing letters fails.
    	if (!idList.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*")) {
    		throw new SQLException("Invalid id list: " + idList);
    	}
    }
	
	/**
	 * Acts only when the balance at date is negative. A balance of -150.00 yields a payment of
	 * 150.00 with user 0, which is saved through updatePayment2. A zero or positive balance, or a
	 * null date, does nothing, and errors are printed.
	 */
	public void zeroBalancePayment(Date date, int contractID, int paymentTypeId, String paymentComment) {
		if (date != null) {
			try {
				BalanceUtils balanceUtil = new BalanceUtils(con);

				BigDecimal balance = balanceUtil.getBalance(date, contractID);
				if (balance.compareTo(BigDecimal.ZERO) < 0) {
					BigDecimal delta = balance.abs();
					Payment payment = new Payment();
					payment.setPaymentTypeID(paymentTypeId);
					payment.setContractID(contractID);
					payment.setDate(date);
					payment.setSumma(delta);
					payment.setComment(paymentComment);
					payment.setUserID(0);
					this.updatePayment2(payment);
					// The balance is recalculated after the payment is written so that the
					// recalculation includes the new payment.
					balanceUtil.updateBalance(date, contractID);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Shared column-to-field mapping for every select here; a result set lacking any of these
	 * columns, including time_change, throws SQLException at this point.
	 */
	private void setPaymentData(Payment payment, ResultSet rs) throws SQLException {
		payment.setID(rs.getInt("id"));
		payment.setContractID(rs.getInt("cid"));
		payment.setComment(rs.getString("comment"));
		payment.setDate(rs.getDate("dt"));
		payment.setPaymentTypeID(rs.getInt("pt"));
		payment.setSumma(rs.getBigDecimal("summa"));
		payment.setUserID(rs.getInt("uid"));
		payment.setTimeChange(rs.getString("time_change"));
	}
}
