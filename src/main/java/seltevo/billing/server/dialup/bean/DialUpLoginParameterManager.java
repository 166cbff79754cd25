/*
 * Keeps per-login parameters for one module. The parameter definitions come from numbered module
 * setup keys, the stored values sit in the table login_parameter_<mid>, and each change can be
 * logged in login_parameter_log_<mid>. getLoginParameter joins the definitions with the stored
 * values, and saveLoginParameter inserts or updates one value and returns whether it wrote
 * anything. The two getLogForLogins overloads read one parameter's log for a set of logins, into
 * DOM elements or into string rows. All methods share the connection given to the constructor, and
 * none of them commits or closes it.
 */
package seltevo.billing.server.dialup.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.server.util.ModuleSetup;

public class DialUpLoginParameterManager
{
    private Connection con;

    /**
     * Module id used as a table name suffix: mid 3 selects login_parameter_3 and
     * login_parameter_log_3.
     */
    private int mid;

    private ModuleSetup moduleSetup;

    public DialUpLoginParameterManager(Connection con, int mid, ModuleSetup moduleSetup)
    {
        this.con = con;
        this.mid = mid;
        this.moduleSetup = moduleSetup;
    }

    /**
     * Reads definitions 1, 2, 3 and so on, stopping at the first index that lacks a name, title or
     * default, so a gap ends the scan: if index 3 has no title, index 4 is never read. The map
     * keeps the setup order, and stored rows replace the defaults.
     */
    public Map<String, DialUpLoginParameter> getLoginParameter(int lid) throws SQLException
    {
        Map<String, DialUpLoginParameter> parameters = new LinkedHashMap<String, DialUpLoginParameter>();
        boolean stop = false;
        int i = 1;
        while (!stop)
        {
            String name = moduleSetup.get("login.parameter." + i + ".name", null);
            String title = moduleSetup.get("login.parameter." + i + ".title", null);
            String defaultValue = moduleSetup.get("login.parameter." + i + ".default", null);
            // A missing type falls back to 1, and a missing listValue falls back to an empty
            // string.
            int type = moduleSetup.getInt("login.parameter." + i + ".type", 1);
            DialUpLoginParameter parameter = new DialUpLoginParameter();
            if (name == null || title == null || defaultValue == null)
            {
                stop = true;
            }
            else
            {
                String listValue = moduleSetup.get("login.parameter." + i + ".listValue", "");
                parameter.setType(type);
                parameter.setName(name);
                parameter.setTitle(title);
                parameter.setValue(defaultValue);
                parameter.setListValue(listValue);
                // If two indexes share a name, the later definition replaces the earlier one but
                // keeps the earlier one's place in the order.
                parameters.put(parameter.getName(), parameter);
                i++;
            }

        }
        String query = "SELECT * FROM login_parameter_" + mid + " WHERE lid=? order by name";
        PreparedStatement ps = con.prepareStatement(query);
        try
        {
        ps.setInt(1, lid);
        ResultSet rs = ps.executeQuery();

        while (rs.next())
        {
            String name = rs.getString("name");
            String value = rs.getString("value");
            // Stored rows whose name has no definition are dropped, so parameters removed from the
            // setup no longer show up.
            if (parameters.containsKey(name))
            {
                parameters.get(name).setValue(value);
            }
        }
        rs.close();
        }
        finally
        {
            ps.close();
        }
        return parameters;
    }

    /**
     * Returns false and writes nothing when a row for this login and name already holds an equal
     * value. Otherwise it updates the existing row or inserts a new one and returns true.
     */
    public boolean saveLoginParameter(int lid, String name, String value) throws SQLException
    {
        String query = "SELECT value FROM login_parameter_" + mid + " WHERE lid=? and name=?";
        PreparedStatement ps = con.prepareStatement(query);
        try
        {
        int index = 1;
        ps.setInt(index++, lid);
        ps.setString(index++, name);
        ResultSet rs = ps.executeQuery();

        if (rs.next())
        {
            String oldValue = rs.getString("value");
            if (oldValue.equals(value))
            {
                // Closing here as well as in the finally block is harmless, since JDBC makes
                // closing an already closed statement a no-op.
                ps.close();
                return false;
            }
            else
            {
                query = "UPDATE login_parameter_" + mid + " SET value=? WHERE lid=? and name=?";
                // The select statement is closed before ps is reassigned, because the finally
                // block only closes the statement ps refers to last.
                ps.close();
                ps = con.prepareStatement(query);
                index = 1;
                ps.setString(index++, value);
                ps.setInt(index++, lid);
                ps.setString(index++, name);

                ps.executeUpdate();
                ps.close();
            }
        }
        else
        {
            // Uses the INSERT ... SET form rather than a column list with VALUES.
            query = "INSERT INTO login_parameter_" + mid + " SET value=?,lid =?,name=?";
            ps.close();
            ps = con.prepareStatement(query);
            index = 1;
            ps.setString(index++, value);
            ps.setInt(index++, lid);
            ps.setString(index++, name);
            ps.executeUpdate();
            ps.close();
        }
        }
        finally
        {
            ps.close();
        }

        return true;
    }

