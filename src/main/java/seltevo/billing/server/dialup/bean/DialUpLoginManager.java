/*
 * Manages dial-up logins and their related data for one module (number mid) through JDBC on the
 * connection held by LoginManager. findLogin, addLogin, updateLogin and getLoginFromResultSet read
 * and write login rows; getLoginFromResultSet turns each row into a DialUpLogin. Other methods
 * store limits, RADIUS attribute sets, realm options and alias checks. The move and wrap overrides
 * reassign per-month session, detail and accounting rows when a login moves to another contract or
 * is merged into another login; recalcAfterMove then rebuilds the affected contracts' monthly
 * accounts and balances.
 */
package seltevo.billing.server.dialup.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.MaxTrafficCalculator;
import seltevo.billing.server.Server;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.dialup.MaxRecalculator;
import seltevo.billing.server.dialup.bean.busevent.DialUpLoginIpChangedEvent;
import seltevo.billing.server.task.bean.RunTaskDataManager;
import seltevo.billing.server.util.MonthForRecalc;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * con, mid and tableName used below are inherited from LoginManager; most table names here get mid
 * appended, so every statement targets this module's own tables.
 */
public class DialUpLoginManager extends LoginManager {
    public DialUpLoginManager(Connection con, int mid) {
        super(con, mid);
    }

    // поиск логина по его логину и времени
    public DialUpLogin findLogin(String userName, Date date) {
        DialUpLogin login = null;
        if (Utils.isBlankString(userName))
            return login;
        PreparedStatement ps = null;
        try {
            // A name that parses as an integer is looked up as a login number; any other name is
            // treated as an alias.
            int login_num = Utils.parseInt(userName, Integer.MIN_VALUE);
            if (login_num != Integer.MIN_VALUE) {
                // A login is valid on the date when date1 is null or not after it, and date2 is
                // null or not before it; only the first matching row is used.
                String query = new StringBuilder("SELECT * FROM ")
                                            .append(tableName)
                                            .append(" WHERE ")
                                            .append("( isNull(date1) OR date1<=? ) ")
                                            .append("AND ")
                                            .append("( isNull(date2) OR date2>=? ) ")
                                            .append("AND ")
                                            .append("login=?")
                                            .toString();
                ps = con.prepareStatement(query);
                // Placeholder 3 is set per branch, while placeholders 1 and 2, the two date
                // bounds, have the same position in both queries and are set once after the
                // branch.
                ps.setInt(3, login_num);
            } else {
                // Aliases live in user_alias_<mid> and point to a login through login_id; the date
                // bounds sit in the join condition, so only aliases of logins valid on the date
                // can match.
                String query = new StringBuilder("SELECT login.* FROM ")
                                                .append("user_alias_").append(mid).append(" AS alias ")
                                                .append("INNER JOIN ")
                                                .append(tableName).append(" AS login ")
                                                .append("ON alias.login_id=login.id ")
                                                .append("AND ")
                                                .append("( isNull(login.date1) OR login.date1<=? ) ")
                                                .append("AND ")
                                                .append("( isNull(login.date2) OR login.date2>=? ) ")
                                                .append("WHERE alias.login_alias=? ")
                                                .append("AND ")
                                                .append("LENGTH(alias.login_alias)=LENGTH(?)")
                                                .toString();
                ps = con.prepareStatement(query);
                ps.setString(3, userName);
                ps.setString(4, userName);
            }
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
            ps.setDate(1, sqlDate);
            ps.setDate(2, sqlDate);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                login = getLoginFromResultSet(rs);
        } catch (Exception ex) {
            // Errors are only printed here, so callers cannot tell a failed query from a missing
            // login.
            ex.printStackTrace();
        } finally {
            ServerUtils.closeQuietly(ps);
        }
        return login;
    }

