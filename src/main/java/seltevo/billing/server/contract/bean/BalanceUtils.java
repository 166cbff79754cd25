/*
 * Keeps per-contract monthly balance rows in contract_balance, and the per-service monthly amounts
 * in contract_account that feed them, through the JDBC connection given to the constructor. A
 * balance row holds summa1 (the amount carried from the previous month), summa2 (payments), summa3
 * (rounded account sums) and summa4 (charges), and the closing balance is summa1 + summa2 - summa3
 * - summa4. Writers recompute a month's columns from the source tables and insert the row when the
 * UPDATE matches nothing. They then carry closings forward: transitBalance seeds summa1 of the
 * month after a given one, and transitBalanceToLastExist rewrites summa1 of every later existing
 * month in ascending order. Dependent sub-contracts are read through their super contract's row,
 * and after their own row changes the super is recomputed; setAccount rebuilds a month's account
 * rows from a cost cache under a static lock and then refreshes summa3 for every affected
 * contract.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * Each method opens its own PreparedStatements on the stored connection and issues no commit or
 * rollback, so transaction boundaries belong to the caller.
 */
public class BalanceUtils {
    
    /**
     * Connection used by every query here; setAccount also takes a connection argument for the
     * statements it builds itself.
     */
    private Connection con = null;
    public BalanceUtils(Connection con) {
        this.con = con;
    }
    /**
     * Converts the Calendar to a Date and narrows the BigDecimal result to float, which can lose
     * cents on large amounts.
     */
    @Deprecated
    public float getSaldo(Calendar time, int cid){
        return getSaldo(TimeUtils.convertCalendarToDate(time), cid).floatValue();
    }

    /**
     * For a month that has its own row, returns the opening plus payments (summa1 + summa2),
     * without that month's accounts and charges; for a month with no row, falls back to the full
     * closing of the latest earlier row.
     */
    public BigDecimal getSaldo(Date time, int cid){
        return getBalance(time, cid, "summa1 + summa2", "summa1 + summa2 - summa3 - summa4");
    }
    /**
     * Narrows the result to float, as the deprecated getSaldo does.
     */
    @Deprecated
    public float getBalance(java.util.Calendar time, int cid){
        return getBalance(TimeUtils.convertCalendarToDate(time), cid).floatValue();
    }
    
    /**
     * Closing balance for the month containing time; the exact-month expression and the fallback
     * expression are both the full closing.
     */
    public BigDecimal getBalance(java.util.Date time, int cid){
        return getBalance(time, cid, "summa1 + summa2 - summa3 - summa4", "summa1 + summa2 - summa3 - summa4");
    }
    
    /**
     * Takes an already loaded contract and skips the ContractManager lookup.
     */
    public BigDecimal getBalance(Date time, Contract contract){
        return getBalance(time, contract, "summa1 + summa2 - summa3 - summa4", "summa1 + summa2 - summa3 - summa4");
    }
    
    /**
     * Returns only the amount carried into the month (summa1) when the month has a row; otherwise
     * returns the closing of the latest earlier row, which is the amount that would be carried in.
     */
    public BigDecimal getBalanceSumma1(java.util.Date time, int cid){
        return getBalance(time, cid, "summa1", "summa1 + summa2 - summa3 - summa4");
    }
    