    public void writeLog(int lid, String name, String value, int userId) throws SQLException
    {
        // Writes one history row stamped with the current time; userId goes into the user column.
        String query = "INSERT INTO login_parameter_log_" + mid + " SET lid=?,name=?,value=?,user=?,dt=?";
        PreparedStatement ps = con.prepareStatement(query);
        try
        {

        int index = 1;
        ps.setInt(index++, lid);
        ps.setString(index++, name);
        ps.setString(index++, value);
        ps.setInt(index++, userId);
        ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(new Date(System.currentTimeMillis())));
        ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Each child of logins must be an Element with a numeric id attribute and a title attribute.
     * The ids are built into an IN list, so ids 5 and 9 give "( 5, 9)". Matching log rows are
     * appended to logs as item elements, newest first and then by lid. Every user id found in the
     * log must be in userMap, because getName is called on the result of the lookup.
     */
    public void getLogForLogins(Element logs, Element logins, String name, Map<Integer, User> userMap) throws SQLException
    {

        NodeList loginList = logins.getChildNodes();
        // With no logins the IN list would be empty, so the method returns before building a
        // query.
        if (loginList.getLength() == 0)
            return;

        Document doc = logs.getOwnerDocument();
        Map<Integer, String> loginMap = new HashMap<Integer, String>();
        StringBuilder loginQuery = new StringBuilder("( ");
        for (int i = 0; i < loginList.getLength(); i++)
        {
            Element login = (Element) loginList.item(i);
            // Parsing each id as an int keeps the concatenated IN list to digits, commas and
            // spaces.
            int id = Integer.parseInt(login.getAttribute("id"));
            String title = login.getAttribute("title");
            loginMap.put(id, title);
            loginQuery.append(id);
            if (i != loginList.getLength() - 1)
                loginQuery.append(", ");
        }
        loginQuery.append(")");

        String query = "SELECT * FROM login_parameter_log_" + mid + " WHERE " + "name=? AND " + "lid IN " + loginQuery.toString() + " ORDER BY dt DESC,lid";
        PreparedStatement ps = con.prepareStatement(query);
        try
        {
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            Element item = doc.createElement("item");
            logs.appendChild(item);
            int lid = rs.getInt("lid");
            item.setAttribute("lid", String.valueOf(lid));
            item.setAttribute("login", loginMap.get(lid));
            item.setAttribute("user", userMap.get(rs.getInt("user")).getName());
            item.setAttribute("date", TimeUtils.formatFullDate(rs.getTimestamp("dt")));
            item.setAttribute("value", rs.getString("value"));
        }
        rs.close();
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Does the same as the DOM overload, but each loginList entry is {id, title} and each result
     * is a row of {lid, login title, user name, formatted date, value}.
     */
    public void getLogForLogins(Map<String, Object> dataMap, List<String[]> loginList, String name, Map<Integer, User> userMap) throws SQLException
    {
        List<String[]> logList = new ArrayList<String[]>();
        // The list is put into dataMap before the empty check, so the caller gets an empty logList
        // even when no logins are given.
        dataMap.put("logList", logList);
        if (loginList.isEmpty())
            return;

        Map<Integer, String> loginMap = new HashMap<Integer, String>();
        StringBuilder loginQuery = new StringBuilder("( ");

        int i = 0;
        for (String[] loginData : loginList)
        {
            int id = Integer.parseInt(loginData[0]);
            String title = loginData[1];
            loginMap.put(id, title);
            loginQuery.append(id);
            if (i != loginList.size() - 1)
                loginQuery.append(", ");
            i++;
        }
        loginQuery.append(")");

        String query = "SELECT * FROM login_parameter_log_" + mid + " WHERE " + "name=? AND " + "lid IN " + loginQuery.toString() + " ORDER BY dt DESC,lid";
        PreparedStatement ps = con.prepareStatement(query);
        try
        {
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            String[] row = new String[5];
            int lid = rs.getInt("lid");
            row[0] = String.valueOf(lid);
            row[1] = loginMap.get(lid);
            row[2] = userMap.get(rs.getInt("user")).getName();
            row[3] = TimeUtils.formatFullDate(rs.getTimestamp("dt"));
            row[4] = rs.getString("value");
            logList.add(row);
        }
        rs.close();
        }
        finally
        {
            ps.close();
        }
    }
}