    @Override
    public DialUpLogin addLogin(Login login, ModuleSetup moduleSetup) {
        // Returns the newly stored login read back by its generated id, or null if any step
        // throws.
        DialUpLogin result = null;
        try {
            String query = null;
            PreparedStatement ps = null;
            // Logins below this bound form the numbered range the new login is placed in; 10000 is
            // used when the module setup does not set it.
            int top_nocard_login = moduleSetup.getInt("top.nocard.login", 10000);
            // The new login number is computed inside the INSERT: the largest number below the
            // bound plus one, or 0 when none exist. For example, with logins 5, 12 and 15000 and
            // the bound 10000, MAX is 12 and the new login gets 13.
            query = new StringBuilder("INSERT INTO ")
                                    .append(tableName)
                                    .append(" ( cid, login, date1, date2, status, comment, object_id, session, pswd )")
                                    .append(" SELECT ?, ")
                                    .append("IF(MAX(login) IS NULL, 0, MAX(login) + 1), ")
                                    .append("?, ?, ?, ?, ?, ?, ?")
                                    .append(" FROM ")
                                    .append(tableName)
                                    .append(" WHERE login<").append(top_nocard_login)
                                    .toString();
            ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, login.getCid());
            ps.setDate(2, TimeUtils.convertDateToSqlDate(login.getDate1()));
            ps.setDate(3, TimeUtils.convertDateToSqlDate(login.getDate2()));
            // The status column stores 0 for an active login (getStatus true) and 1 otherwise, the
            // inverse of the read in getLoginFromResultSet.
            ps.setInt(4, login.getStatus() ? 0 : 1);
            ps.setString(5, login.getComment());
            ps.setInt(6, login.getObjectId());
            ps.setInt(7, login.getMaxSession());
            ps.setString(8, login.getPswd());
            try {
                ps.executeUpdate();
                // Reads the row back so the caller gets the login number the database chose, not
                // the one in the passed object.
                result = (DialUpLogin) getLoginByID(ServerUtils.lastInsertId(ps));
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void updateLogin(Login login) {
        try {
            String query = null;
            PreparedStatement ps = null;
            query = new StringBuilder("UPDATE user_login_").append(mid)
                                    .append(" SET date1=?, ")
                                    .append("date2=?, status=?, session=?, comment=?, object_id=? ")
                                    .append("WHERE id=?")
                                    .toString();
            ps = con.prepareStatement(query);
            ps.setDate(1, TimeUtils.convertDateToSqlDate(login.getDate1()));
            ps.setDate(2, TimeUtils.convertDateToSqlDate(login.getDate2()));
            ps.setInt(3, login.getStatus() ? 0 : 1);
            ps.setInt(4, login.getMaxSession());
            ps.setString(5, login.getComment());
            ps.setInt(6, login.getObjectId());
            ps.setInt(7, login.getId());
            try {
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected DialUpLogin getLoginFromResultSet(ResultSet rs) throws SQLException {
        DialUpLogin login = new DialUpLogin();
        login.setId(rs.getInt("id"));
        login.setCid(rs.getInt("cid"));
        login.setLogin(rs.getInt("login"));
        login.setPswd(rs.getString("pswd"));
        // Status 0 means active, matching how addLogin and updateLogin write it.
        login.setStatus(rs.getInt("status")==0);
        login.setMaxSession(rs.getInt("session"));
        login.setRpMode(rs.getInt("rp_mode"));
        login.setRealmGroup(rs.getString("realm_group"));
        login.setDate1(rs.getDate("date1"));
        login.setDate2(rs.getDate("date2"));
        login.setComment(rs.getString("comment"));
        login.setObjectId(rs.getInt("object_id"));
        return login;
    }

    /**
     * Both statements are cached per manager and reused across calls; each is prepared again only
     * when it is null or was made on a different connection than the current con.
     */
    private PreparedStatement updateLimitServicePS = null;
    private PreparedStatement insertUserConditionPS = null;
    /**
     * Inserts one limit row for login lid, then one condition row per entry of conditions, all
     * tied to the limit's generated id. An empty conditions list leaves the limit without
     * conditions.
     */
    public void updateLimitService(int lid, String sids, int type, String param1, String param2,
        Calendar date1, Calendar date2, String comment, int num,
        List<int []> conditions) throws SQLException {
        if (updateLimitServicePS == null || updateLimitServicePS.getConnection() != con) {
            String query = new StringBuilder("INSERT INTO user_login_limit_").append(mid)
                                    .append(" ( lid, sid, type_con, param1, param2, date1, date2, comment, num ) ")
                                    .append("VALUES ( ?, ?,  ?, ?, ?, ?, ?, ?, ? )")
                                    .toString();
            updateLimitServicePS = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
        }
        updateLimitServicePS.setInt(1, lid);
        updateLimitServicePS.setString(2, sids);
        updateLimitServicePS.setInt(3, type);
        updateLimitServicePS.setString(4, param1);
        updateLimitServicePS.setString(5, param2);
        updateLimitServicePS.setDate(6, TimeUtils.convertCalendarToSqlDate(date1));
        updateLimitServicePS.setDate(7, TimeUtils.convertCalendarToSqlDate(date2));
        // A null comment is stored as an empty string; other comments are trimmed.
        updateLimitServicePS.setString(8, (comment == null) ? "" : comment.trim());
        updateLimitServicePS.setInt(9, num);
        updateLimitServicePS.executeUpdate();
        // The generated id of the limit row just inserted links each condition row to it.
        int llid = ServerUtils.lastInsertId(updateLimitServicePS);
        if (insertUserConditionPS == null || insertUserConditionPS.getConnection() != con) {
            String query = new StringBuilder("INSERT INTO user_login_condition_").append(mid)
                                    .append(" VALUES ( ?, ?, ?, ?, ? )")
                                    .toString();
            insertUserConditionPS = con.prepareStatement(query);
        }
        // Parameter 1 stays the same for every condition row, so it is set once before the loop.
        insertUserConditionPS.setInt(1, llid);
        for (int[] conds : conditions)
        {
            // Each condition must hold exactly four ints, which fill the remaining four columns in
            // table order, since the INSERT names no columns.
            assert conds.length == 4;
            insertUserConditionPS.setInt(2, conds[0]);
            insertUserConditionPS.setInt(3, conds[1]);
            insertUserConditionPS.setInt(4, conds[2]);
            insertUserConditionPS.setInt(5, conds[3]);
            insertUserConditionPS.executeUpdate();
        }
    }

    /**
     * Replaces the attribute sets of login lid: all old rows are deleted first, then each pair is
     * inserted. An empty list leaves the login with none.
     */
    public void updateAttributeSet(int lid, List<String[]> sets) throws SQLException
    {
        PreparedStatement ps = con.prepareStatement(new StringBuilder("DELETE FROM radius_pair_set_")
                                                        .append(mid)
                                                        .append(" WHERE id=?")
                                                        .toString());
        try {
            ps.setInt(1, lid);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        ps = con.prepareStatement(new StringBuilder("INSERT INTO radius_pair_set_")
                                        .append(mid)
                                        .append(" (id, set_id, realm) VALUES (?, ?, ?)")
                                        .toString());
        try {
            ps.setInt(1, lid);
            assert sets != null;
            for (String[] set : sets) {
                assert set.length == 2;
                // Each pair is {set id as text, realm}; the set id is parsed to an int before it
                // is stored.
                ps.setInt(2, Utils.parseInt(set[0]));
                ps.setString(3, set[1]);
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Обновление опции релма для радиуса
     */
    public final void updateRealmOptions(int lid, int rpMode, String realmGroup) throws SQLException
    {
        String query = new StringBuilder("UPDATE user_login_")
                .append(mid).append(" SET rp_mode=?, realm_group=? WHERE id=?").toString();
        PreparedStatement ps = con.prepareStatement(query);
        try {
            ps.setInt(1, rpMode);
            ps.setString(2, realmGroup);
            ps.setInt(3, lid);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Получение атрибутов с учетом realm для логина
     */
    public Set<Integer> loadAttrSet(int loginId, String realm){
        Set<Integer> result = new HashSet<Integer>();
        try {
            PreparedStatement ps = con.prepareStatement(new StringBuilder("SELECT set_id FROM radius_pair_set_")
                    .append(mid).append(" WHERE id=? AND realm=?").toString());
            try {
            ps.setInt(1, loginId);
            ps.setString(2, realm);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
            } finally {
                ps.close();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected void moveLoginData(Login login, int cidFrom, int cidTo) throws SQLException
    {
        // Visits every month from the login's start date to its end date and, in each month,
        // points the detail and accounting rows of the login's sessions at contract cidTo.
        int lid = login.getId();
        Calendar date1 = TimeUtils.convertDateToCalendar(login.getDate1());
        Calendar date2 = TimeUtils.convertDateToCalendar(login.getDate2());
        String query = null;
        PreparedStatement psSelectSessions = null;
        PreparedStatement psUpdateSessionDetail = null;
        PreparedStatement psUpdateSessionAccount = null;
        ResultSet rs = null;
        // The clone keeps date1 unchanged while dateMonth advances one month per pass; the loop
        // runs while monthsDelta from dateMonth to date2 is not negative. date2 is used as given
        // here, whereas wrapLoginData replaces a null end with the current time.
        Calendar dateMonth = (Calendar) date1.clone();
        while (TimeUtils.monthsDelta(dateMonth, date2) >= 0) {
            String sessionDetailTable = ServerUtils.getModuleMonthTableName("session_detail", dateMonth.getTime(), mid);
            String sessionAccountTable = ServerUtils.getModuleMonthTableName("session_account", dateMonth.getTime(), mid);
            String sessionTable = ServerUtils.getModuleMonthTableName("log_session", dateMonth.getTime(), mid);
            // Months without all three monthly tables are skipped, so a gap in the table set does
            // not stop the loop.
            if (ServerUtils.tableExists(con, sessionDetailTable)
                    && ServerUtils.tableExists(con, sessionAccountTable)
                    && ServerUtils.tableExists(con, sessionTable)) {
                // Session ids are joined into a comma list for an IN clause; they come from
                // getInt, so the list holds only digits and commas, e.g. sessions 7 and 9 give
                // "7,9".
                StringBuilder sessionIdList = new StringBuilder(1000);
                // запоминаем ID сессий, принадлежащих переносимому логину в этом месяце
                query = new StringBuilder("SELECT id FROM ")
                                            .append(sessionTable).append(" ")
                                            .append("WHERE lid=?")
                                            .toString();
                // Every session of the login in that month is taken; log_session itself keeps its
                // login reference and is not updated here.
                psSelectSessions = con.prepareStatement(query);
                psSelectSessions.setInt(1, lid);
                rs = psSelectSessions.executeQuery();
                while (rs.next()) {
                    if (sessionIdList.length() > 0)
                        sessionIdList.append(",");
                    sessionIdList.append(rs.getInt(1));
                }
                psSelectSessions.close();
                // With no sessions the list stays empty, and the UPDATEs are skipped rather than
                // run with an empty IN clause.
                if (sessionIdList.length() > 0) {
                    // обновляем детализацию и аккаунтинг, относящиеся к найденным сессиям
                    query = new StringBuilder("UPDATE ")
                                            .append(sessionDetailTable).append(" ")
                                            .append("SET cid=? ")
                                            .append("WHERE session_id IN ( ").append(sessionIdList.toString()).append(" )")
                                            .toString();
                    psUpdateSessionDetail = con.prepareStatement(query);
                    psUpdateSessionDetail.setInt(1, cidTo);
                    psUpdateSessionDetail.executeUpdate();
                    psUpdateSessionDetail.close();
                    query = new StringBuilder("UPDATE ")
                                            .append(sessionAccountTable).append(" ")
                                            .append("SET cid=? ")
                                            .append("WHERE session_id IN ( ").append(sessionIdList.toString()).append(" )")
                                            .toString();
                    psUpdateSessionAccount = con.prepareStatement(query);
                    psUpdateSessionAccount.setInt(1, cidTo);
                    psUpdateSessionAccount.executeUpdate();
                    psUpdateSessionAccount.close();
                }
            }
            dateMonth.add(Calendar.MONTH, 1);
        }
    }

    @Override
    protected void wrapLoginData(Login loginFrom, Login loginTo) throws SQLException
    {
        // Moves the sessions of loginFrom that started on or after loginTo's start date over to
        // loginTo, month by month, and queues a traffic maximum recalculation for both contracts
        // in each month.
        Calendar date1 = TimeUtils.convertDateToCalendar(loginTo.getDate1());
        Calendar date2 = TimeUtils.convertDateToCalendar(loginTo.getDate2());
        // A login with no end date is treated as open until now, so the loop stops at the current
        // month.
        if (date2 == null)
            date2 = new GregorianCalendar();
        String query = null;
        PreparedStatement psSelectSessions = null;
        PreparedStatement psUpdateSessionDetail = null;
        PreparedStatement psUpdateSessionAccount = null;
        PreparedStatement psUpdateLogSession = null;
        ResultSet rs = null;
        Calendar dateMonth = (Calendar) date1.clone();
        while (TimeUtils.monthsDelta(dateMonth, date2) >= 0) {
            String sessionDetailTable = ServerUtils.getModuleMonthTableName("session_detail", dateMonth.getTime(), mid);
            String sessionAccountTable = ServerUtils.getModuleMonthTableName("session_account", dateMonth.getTime(), mid);
            String sessionTable = ServerUtils.getModuleMonthTableName("log_session", dateMonth.getTime(), mid);
            if (ServerUtils.tableExists(con, sessionDetailTable)
                    && ServerUtils.tableExists(con, sessionAccountTable)
                    && ServerUtils.tableExists(con, sessionTable)) {
                StringBuilder sessionIdList = new StringBuilder(1000);
                // запоминаем ID сессий, принадлежащих сращиваемому логину в этом месяце
                query = new StringBuilder("SELECT id FROM ")
                                            .append(sessionTable).append(" ")
                                            .append("WHERE lid=? ")
                                            .append("AND session_start>=?")
                                            .toString();
                psSelectSessions = con.prepareStatement(query);
                psSelectSessions.setInt(1, loginFrom.getId());
                psSelectSessions.setDate(2, TimeUtils.convertCalendarToSqlDate(date1));
                rs = psSelectSessions.executeQuery();
                while (rs.next()) {
                    if (sessionIdList.length() > 0)
                        sessionIdList.append(",");
                    sessionIdList.append(rs.getInt(1));
                }
                psSelectSessions.close();
                if (sessionIdList.length() > 0) {
                    // переносим найденные сессии в log_session другому логину
                    query = new StringBuilder("UPDATE ")
                                            .append(sessionTable).append(" ")
                                            .append("SET lid=? ")
                                            .append("WHERE id IN ( ").append(sessionIdList.toString()).append(" )")
                                            .toString();
                    psUpdateLogSession = con.prepareStatement(query);
                    psUpdateLogSession.setInt(1, loginTo.getId());
                    psUpdateLogSession.executeUpdate();
                    psUpdateLogSession.close();
                    query = new StringBuilder("UPDATE ")
                                            .append(sessionDetailTable).append(" ")
                                            .append("SET cid=? ")
                                            .append("WHERE session_id IN ( ").append(sessionIdList.toString()).append(" )")
                                            .toString();
                    psUpdateSessionDetail = con.prepareStatement(query);
                    psUpdateSessionDetail.setInt(1, loginTo.getCid());
                    psUpdateSessionDetail.executeUpdate();
                    psUpdateSessionDetail.close();
                    query = new StringBuilder("UPDATE ")
                                            .append(sessionAccountTable).append(" ")
                                            .append("SET cid=? ")
                                            .append("WHERE session_id IN ( ").append(sessionIdList.toString()).append(" )")
                                            .toString();
                    psUpdateSessionAccount = con.prepareStatement(query);
                    psUpdateSessionAccount.setInt(1, loginTo.getCid());
                    psUpdateSessionAccount.executeUpdate();
                    psUpdateSessionAccount.close();
                }
            }
            // The recalculation task is queued for every month in the range, including months
            // whose tables are missing or held no moved sessions, and names both contracts as a
            // comma list.
            new RunTaskDataManager(con).addTask(new MaxRecalculator(mid, dateMonth, "", loginFrom.getCid() + "," + loginTo.getCid()));
            dateMonth.add(Calendar.MONTH, 1);
        }
    }

    @Override
    public boolean hasActiveSessions(int loginId) {
        boolean result = false;
        try {
            String tableName = ServerUtils.getModuleMonthTableName("log_session", new Date(), mid);
            if (ServerUtils.tableExists(con, tableName)) {
                String query = new StringBuilder("SELECT id FROM ")
                                                        .append(tableName)
                                                        .append(" WHERE lid=? ")
                                                        .append("AND status=0 ")
                                                        .append("LIMIT 1")
                                                        .toString();
                PreparedStatement ps = con.prepareStatement(query);
                try {
                    ps.setInt(1, loginId);
                    ResultSet rs = ps.executeQuery();
                    result = rs.next();
                } finally {
                    ps.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void recalcAfterMove(MonthForRecalc months, int cidFrom, int cidTo) throws SQLException {

        // Holds the module's services without a traffic maximum as text that is inserted directly
        // into the IN clause; it must be a valid comma-separated id list.
        String sids = MaxTrafficCalculator.getModuleServicesWithoutMaxTraf(con, mid, Server.getSetupData().getModuleSetup(mid));

        String query = new StringBuilder("DELETE FROM contract_account")
                            .append(" WHERE cid IN (").append(cidFrom).append(", ").append(cidTo).append(") ")
                            .append("AND yy=? AND mm=? ")
                            .append("AND sid IN ( ")
                            .append(sids)
                            .append(")")
                            .toString();
        PreparedStatement psDeleteAccount = con.prepareStatement(query);
        RunTaskDataManager runTaskDataManager = new RunTaskDataManager(con);
        DialUpSessionUtils dsu = new DialUpSessionUtils(con, mid);
        BalanceUtils bu = new BalanceUtils(con);
        for (Calendar month : months.getMonths()) {
            // A traffic maximum recalculation task is queued per month for both contracts, while
            // the plain accounts are rebuilt right away below.
            runTaskDataManager.addTask(new MaxRecalculator(mid, month, null, "" + cidFrom + "," + cidTo));
            psDeleteAccount.setInt(1, month.get(Calendar.YEAR));
            // Calendar months start at 0, so March (2) is stored as mm=3.
            psDeleteAccount.setInt(2, month.get(Calendar.MONTH) + 1);
            // Old rows go first so that the rebuild below does not add to stale totals.
            psDeleteAccount.executeUpdate();
            // The contract account is rebuilt before the balance because setBalanceFromAccount
            // works from that account; the same two steps then run for cidTo.
            dsu.setContractAccountFromSessionAccount(month, cidFrom);
            bu.setBalanceFromAccount(cidFrom, month);
            dsu.setContractAccountFromSessionAccount(month, cidTo);
            bu.setBalanceFromAccount(cidTo, month);
        }
        psDeleteAccount.close();
    }

    @Override
    protected void doSpecificWrapActions(int newLoginId, Date dateOpen, Date dateClose,
                                         Login login, TableCopier tableCopier) throws SQLException
    {
        // переносим IP-адреса (знающие про логин)
        String loginIpTable = new StringBuilder("radius_pair_ip_").append(mid).toString();
        // Only runs when the module has the login IP table; otherwise there are no IP records to
        // carry over.
        if (ServerUtils.tableExists(con, loginIpTable)) {
            HashMap<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();
            valueMap.put("id", new ColumnValue(true, newLoginId));
            // Copied rows take the new login's id and start on dateOpen.
            valueMap.put("date1", new ColumnValue(true, dateOpen));
            // переносим IP, которые актуальны после даты закрытия закрываемого логина
            // но меняем столбец date1, где указываем что они стали актуальны с момента закрытия предыдущего логина
            String date2Filter = new StringBuilder(" (date2 IS NULL OR date2>'")
                                          .append(TimeUtils.formatSQLDate(dateClose))
                                          .append("')")
                                          .toString();
            // A row counts as still in use when date2 is null or after dateClose. For example,
            // with dateClose on the 10th, a row ending on the 20th or with no end is copied, and
            // one ending on the 5th is not.
            tableCopier.copyRecord(loginIpTable, (new StringBuilder(date2Filter))
                                                       .append(" AND id=")
                                                       .append(login.getId())
                                                       .toString(), valueMap);
            // старый логин "обрезаем" чтоб он указывал что эти ip больше не актуальны
            tableCopier.updateColumn(loginIpTable , "date2", TimeUtils.formatSQLDate(dateClose),
                    (new StringBuilder(date2Filter))
                            .append(" AND id=")
                            .append(login.getId())
                            .toString());
            // сообщаем радиусу что у логина сменился набор IP-адресов
            tellRadiusLoginChanged(newLoginId);
        }
    }

    /**
     * Collects every IP address LoginIpManager returns for the login, across all keys of its map,
     * into one list, and publishes it on the billing event bus as a login-IP-changed event for
     * this module.
     */
    public void tellRadiusLoginChanged(int loginId) {
        LoginIpManager manager = new LoginIpManager(con, mid);
        HashMap<String, List<IpAddr>> ips = manager.getLoginIps(loginId, (java.util.Date)null);
        List<IpAddr> addrList = new ArrayList<IpAddr>();
        for (List<IpAddr> list : ips.values()) {
            addrList.addAll(list);
        }
        BillingEventBus.publish(new DialUpLoginIpChangedEvent(mid, loginId, addrList));
    }

    @Override
    public String checkAliases(Login login, Set<String> aliases) {
        // Rejects the first alias made only of digits, since findLogin reads any numeric name as a
        // login number and would never look it up as an alias; the regex also matches an empty
        // alias.
        for (String token : aliases) {
            if (token.matches("[0-9]*")) {
                StringBuilder error = new StringBuilder(200);
                error.append("\"");
                error.append(token);
                error.append("\" - это число, а алиас не может быть числом");
                // The Russian message says the token is a number and an alias cannot be a number.
                return error.toString();
            }
            aliases.add(token);
        }
        // Only runs when no alias is numeric; the conflict check of the whole set is done by
        // checkConflictAliases.
        return checkConflictAliases(login, aliases);
    }
}