    /**
     * Resolves the id through ContractManager; an unknown id yields zero, so callers cannot tell a
     * missing contract from a zero balance.
     */
    private BigDecimal getBalance(java.util.Date time, int cid, String selectEquation, String selectFromPrevMonth){
        ContractManager manager = new ContractManager(con);
        Contract contract = manager.getContractByID(cid);
        if (contract == null) {
            return BigDecimal.ZERO;
        }
        return getBalance(time, contract, selectEquation, selectFromPrevMonth);
    }
    /**
     * Reads selectEquation from the requested month's row; if that month has no row, reads
     * selectFromPrevMonth from the latest row at or before it. Both expressions are concatenated
     * into the SQL text as given. Any failure is printed and leaves the result at its last
     * assigned value, zero if nothing was read.
     */
    private BigDecimal getBalance(java.util.Date time, Contract contract, String selectEquation, String selectFromPrevMonth){
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(time);

        String queryString = null;
        BigDecimal summa = BigDecimal.ZERO;
        int cid = contract.getID();
        
        // A dependent sub-contract has no balance of its own here: its figures are read from the
        // super contract's row.
        if (contract.isDependSub()) cid = contract.getSuperId();

        try {
            ResultSet rs = null;
            queryString = new StringBuilder("SELECT ").append(selectEquation).append(" FROM contract_balance ").
                    append("WHERE cid=? AND yy=? AND mm=?").toString();
            PreparedStatement ps = con.prepareStatement(queryString);
            ps.setInt(1, cid);
            ps.setInt(2, calendar.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based, while contract_balance stores months 1 to 12.
            ps.setInt(3, calendar.get(Calendar.MONTH) + 1);

            rs = ps.executeQuery();
            if (rs.next()) {
                summa = rs.getBigDecimal(1);
                // The statement is closed in both branches before ps is reused, and closing it
                // also closes its ResultSet.
                ps.close();
            } else {
                ps.close();
                // The fallback compares months as yy*12 + mm so that year boundaries sort
                // correctly. January of year Y is Y*12+1 and the December before it is (Y-1)*12+12
                // = Y*12, so the descending sort puts the nearest earlier month first.
                queryString = new StringBuilder("SELECT ").append(selectFromPrevMonth).append(" FROM contract_balance ").
                        append(" WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?)").
                        append(" ORDER BY yy DESC, mm DESC LIMIT 1").toString();
                ps = con.prepareStatement(queryString);
                ps.setInt(1, cid);
                ps.setInt(2, calendar.get(Calendar.YEAR));
                ps.setInt(3, calendar.get(Calendar.MONTH) + 1);
                rs = ps.executeQuery();
                if (rs.next())
                    summa = rs.getBigDecimal(1);
                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return summa;
    }
    
    @Deprecated
    public void setContractAccount(int cid, Calendar time, int sid, float summa) {
        setContractAccount(cid, time.getTime(), sid, summa);
    }
    
    /**
     * Overwrites the month's amount for one contract and service: UPDATE first, INSERT only when
     * no row matched. The INSERT lists no columns, so it relies on contract_account's column order
     * being yy, mm, cid, sid, summa, the order setAccount names explicitly. Errors are printed,
     * not thrown.
     */
    public void setContractAccount(int cid, java.util.Date time, int sid, float summa) {
        String query = null;
        PreparedStatement ps = null;
        try {
            Calendar cal = new GregorianCalendar();
            cal.setTime(time);
            query = "UPDATE contract_account SET summa=? WHERE  cid=? and sid=? and yy=? and mm=?";
            ps = con.prepareStatement(query);
            ps.setFloat(1, summa);
            ps.setInt(2, cid);
            ps.setInt(3, sid);
            ps.setInt(4, cal.get(Calendar.YEAR));
            ps.setInt(5, cal.get(Calendar.MONTH) + 1);
            if (ps.executeUpdate() == 0) {
                ps.close();
                query = "INSERT INTO contract_account VALUES ( ?, ?, ?, ?, ? )";
                ps = con.prepareStatement(query);
                ps.setInt(1, cal.get(Calendar.YEAR));
                ps.setInt(2, cal.get(Calendar.MONTH) + 1);
                ps.setInt(3, cid);
                ps.setInt(4, sid);
                ps.setFloat(5, summa);
                ps.executeUpdate();
                ps.close();
            } else {
                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Deprecated
    public void addContractAccount(int cid, Calendar time, int sid, float add) {
        addContractAccount(cid, time.getTime(), sid, add);
    }
    
    /**
     * Adds to the month's amount. When no row exists, it hands off to setContractAccount with add
     * as the initial value, so adding 5 to a missing row creates it with summa 5. That call
     * repeats the UPDATE before inserting, and the first statement stays open until it returns.
     */
    public void addContractAccount(int cid, java.util.Date time, int sid, float add) {
        String query = null;
        PreparedStatement ps = null;
        try {
            Calendar cal = new GregorianCalendar();
            cal.setTime(time);
            query = "UPDATE contract_account SET summa=summa+? WHERE  cid=? AND sid=? AND yy=? AND mm=?";
            ps = con.prepareStatement(query);
            ps.setFloat(1, add);
            ps.setInt(2, cid);
            ps.setInt(3, sid);
            ps.setInt(4, cal.get(Calendar.YEAR));
            ps.setInt(5, cal.get(Calendar.MONTH) + 1);
            if (ps.executeUpdate() == 0)
                setContractAccount(cid, time, sid, add);
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Adds summa to summa3 of the month's balance row; when isSub() holds, the super contract's
     * row changes in the same statement. If the changed row count differs from the expected one or
     * two, for instance because a month row is missing, summa3 is recomputed from contract_account
     * by setBalanceFromAccount, which also inserts missing rows and carries balances forward.
     */
    public void addBalanceAccount(Contract contract, Calendar time, float summa){
        try {
            String query = "UPDATE contract_balance SET summa3=summa3+? WHERE yy=? AND mm=? AND ";
            PreparedStatement psUpdate = null;
            int mustUpdateCount = 1;
            if (contract.isSub()) {
                psUpdate = con.prepareStatement(query + "cid IN (?, ?)");
                psUpdate.setInt(4, contract.getSuperId());
                psUpdate.setInt(5, contract.getID());
                mustUpdateCount = 2;
            } else {
                psUpdate = con.prepareStatement(query + "cid=?");
                psUpdate.setInt(4, contract.getID());
                mustUpdateCount = 1;
            }
            // JDBC parameters may be bound in any order; indexes 4 and 5 were already set by the
            // cid branch above.
            psUpdate.setFloat(1, summa);
            psUpdate.setInt(2, time.get(Calendar.YEAR));
            psUpdate.setInt(3, time.get(Calendar.MONTH) + 1);
            int updateCount = psUpdate.executeUpdate();
            psUpdate.close();
            if (updateCount != mustUpdateCount) {
                setBalanceFromAccount(contract, time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks month by month from time's month while TimeUtils.dateBefore(time, now) holds, with now
     * moved to the first day of the current month. Each step carries that month's closing into the
     * next month's summa1. The argument is cloned so the caller's Calendar does not move.
     */
    @Deprecated
    public void transitBalanceToCurdate1(int cid, Calendar time) {
        Calendar now = new GregorianCalendar();
        now.set(Calendar.DATE, 1);

        time = (Calendar) time.clone();
        time.set(Calendar.DATE, 1);

        while (TimeUtils.dateBefore(time, now)) {
            transitBalance(cid, time);
            time.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Recomputes summa1 for every existing row of the contract strictly after time's month. Rows
     * up to that month and months with no row are left as they are, and no row is inserted.
     */
    private void transitBalanceToLastExist(int cid, Calendar time){
        List<Calendar> list = new ArrayList<Calendar>();
        
        // Берем все последующие месяцы баланса для этого контракта
        {
            try {
                int index = 1;
                String query = null;
                ResultSet rs = null;
                PreparedStatement ps = null;
                // The condition selects months strictly later than the given one. The ascending
                // order matters because each month's new summa1 changes its closing, and the next
                // month in the list reads that closing.
                query = "SELECT yy, mm FROM contract_balance WHERE cid=? AND ( (yy=? AND mm>?) OR yy>? ) ORDER BY yy, mm";
                        
                ps = con.prepareStatement(query);
                ps.setInt(index++, cid);
                ps.setInt(index++, time.get(Calendar.YEAR));
                ps.setInt(index++, time.get(Calendar.MONTH)+1);
                ps.setInt(index++, time.get(Calendar.YEAR));
                rs = ps.executeQuery();
                
                while (rs.next()) {
                    list.add(new GregorianCalendar(rs.getInt(1), rs.getInt(2)-1, 1));
                }
                rs.close();
                ps.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }        
        
        // Переносим суммы с ближайшего предыдущего месяца
        for (Calendar cal : list) {
            // Each month has its own try, so a failure on one month is printed and the loop
            // continues with the next.
            try {
                String query = null;
                ResultSet rs = null;
                PreparedStatement ps = null;

                // Stays zero when no earlier row exists, so the contract's first recorded month
                // gets summa1 = 0.
                BigDecimal summa = BigDecimal.ZERO;
                int yy = cal.get(Calendar.YEAR);
                int mm = cal.get(Calendar.MONTH) + 1;
                int index = 1;

                // берем сумму ближайшего предыдущего месяца
                query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? AND ( yy<? OR ( yy=? AND mm<? ) ) ORDER BY yy DESC, mm DESC LIMIT 1";

                // Example: rows exist for months 3, 4 and 6. Month 4 first takes month 3's
                // closing; if month 4 then closes at 50, month 6 gets summa1 = 50, because month 5
                // has no row.
                ps = con.prepareStatement(query);
                ps.setInt(index++, cid);
                ps.setInt(index++, yy);
                ps.setInt(index++, yy);
                ps.setInt(index++, mm);
                rs = ps.executeQuery();

                if (rs.next()) {
                    summa = rs.getBigDecimal(1);
                }
                ps.close();

                index = 1;

                // update для обновления "информации" об этом месяце в балансе
                query = "UPDATE contract_balance SET summa1=? WHERE cid=? AND yy=? AND mm=?";
                ps = con.prepareStatement(query);
                ps.setBigDecimal(index++, summa);
                ps.setInt(index++, cid);
                ps.setInt(index++, yy);
                ps.setInt(index++, mm);
                ps.executeUpdate();
                ps.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Carries the closing of the latest row at or before t's month into summa1 of the month after
     * t. t is cloned, so the caller's Calendar keeps its month. Only that single next month is
     * written; later months are handled by transitBalanceToLastExist.
     */
    private void transitBalance(int cid, Calendar t){
        Calendar time = (Calendar) t.clone();
        BigDecimal summa = BigDecimal.ZERO;

        try {
            String query = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            int yy = time.get(Calendar.YEAR);
            int mm = time.get(Calendar.MONTH) + 1;

            // берем сумму последнего месяца, не позже заданного
            query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? AND yy*12 + mm<=? ORDER BY yy*12 + mm DESC LIMIT 1";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            // Uses the same yy*12 + mm month index as getBalance, computed in Java: month 12 of
            // year Y is Y*12+12, and the following January is Y*12+13.
            ps.setInt(2, yy * 12 + mm);
            rs = ps.executeQuery();

            if (rs.next()) {
                summa = summa.add(rs.getBigDecimal(1));
            }
            ps.close();
            // Adding one month rolls December over to January of the next year.
            time.add(Calendar.MONTH, 1);
            yy = time.get(Calendar.YEAR);
            mm = time.get(Calendar.MONTH) + 1;

            // update или insert для обновления "информации" об этом месяце в балансе
            query = "UPDATE contract_balance SET summa1=? WHERE cid=? AND yy=? AND mm=?";
            ps = con.prepareStatement(query);
            ps.setBigDecimal(1, summa);
            ps.setInt(2, cid);
            ps.setInt(3, yy);
            ps.setInt(4, mm);

            // UPDATE first, INSERT only when no row matched. The INSERT sets summa2, summa3 and
            // summa4 to 0, so the new month's closing equals the carried summa1.
            if (ps.executeUpdate() == 0) {
                ps.close();
                query = "INSERT INTO contract_balance (yy, mm, cid, summa1, summa2, summa3, summa4) VALUES ( ?, ?, ?, ?, 0, 0, 0 )";
                ps = con.prepareStatement(query);
                ps.setInt(1, yy);
                ps.setInt(2, mm);
                ps.setInt(3, cid);
                ps.setBigDecimal(4, summa);
                ps.executeUpdate();
            }
            ps.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when the month's row has a positive summa2, summa3 or summa4. A missing row, zero
     * or negative values, or any error all give false.
     */
    public boolean wasMoveByAccount(Calendar time, int cid){
        boolean result = false;
        try {
            String query = "SELECT * FROM contract_balance WHERE cid=? AND yy=? AND mm=?  AND ( summa2>0 OR summa3>0 OR summa4>0 )";

            PreparedStatement ps  = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, time.get(Calendar.YEAR));
            ps.setInt(3, time.get(Calendar.MONTH) + 1);
            result = ps.executeQuery().next();
            ps.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Deprecated
    public void updateBalance(Calendar date, int cid) {
        updateBalance(date.getTime(), cid);
    }
    
    /**
     * Recomputes summa2 (payments), summa4 (charges) and summa3 (rounded account sums) for date's
     * month from the source tables, over the contract and, for a super with a dependent-sub list,
     * over those subs too. The row is written under cid itself; a missing row is inserted and
     * seeded from the previous closing, and later months are then re-carried. For a dependent sub,
     * the method recurses on the super so that the super's combined row is rebuilt. SQL errors are
     * printed, not thrown.
     */
    public void updateBalance(Date date, int cid) {
        ContractManager contractManager = new ContractManager(con);
        Contract contract = contractManager.getContractByID(cid);
        String cids = String.valueOf(cid);
        // An unknown contract id leaves every balance unchanged.
        if (contract == null) return;
        
        // Если это главный контракт и есть зависимые, то учитываем их также
        if (contract.getSuperId() == Contract.IS_SUPER && Utils.notBlankString(contract.getDependSubList())) {
            // getDependSubList is concatenated into the IN lists below as it stands, so it has to
            // be a comma-separated id list.
            cids += "," + contract.getDependSubList();
        }

        {
            String query = null;
            ResultSet rs = null;
            try {
                BigDecimal summa2 = BigDecimal.ZERO;
                BigDecimal summa4 = BigDecimal.ZERO;
                BigDecimal summa3 = BigDecimal.ZERO;

                {
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    // The month window runs from the first day of the month (inclusive) to the
                    // first day of the next month (exclusive), matching the dt>=? AND dt<?
                    // conditions.
                    cal.set(Calendar.DAY_OF_MONTH, 1);

                    java.sql.Date fromDate = TimeUtils.convertDateToSqlDate(cal.getTime());
                    int yy = cal.get(Calendar.YEAR);
                    int mm = cal.get(Calendar.MONTH) + 1;
                    // yy and mm are read before the month is advanced, so they name the month
                    // being rebuilt.
                    cal.add(Calendar.MONTH, 1);
                    java.sql.Date toDate = TimeUtils.convertDateToSqlDate(cal.getTime());

                    PreparedStatement psSelectSumma2, psSelectSumma4, psSelectSumma3, psUpdateBalance, psInsertBalance;

                    // подсчитываем сумму внесений
                    query = new StringBuilder("SELECT sum(summa) FROM contract_payment WHERE cid IN ( ").
                            append(cids).append(" ) AND dt>=? AND dt<?").
                            toString();

                    psSelectSumma2 = con.prepareStatement(query);
                    psSelectSumma2.setDate(1, fromDate);
                    psSelectSumma2.setDate(2, toDate);

                    rs = psSelectSumma2.executeQuery();
                    if (rs.next()) {
                        // SUM yields SQL NULL when no row matches, and the result passes through
                        // Utils.maskNull before use.
                        summa2 = Utils.maskNull(rs.getBigDecimal(1));
                    }
                    psSelectSumma2.close();

                    // подсчитываем сумму начислений
                    query = new StringBuilder("SELECT sum(summa) FROM contract_charge WHERE cid IN ( ").
                            append(cids).append(" ) AND dt>=? AND dt<?").
                            toString();

                    psSelectSumma4 = con.prepareStatement(query);
                    psSelectSumma4.setDate(1, fromDate);
                    psSelectSumma4.setDate(2, toDate);

                    rs = psSelectSumma4.executeQuery();
                    if (rs.next()) {
                        summa4 = Utils.maskNull(rs.getBigDecimal(1));
                    }
                    psSelectSumma4.close();

                    // Подсчитываем сумму списаний
                    query = new StringBuilder("SELECT sum( ROUND(summa,2) ) FROM contract_account WHERE cid IN ( ").
                            append(cids).append(" ) AND yy=? AND mm=?").
                            toString();

                    // Each row is rounded to 2 decimals before summing, the same rounding that
                    // setBalanceFromAccount and setAccount use for summa3.
                    psSelectSumma3 = con.prepareStatement(query);
                    psSelectSumma3.setInt(1, yy);
                    psSelectSumma3.setInt(2, mm);

                    rs = psSelectSumma3.executeQuery();
                    if (rs.next()) {
                        summa3 = Utils.maskNull(rs.getBigDecimal(1));
                    }
                    psSelectSumma3.close();                    

                    // Выполняем обновление баланса
                    query = "UPDATE contract_balance SET summa2=?, summa4=?, summa3=? WHERE cid=? AND yy=? AND mm=?";
                    psUpdateBalance = con.prepareStatement(query);
                    
                    psUpdateBalance.setBigDecimal(1, summa2);
                    psUpdateBalance.setBigDecimal(2, summa4);
                    psUpdateBalance.setBigDecimal(3, summa3);
                    psUpdateBalance.setInt(4, cid);
                    psUpdateBalance.setInt(5, yy);
                    psUpdateBalance.setInt(6, mm);

                    // Если обновлений не прошло, то необходимо добавить строку с информацией о балансе
                    if (psUpdateBalance.executeUpdate() == 0)
                    {
                        // The INSERT omits summa1, leaving it at the table default until
                        // transitBalance below sets it.
                        query = "INSERT INTO contract_balance (yy, mm, cid, summa2, summa4, summa3) VALUES ( ?, ?, ?, ?, ?, ?)";
                        psInsertBalance = con.prepareStatement(query);
                        psInsertBalance.setInt(1, yy);
                        psInsertBalance.setInt(2, mm);
                        psInsertBalance.setInt(3, cid);
                        psInsertBalance.setBigDecimal(4, summa2);
                        psInsertBalance.setBigDecimal(5, summa4);
                        psInsertBalance.setBigDecimal(6, summa3);
                        psInsertBalance.executeUpdate();
                        
                        // transitBalance writes the month after its argument, so passing the
                        // previous month targets exactly the row just inserted.
                        Calendar lastMonth = TimeUtils.convertDateToCalendar(date);
                        lastMonth.add(Calendar.MONTH, -1);
                        // Dependent subs are not seeded; getBalance reads their super's row
                        // instead.
                        if (!contract.isDependSub()) {
                            transitBalance(cid, lastMonth);
                        } 
                        
                        psInsertBalance.close();
                    }
                    psUpdateBalance.close();
                    
                    // Re-carries closings into every later existing month, because this month's
                    // closing may have changed.
                    if (!contract.isDependSub()) {
                        cal = new GregorianCalendar();
                        cal.setTime(date);
                        transitBalanceToLastExist(cid, cal);
                    } else {
                        // Если это был зависимый, то нужно пересчитать баланс у суперконтракта
                        updateBalance(date, contract.getSuperId());
                    }
                }

            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Runs updateBalance for each month from dateFrom's month onward that already has a row, in
     * ascending order; months without a row are not created. Each call also re-carries later
     * months, so those months end up carrying the recomputed closings. The result set stays open
     * while updateBalance runs other statements on the same connection.
     */
    public void recalculateBalance(int cid, java.util.Date dateFrom) {
        try {
            Calendar cal = new GregorianCalendar();
            cal.setTime(dateFrom);
            int yy = cal.get(Calendar.YEAR);
            int mm = cal.get(Calendar.MONTH) + 1;
            String query = "SELECT yy, mm FROM contract_balance WHERE cid=? AND (yy>? OR ( yy=? AND mm >=? )) ORDER BY yy, mm";
            PreparedStatement ps = con.prepareStatement(query);
            int index = 1;
            ps.setInt(index++, cid);
            ps.setInt(index++, yy);
            ps.setInt(index++, yy);
            ps.setInt(index++, mm);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Rows store months 1 to 12, while GregorianCalendar expects 0 to 11.
                Calendar date = new GregorianCalendar(rs.getInt(1), rs.getInt(2) - 1, 1);
                updateBalance(date.getTime(), cid);
            }
            ps.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * An unknown id returns without changing anything.
     */
    public void setBalanceFromAccount(int cid, Calendar time) {
        ContractManager contractManager = new ContractManager(con);
        Contract contract = contractManager.getContractByID(cid);
        
        if (contract == null) {
            return;
        }
        setBalanceFromAccount(contract, time);
    }
    @Deprecated
    public void setBalanceFromAccount(int cid, Calendar time, boolean lowPrior) {
        setBalanceFromAccount(cid, time);
    }

    /**
     * Recomputes only summa3 for time's month from contract_account, summed over the contract and,
     * for a super, its dependent subs, and writes it under the contract's own id. A missing row is
     * inserted holding just summa3, and it is seeded from the previous closing unless the contract
     * is a dependent sub. The follow-up after the try runs even when the SQL part failed: later
     * months are re-carried, or, for a dependent sub, the super is recomputed through the id-based
     * overload.
     */
    public void setBalanceFromAccount(Contract contract, Calendar time) {
        int cid = contract.getID();
        String cids = String.valueOf(contract.getID());
        if (contract.getSuperId() == Contract.IS_SUPER && Utils.notBlankString(contract.getDependSubList())) {
            cids += "," + contract.getDependSubList();
        }
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            query = new StringBuilder("SELECT SUM( ROUND(summa,2) ) FROM contract_account WHERE yy=? AND mm=? AND cid IN (").
                    append(cids).append(")").toString();
            ps = con.prepareStatement(query);
            ps.setInt(1, time.get(Calendar.YEAR));
            ps.setInt(2, time.get(Calendar.MONTH) + 1);
            rs = ps.executeQuery();
            BigDecimal sum = BigDecimal.ZERO;
            if (rs.next())
                sum = Utils.maskNull(rs.getBigDecimal(1));
            ps.close();

            // Выполняем обновление баланса
            query = "UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?";
            ps = con.prepareStatement(query);
            ps.setBigDecimal(1, sum);
            ps.setInt(2, time.get(Calendar.YEAR));
            ps.setInt(3, time.get(Calendar.MONTH) + 1);
            ps.setInt(4, cid);

            // Если обновлений не прошло, то необходимо добавить строку с информацией о балансе
            if (ps.executeUpdate() == 0)
            {
                query = "INSERT INTO contract_balance (yy, mm, cid, summa3) VALUES ( ?, ?, ?, ?)";
                PreparedStatement psInsertBalance = con.prepareStatement(query);
                psInsertBalance.setInt(1, time.get(Calendar.YEAR));
                psInsertBalance.setInt(2, time.get(Calendar.MONTH) + 1);
                psInsertBalance.setInt(3, cid);
                psInsertBalance.setBigDecimal(4, sum);
                psInsertBalance.executeUpdate();
                
                // Cloned so that stepping back a month leaves time on the original month, which is
                // still used below.
                Calendar lastMonth = (Calendar) time.clone();
                lastMonth.add(Calendar.MONTH, -1);
                if (!contract.isDependSub()) {
                    transitBalance(cid, lastMonth);
                }

                psInsertBalance.close();
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        if (!contract.isDependSub()) {
            transitBalanceToLastExist(cid, time);
        } else {
            // Если это был зависимый, то нужно пересчитать баланс у суперконтракта
            setBalanceFromAccount(contract.getSuperId(), time);
        }
    }
    
    /**
     * Static, so only one setAccount call runs at a time across all BalanceUtils instances in the
     * JVM; other methods that write the same tables do not take this lock.
     */
    private static final Object setAccountMutex = new Object();
    /* Списывание выданных услуг с л/c и перенос денежных средств в баланс */
    public Set<Integer> setAccount(Connection con, Logger logger, 
            Calendar month, ServiceCostCache costCache,
            String sids, String cids, long groups) throws SQLException
    {
        // Replaces the month's account rows for the services in sids with the amounts from
        // costCache. The replacement is limited to cids, or to the contracts of groups, when
        // either is given. It then rewrites summa3 for every affected contract and its super, and
        // returns the set of contract ids whose rows were removed or written. Statements built
        // here use the con argument, while balance writes go through setBalanceFromAccount on the
        // instance's connection. SQL errors propagate to the caller.
        synchronized (setAccountMutex) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            String query = null;
            try {
            
            // Reduces sids to plain integers before it is concatenated into the statements below;
            // a non-numeric id throws NumberFormatException.
            sids = idList(sids);
            // cids takes precedence over groups; when neither is given, no contract filter is
            // applied.
            String andCidPart = ""; // условие по контрактам
            if (Utils.notBlankString(cids))
                andCidPart = " AND cid IN ("+idList(cids)+")";
            else if (groups>0) 
                andCidPart = " AND cid IN ("+(new ContractUtils(con)).getCids(groups)+")";

            int yy = month.get(Calendar.YEAR);
            int mm = month.get(Calendar.MONTH) + 1;
            Set<Integer> contractForSetBalance = null;
            
            // Without an explicit cids list, the contracts whose old rows are about to be deleted
            // are collected first, so their summa3 is rewritten even when costCache holds nothing
            // new for them.
            if (!Utils.notBlankString(cids))
            {
                // находим список cid, по котором удалим старые суммы начислений
                contractForSetBalance = new HashSet<>();
                query = new StringBuilder("SELECT cid FROM contract_account WHERE sid IN ( ").
                        append(sids).
                        append(") AND yy=? AND mm=?").
                        append(andCidPart).toString();
                
                ps = con.prepareStatement(query);
                ps.setInt(1, yy);
                ps.setInt(2, mm);
                rs = ps.executeQuery();
                while (rs.next()) {
                    contractForSetBalance.add(rs.getInt(1));
                }
                ps.close();
            } else {
                // With explicit cids, the parsed list itself is the set of contracts to refresh.
                contractForSetBalance = Utils.stringToIntegerSet(cids);
            }
            //удаляем все счета для выбранных услуг
            query = new StringBuilder("DELETE FROM contract_account WHERE yy=? AND mm=? AND sid IN (").
                    append(sids).append(")").
                    append(andCidPart).toString();
            ps = con.prepareStatement(query);
            ps.setInt(1, yy);
            ps.setInt(2, mm);
            ps.executeUpdate();
            ps.close();

            // изменяем счета суммами для выбранных услуг
            query = "REPLACE INTO contract_account (yy, mm, cid, sid, summa) VALUES (?, ?, ?, ?, ?)";
            // REPLACE is MySQL syntax: a row with a conflicting unique key is removed and the new
            // one inserted. yy and mm stay bound across iterations, and only cid, sid and summa
            // change for each row.
            ps = con.prepareStatement(query);
            ps.setInt(1, yy);
            ps.setInt(2, mm);

            int cnt = 0;
            /* формируем массив начислений по расчетным счетам */
            for (CostSum costSum : costCache.getAmounts()) {
                // Every costCache amount is written as it stands, and its contract joins the
                // refresh set.
                ps.setInt(3, costSum.cid);
                ps.setInt(4, costSum.sid);
                ps.setBigDecimal(5, costSum.cost);
                ps.executeUpdate();
                contractForSetBalance.add(costSum.cid);

                // The counter advances only at debug level, and every 1000th row written is
                // logged.
                if (logger != null && logger.isDebugEnabled()) {
                    cnt++;
                    if (cnt % 1000 == 0) logger.debug(cnt);
                }
            }
            ps.close();

            if (logger != null) logger.info("Setting balances for independ and subs..");
            String contracts= Utils.listToString(contractForSetBalance);

            // When no contract was touched, nothing is refreshed and the empty set is returned.
            if (contractForSetBalance.size()>0){
                /* пересчитываем баланс, sub_mode читается в том же запросе */
                query = new StringBuilder("SELECT contract.id, SUM(ROUND(account.summa,2)), "
                        + " contract.scid, contract.sub_mode"
                        + " FROM contract_account AS account"
                        + " RIGHT JOIN contract ON (account.cid=contract.id"
                        + " AND account.yy=? AND account.mm=?)"
                        + "WHERE contract.scid>=0 "
                        + " AND contract.id IN ("+contracts+")"
                        + " GROUP BY contract.id ").toString();
                // The RIGHT JOIN keeps contracts with no account rows this month, whose NULL sum
                // then passes through Utils.maskNull. Only contracts with scid >= 0 are written
                // here; contracts with scid -1 get their combined sums from the third query.
                ps = con.prepareStatement(query);
                ps.setInt(1, yy);
                ps.setInt(2, mm);

                rs = ps.executeQuery();
                if (logger != null) logger.info("Selected.");
                cnt = 0;
                while (rs.next()) {
                    int cid = rs.getInt(1); BigDecimal sum = Utils.maskNull(rs.getBigDecimal(2));
                    int superId = rs.getInt(3);
                    int subMode = rs.getInt(4);
                    // Carry-forward is enabled when superId equals Contract.IS_INDEPENDENT or
                    // sub_mode is 1. Otherwise only summa3 is written, with no seeding and no
                    // re-carry.
                    boolean transitBalance = superId==Contract.IS_INDEPENDENT || subMode==1;
                    setBalanceFromAccount(cid, month, transitBalance, sum);

                    if (logger != null && logger.isDebugEnabled()) {
                        cnt++;
                        if (cnt % 1000 == 0) logger.debug(cnt);
                    }
                }
                ps.close();
                if (logger != null) logger.info("Selecting sub account");

                /*
                 * Выбираем сумму подконтрактов, сгруппированную по суперам,
                 * а потом к суммам главных контрактов просто
                 * добавляем значение.
                 */
                Map<Integer, BigDecimal> accountSuper = new HashMap<>();
                // Totals the accounts of sub_mode 0 subs per super, for supers in the touched set
                // and for supers of any touched contract. Example: super S has its own accounts of
                // 100, sub A (sub_mode 0) has 30 and sub B (sub_mode 1) has 20. The first query
                // wrote 30 to A and 20 to B, this query yields S→30, and the third query writes
                // 130 to S.
                query = new StringBuilder("SELECT contract.scid, "
                        + "SUM(ROUND(account.summa,2)) "
                        + " FROM contract_account AS account"
                        + " RIGHT JOIN contract ON ( account.cid=contract.id"
                        + " AND account.yy=? AND account.mm=? )"
                        + " WHERE contract.scid>0 "
                        + " AND ( contract.scid IN ("+contracts+")"
                        + " OR contract.scid IN "
                        + "(SELECT DISTINCT scid FROM contract"
                        + " WHERE scid>0 AND id IN ("+contracts+")) "
                        + " ) "
                        + "AND contract.sub_mode=? "
                        + "GROUP BY contract.scid "
                ).toString();
                ps = con.prepareStatement(query);
                ps.setInt(1, yy); ps.setInt(2, mm); ps.setInt(3, 0);
                rs = ps.executeQuery();

                if (logger != null) logger.info("Selected.");
                while (rs.next()) {
                    accountSuper.put(rs.getInt(1), Utils.maskNull(rs.getBigDecimal(2)));
                }
                ps.close();

                /* Обновление баланса идет по всем затронутым контрактам */

                Set<Integer> fullSuperSet = new HashSet<Integer>(contractForSetBalance);
                // Adds supers reached only through their subs, so such supers are recomputed even
                // when none of their own accounts changed.
                fullSuperSet.addAll(accountSuper.keySet());

                if (logger != null) logger.info("Setting balance for super.. ");
                // Third query: the contracts with scid -1 among these ids, each with its own
                // rounded sum for the month; the matching sub total is added below.
                query = new StringBuilder("SELECT contract.id, "
                        + "SUM(ROUND(account.summa,2))"
                        + " FROM contract_account AS account"
                        + " RIGHT JOIN contract ON (account.cid=contract.id"
                        + " AND account.yy=? AND account.mm=?)"
                        + " WHERE contract.scid=-1"
                        + " AND contract.id IN (" + Utils.listToString(fullSuperSet) + ")"
                        + " GROUP BY contract.id "
                ).toString();

                ps = con.prepareStatement(query);
                ps.setInt(1, yy); ps.setInt(2, mm);

                rs = ps.executeQuery();
                if (logger != null) logger.info("Selected.");
                cnt = 0;
                while (rs.next()) {
                    int cid = rs.getInt(1);
                    BigDecimal sum = Utils.maskNull(rs.getBigDecimal(2));
                    // remove takes each super's sub total at most once.
                    BigDecimal subSum = accountSuper.remove(cid);
                    if (subSum!=null) sum = sum.add(subSum);
                    // Supers are written with carry-forward enabled.
                    setBalanceFromAccount(cid, month, true, sum);
                    if (logger != null && logger.isDebugEnabled()) {
                        cnt++;
                        if (cnt % 1000 == 0) logger.debug(cnt);
                    }
                }
                ps.close();

                // The returned set holds the contracts collected from deleted rows, the listed
                // cids and the cost entries, but not supers found only through accountSuper.
                return contractForSetBalance;
            }
            return contractForSetBalance;
            } finally {
                // Under JDBC, closing an already closed statement has no effect, so this matters
                // only when an exception left a statement open.
                if (ps != null) ps.close();
            }
        }
    }

    /**
     * Writes a precomputed summa3 for one contract and month, inserting the row when it is
     * missing. When transitBalance is true, a new row is seeded from the previous closing and
     * every later existing month is re-carried; when it is false, nothing beyond summa3 changes.
     * SQL errors are thrown to setAccount.
     */
    private void setBalanceFromAccount(int cid, Calendar time,
            boolean transitBalance, BigDecimal summa)
            throws SQLException
    {
        String query = null;

        query = "UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?";
        PreparedStatement psUpdateBalance  = con.prepareStatement(query);
        psUpdateBalance.setBigDecimal(1, summa);
        psUpdateBalance.setInt(2, time.get(Calendar.YEAR));
        psUpdateBalance.setInt(3, time.get(Calendar.MONTH) + 1);
        psUpdateBalance.setInt(4, cid);

        // Если обновлений не прошло, то необходимо добавить строку с информацией о балансе
        if (psUpdateBalance.executeUpdate() == 0)
        {
            query = "INSERT INTO contract_balance (yy, mm, cid, summa3) VALUES ( ?, ?, ?, ?)";
            PreparedStatement psInsertBalance = con.prepareStatement(query);
            psInsertBalance.setInt(1, time.get(Calendar.YEAR));
            psInsertBalance.setInt(2, time.get(Calendar.MONTH) + 1);
            psInsertBalance.setInt(3, cid);
            psInsertBalance.setBigDecimal(4, summa);
            psInsertBalance.executeUpdate();

            // The clone keeps time on the original month for transitBalanceToLastExist below.
            Calendar lastMonth = (Calendar) time.clone();
            lastMonth.add(Calendar.MONTH, -1);
            if (transitBalance) {
                transitBalance(cid, lastMonth);
            }
            psInsertBalance.close();
        }
        psUpdateBalance.close();

        if (transitBalance) {
            transitBalanceToLastExist(cid, time);
        }
    }

    /**
     * возвращает последний месяц, для которого есть запись баланса
     * @param contract
     */
    public Date getLastBalanceMonth(Contract contract) {
        // Returns midnight on the first day of the latest month, or null when no balance row
        // exists or the query fails.
        Date result = null;
        int cid = contract.getID();
        // Dependent subs report their super's latest month, the same row that getBalance reads for
        // them.
        if (contract.isDependSub()) cid = contract.getSuperId();

        try {
            String query = "SELECT yy, mm FROM contract_balance WHERE cid=? ORDER BY yy DESC, mm DESC LIMIT 1";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new GregorianCalendar(rs.getInt(1), rs.getInt(2) - 1, 1).getTime();                
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * Определяет списанную сумму
     * @param contract Контракт
     * @param month Месяц списания
     * @param sids Список id служб через запятую
     */
    public BigDecimal getAccountSumma(Contract contract, Calendar month, String sids) throws Exception {
        // Dependent subs are included only when isSuper() holds and their list is not blank.
        // Exceptions, including NumberFormatException from idList, reach the caller.
        BigDecimal result = BigDecimal.ZERO;
        int yy = month.get(Calendar.YEAR);
        int mm = month.get(Calendar.MONTH) + 1;
        String cids = String.valueOf(contract.getID());
        if (contract.isSuper() && Utils.notBlankString(contract.getDependSubList())) {
            cids += "," + contract.getDependSubList();
        }
        
        String query = new StringBuilder("SELECT  SUM(ROUND(summa,2)) FROM contract_account WHERE yy=? AND mm=? AND sid IN (").
                append(idList(sids)).append(") AND cid IN (").append(cids).append(")").toString();
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, yy);
        ps.setInt(2, mm);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            result = Utils.maskNull(rs.getBigDecimal(1));
        }
        ps.close();
                
        return result;        
    }

    /**
     * Normalises a comma-separated id list: items are trimmed, blank items are dropped, and each
     * remaining item is parsed as an int, so the result contains only integer text. Example: " 3,
     * ,007 " becomes "3,7". A null argument returns null, and a non-numeric item throws
     * NumberFormatException.
     */
    private static String idList(String ids) {
        if (ids == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (String id : ids.split(",")) {
            String value = id.trim();
            if (value.length() == 0) continue;
            if (result.length() > 0) result.append(',');
            result.append(Integer.parseInt(value));
        }
        return result.toString();
    }
}
