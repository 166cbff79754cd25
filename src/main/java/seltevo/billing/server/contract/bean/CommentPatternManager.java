/*
 * Builds a contract's comment from a text pattern and stores it in contract.comment.
 * updateContractComment finds the contract's title_pattern_id, and transformValueToComment loads
 * that pattern from contract_comment_patterns. getPids then collects the ${param_N} placeholders
 * in it, and getValuesForPids resolves each N for the contract by asking getParamTypeId for the
 * parameter's type and reading the matching per-type table. getCidsByPatternId lists the contracts
 * bound to a pattern so a caller can refresh each one; all queries run on the caller's connection
 * and every statement is closed here.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import ru.seltevo.common.Utils;

public class CommentPatternManager
{
    /**
     * Supplied by the caller and never closed here.
     */
    private Connection con = null;

    public CommentPatternManager(Connection connection)
    {
        con = connection;
    }

    /**
     * Returns the ids of every contract whose title_pattern_id equals patid, in result-set order,
     * or an empty list when none match.
     */
    public List<Integer> getCidsByPatternId(int patid) throws SQLException
    {
        List<Integer> cids = new ArrayList<>();
        String query = "SELECT id FROM contract WHERE title_pattern_id=?";
        PreparedStatement ps = con.prepareStatement(query);
        try
        {
            ps.setInt(1, patid);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                cids.add(new Integer(Utils.parseInt(rs.getString(1))));
            }
        }
        finally
        {
            ps.close();
        }
        return cids;
    }

    /**
     * A pattern id of "0" leaves the current comment as it is. Any other value, read as text, is
     * parsed with Utils.parseInt, and the whole comment is then replaced by the generated text, so
     * edits made to it by hand are lost on each refresh.
     */
    public void updateContractComment(int cid) throws SQLException
    {
        String patid = "";
        String query = "SELECT title_pattern_id FROM contract WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        try
        {
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        if(rs.next())
        {
            patid = rs.getString(1);
        }
        }
        finally
        {
            ps.close();
        }
        if("0".equals(patid))
        {
            return;
        }
        query = "UPDATE contract SET comment=? WHERE id=?";
        ps = con.prepareStatement(query);
        try
        {
        ps.setString(1, transformValueToComment(Utils.parseInt(patid), cid));
        ps.setInt(2, cid);
        ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Returns the pattern text with each ${param_N} replaced by the contract's value for parameter
     * N, or by nothing where the contract has none. Example: the pattern "Room ${param_3}, tariff
     * ${param_7}", with parameter 3 set to "5" and no value for 7, gives "Room 5, tariff ". A
     * patid with no pattern row leaves rawValue empty, so no placeholders are found and the result
     * is empty.
     */
    public String transformValueToComment(int patid, int cid) throws SQLException
    {
        String rawValue = "";
        String query = "SELECT pat FROM contract_comment_patterns WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        try
        {
        ps.setInt(1, patid);
        ResultSet rs = ps.executeQuery();
        if(rs.next())
        {
            rawValue = rs.getString(1);
        }
        rs.close();
        }
        finally
        {
            ps.close();
        }
        List<Integer> pids = getPids(rawValue);
        Hashtable<Integer, String> values = getValuesForPids(pids, cid);
        for(int i = 0; i < pids.size(); ++i)
        {
            int key = pids.get(i).intValue();
            // The regex escapes $, { and } and requires the closing brace, so key 3 replaces
            // "${param_3}" but not "${param_31}". replaceAll handles every occurrence at once, so
            // a repeated placeholder is done on its first pass. Matcher.quoteReplacement keeps a $
            // or \ in a value from being read as a group reference.
            rawValue = rawValue.replaceAll(new StringBuilder("\\$\\{param_").append(key).append("\\}").toString(), Matcher.quoteReplacement(values.get(key)));
        }
        return rawValue;
    }

    /**
     * Lists the number after each "${param_" in order of appearance, taking the text up to the
     * next "}"; repeats stay in the list. Example: "a ${param_12} b ${param_4} ${param_12}" gives
     * [12, 4, 12].
     */
    private List<Integer> getPids(String val)
    {
        List<Integer> result = new ArrayList<>();
        int last = 0;
        while(true)
        {
            int found = val.indexOf("${param_", last);
            if(found == -1)
            {
                break;
            }
            // skip past "${param_"
            last = found + 8;
            // A placeholder with no closing brace makes this -1, and substring then throws
            // StringIndexOutOfBoundsException.
            int found2 = val.indexOf("}", last);
            Integer pid = new Integer(Utils.parseInt(val.substring(last, found2)));
            result.add(pid);
        }
        return result;
    }

    /**
     * Returns the parameter's type code from contract_parameters_pref, or 0 when the parameter is
     * not listed; 0 matches no case in getValuesForPids, so that placeholder becomes empty.
     */
    private int getParamTypeId(int pid) throws SQLException
    {
        int ptid = 0;
        String query = "SELECT pt FROM contract_parameters_pref WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        try
        {
        ps.setInt(1, pid);
        ResultSet rs = ps.executeQuery();
        if(rs.next())
        {
            ptid = rs.getInt(1);
        }
        rs.close();
        }
        finally
        {
            ps.close();
        }
        return ptid;
    }

    /**
     * Maps each pid to its display text for contract cid. Each type's table is read at most once
     * per call, on the first pid of that type, and all of the contract's parameters of that type
     * go into a map that later pids of the same type reuse. getParamTypeId still runs one query
     * for every pid, repeats included.
     */
    private Hashtable<Integer, String> getValuesForPids(List<Integer> pids, int cid) throws SQLException
    {
        Hashtable<Integer, String> type1Values = null;
        Hashtable<Integer, String> type2Values = null;
        Hashtable<Integer, String> type3Values = null;
        Hashtable<Integer, Hashtable<String, Integer>> type4Counts = null;
        Hashtable<String, String> directory = null;
        Hashtable<Integer, String> type5Values = null;
        Hashtable<Integer, Date> type6Dates = null;
        Hashtable<Integer, String> type7Values = null;
        Hashtable<Integer, String> type8Values = null;
        Hashtable<Integer, String> type9Values = null;
        Hashtable<Integer, String> values = new Hashtable<>();
        for(Integer pid : pids){
            // A type code outside 1 to 9 matches no case and leaves this empty string.
            String value = "";
            switch(getParamTypeId(pid.intValue()))
            {
                case 1:
                    if(type1Values == null)
                    {
                        type1Values = new Hashtable<>();
                        String query = "SELECT pid, val FROM contract_parameter_type_1 WHERE cid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        try
                        {
                        ps.setInt(1, cid);
                        ResultSet rs = ps.executeQuery();
                        while(rs.next())
                        {
                            type1Values.put(new Integer(rs.getInt(1)), rs.getString(2));
                        }
                        rs.close();
                        }
                        finally
                        {
                            ps.close();
                        }
                    }
                    // Types 1, 2, 5 and 9 use the stored text as it is; a parameter the contract
                    // lacks gives null here, which is replaced by an empty string after the
                    // switch.
                    value = type1Values.get(pid);
                    break;

                case 2:
                    if(type2Values == null)
                    {
                        type2Values = new Hashtable<>();
                        String query = "SELECT pid, address FROM contract_parameter_type_2 WHERE cid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        try
                        {
                        ps.setInt(1, cid);
                        ResultSet rs = ps.executeQuery();
                        while(rs.next())
                        {
                            type2Values.put(new Integer(rs.getInt(1)), rs.getString(2));
                        }
                        rs.close();
                        }
                        finally
                        {
                            ps.close();
                        }
                    }
                    value = type2Values.get(pid);
                    break;

                case 3:
                    if(type3Values == null)
                    {
                        type3Values = new Hashtable<>();
                        String query = "SELECT pid, email FROM contract_parameter_type_3 WHERE cid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        try
                        {
                        ps.setInt(1, cid);
                        ResultSet rs = ps.executeQuery();
                        while(rs.next())
                        {
                            type3Values.put(new Integer(rs.getInt(1)), rs.getString(2));
                        }
                        }
                        finally
                        {
                            ps.close();
                        }
                    }
                    value = type3Values.get(pid);
                    if(value != null && !value.isEmpty())
                    {
                        // Turns a multi-line value into one line: "first\nsecond" becomes "first;
                        // second". Only \n is replaced, so a \r before it stays.
                        value = value.replaceAll("\n", "; ");
                    }
                    break;

                case 4:
                    // For each pid, counts the contract's rows per val2 value; val1 is not read.
                    // Example: rows with (pid, val2) of (5, "2"), (5, "2") and (5, "7") give {5:
                    // {"2": 2, "7": 1}}.
                    if(type4Counts == null)
                    {
                        type4Counts = new Hashtable<>();
                        String query = "SELECT pid, val1, val2 FROM contract_parameter_type_4 WHERE cid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        try
                        {
                        ps.setInt(1, cid);
                        ResultSet rs = ps.executeQuery();
                        while(rs.next())
                        {
                            Integer pd = new Integer(rs.getInt(1));
                            String val2 = rs.getString(3);
                            Hashtable<String, Integer> val = type4Counts.get(pd);
                            if(val == null)
                            {
                                val = new Hashtable<>();
                                val.put(val2, new Integer(1));
                                type4Counts.put(pd, val);
                                // The first row of a pid creates its map with a count of 1 and
                                // skips the increment below.
                                continue;
                            }
                            Integer integ = val.get(val2);
                            val.put(val2, new Integer(integ == null ? 1 : integ.intValue() + 1));
                        }
                        }
                        finally
                        {
                            ps.close();
                        }
                    }
                    // The directory is not filtered by contract, so it is loaded once per call and
                    // shared by all type 4 pids; its ids are kept as strings so they can be
                    // matched against the val2 keys.
                    if(directory == null)
                    {
                        directory = new Hashtable<>();
                        String query = "SELECT id, title FROM contract_parameter_type_4_directory";
                        PreparedStatement ps = con.prepareStatement(query);
                        try
                        {
                        ResultSet rs = ps.executeQuery();
                        while(rs.next())
                        {
                            directory.put(rs.getString(1), rs.getString(2));
                        }
                        rs.close();
                        }
                        finally
                        {
                            ps.close();
                        }
                    }
                    Hashtable<String, Integer> val = type4Counts.get(pid);
                    if(val != null)
                    {
                        StringBuilder buf = new StringBuilder();
                        // Builds "title: count" parts joined by "; ", such as "Socket: 2; Port: 1"
                        // when the directory maps "2" and "7" to those titles. The order of the
                        // parts follows Hashtable iteration and is not fixed. Entries without a
                        // directory title are dropped, and if all of them are dropped the value is
                        // empty.
                        for(Map.Entry<String, Integer> ent : val.entrySet())
                        {
                            String title = directory.get(ent.getKey());
                            Integer integ = ent.getValue();
                            if(title == null || integ == null)
                            {
                                continue;
                            }
                            if(buf.length() > 0)
                            {
                                buf.append("; ");
                            }
                            buf.append(title);
                            buf.append(": ");
                            buf.append(integ.intValue());
                        }
                        value = buf.toString();
                    }
                    break;

                case 5:
                    if(type5Values == null)
                    {
                        type5Values = new Hashtable<>();
                        String query = "SELECT pid, val FROM contract_parameter_type_5 WHERE cid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        try
                        {
                        ps.setInt(1, cid);
                        ResultSet rs = ps.executeQuery();
                        while(rs.next())
                        {
                            type5Values.put(new Integer(rs.getInt(1)), rs.getString(2));
                        }
                        rs.close();
                        }
                        finally
                        {
                            ps.close();
                        }
                    }
                    value = type5Values.get(pid);
                    break;

                case 6:
                    if(type6Dates == null)
                    {
                        type6Dates = new Hashtable<>();
                        String query = "SELECT pid, val FROM contract_parameter_type_6 WHERE cid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        try
                        {
                        ps.setInt(1, cid);
                        ResultSet rs = ps.executeQuery();
                        while(rs.next())
                        {
                            // Rows with a NULL date are left out, so such a parameter falls
                            // through to an empty value.
                            if(rs.getDate(2) != null)
                            {
                                type6Dates.put(new Integer(rs.getInt(1)), rs.getDate(2));
                            }
                        }
                        }
                        finally
                        {
                            ps.close();
                        }
                    }
                    if(type6Dates.containsKey(pid))
                    {
                        // Dates are printed as day.month.year, with two digits for day and month
                        // and four for the year.
                        value = TimeUtils.format(type6Dates.get(pid), "dd.MM.yyyy");
                    }
                    break;

                case 7:
                    if(type7Values == null)
                    {
                        type7Values = new Hashtable<>();
                        // Stores the title of the chosen list entry rather than its id; the inner
                        // join drops rows whose val has no entry in
                        // contract_parameter_type_7_values.
                        String query = "SELECT t1.pid, t2.title FROM contract_parameter_type_7 AS t1 INNER JOIN contract_parameter_type_7_values AS t2 ON t1.val=t2.id WHERE t1.cid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        try
                        {
                        ps.setInt(1, cid);
                        ResultSet rs = ps.executeQuery();
                        while(rs.next())
                        {
                            type7Values.put(new Integer(rs.getInt(1)), rs.getString(2));
                        }
                        }
                        finally
                        {
                            ps.close();
                        }
                    }
                    value = type7Values.get(pid);
                    break;

                case 8:
                    if(type8Values == null)
                    {
                        type8Values = new Hashtable<>();
                        // Resolves the title of the contract that val refers to; rows whose title
                        // fails Utils.notBlankString are left out, so those parameters end up
                        // empty.
                        String query = "SELECT t1.pid, contract.title FROM contract_parameter_type_8 AS t1 LEFT JOIN contract ON contract.id=t1.val WHERE t1.cid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        try
                        {
                        ps.setInt(1, cid);
                        ResultSet rs = ps.executeQuery();
                        while(rs.next())
                        {
                            if(Utils.notBlankString(rs.getString(2)))
                            {
                                type8Values.put(new Integer(rs.getInt(1)), rs.getString(2));
                            }
                        }
                        }
                        finally
                        {
                            ps.close();
                        }
                    }
                    value = type8Values.get(pid);
                    break;

                case 9:
                    if(type9Values == null)
                    {
                        type9Values = new Hashtable<>();
                        String query = "SELECT pid, value FROM contract_parameter_type_phone WHERE cid=?";
                        PreparedStatement ps = con.prepareStatement(query);
                        try
                        {
                        ps.setInt(1, cid);
                        ResultSet rs = ps.executeQuery();
                        while(rs.next())
                        {
                            type9Values.put(new Integer(rs.getInt(1)), rs.getString(2));
                        }
                        rs.close();
                        }
                        finally
                        {
                            ps.close();
                        }
                    }
                    value = type9Values.get(pid);
                    break;
            }
            // Missing values become empty strings, so an unresolved placeholder is removed from
            // the comment rather than left in it, and the replacement in transformValueToComment
            // never receives null.
            if(value == null)
            {
                value = "";
            }
            values.put(pid, value);
        }
        return values;
    }
}
