/*
 * Stores and loads script functions in the script_function table, together with the
 * script_function_event_type links that bind each function to the events it handles as mid and
 * event_id pairs. Every row read goes through loadFunctionFromRS, which runs a second query for
 * that function's links, so reading N functions costs N extra queries on the same connection.
 * Saving writes the function row, reads it back for its change_time, then replaces all its links.
 * Event-handler lookups are kept in a static cache shared by all instances until
 * resetFunctionCache is called. Failures are printed and yield null, empty or partial results.
 */
package seltevo.billing.server.script.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class FunctionManager {

    protected String tableName = "";

    private Connection con;

    public FunctionManager(Connection con) {
        this.con = con;
        this.tableName = "script_function";
    }

    /**
     * Returns the functions of one script sorted by title, each with its event type list; an
     * unknown script id gives an empty list.
     */
    public List<Function> getScriptFunctions(int scriptId) {
        List<Function> result = new ArrayList<Function>();
        try {
            String query = "SELECT * FROM script_function WHERE script_id=? ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, scriptId);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Function f = new Function();
                loadFunctionFromRS(rs, f);
                result.add(f);
            }

            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null when the id has no row or the query fails.
     */
    public Function getFunctionByID(int id) {
        Function result = null;
        try {
            String query = "SELECT * FROM script_function WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                result = new Function();
                loadFunctionFromRS(rs, result);
            }

            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * The literal id new inserts a row and takes its generated key. Any other id updates that row,
     * and an id that does not parse as a number becomes 0 through the parseInt default. Parameters
     * 1 to 4 are shared by both statements; only the update binds the fifth.
     */
    public void updateFunction(String id, Function f) {
        try {
            String query = null;
            PreparedStatement ps = null;

            if (id.equals("new")) {
                query = "INSERT INTO script_function (script_id, title, code, user_id)  VALUES (?, ?, ?, ?)";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            } else {
                query = "UPDATE script_function SET script_id=?, title=?, code=?, user_id=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(5, Utils.parseInt(id, 0));
            }

            ps.setInt(1, f.getScriptId());
            ps.setString(2, f.getTitle());
            ps.setString(3, f.getScript());
            ps.setInt(4, f.getUserId());
            ps.executeUpdate();

            if (id.equals("new")) {
                // Reading the generated key relies on the RETURN_GENERATED_KEYS flag given when
                // the insert was prepared.
                f.setId(ServerUtils.lastInsertId(ps));
            } else {
                f.setId(Utils.parseInt(id, 0));
            }
            ps.close();

            // The row is read back because change_time comes from the database, not from the
            // caller. If the row cannot be read, getFunctionByID yields null, the resulting
            // exception is caught below and the links are not rewritten.
            f.setTimeRevision(getFunctionByID(f.getId()).getTimeRevision());

            // Must follow the id assignment, since the link rows are keyed by f.getId().
            updateEventTypes(f);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteFunction(int id) {
        try {
            String query = "DELETE FROM script_function WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteScriptFunctions(int scriptID) {
        try {
            String query = "DELETE FROM script_function WHERE script_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, scriptID);
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared across all instances and threads. Keys look like scriptId_mid_eventId, and lists stay
     * until resetFunctionCache clears the whole map.
     */
    private static ConcurrentHashMap<String, List<Function>> functionCache = new ConcurrentHashMap<String, List<Function>>();
    public static void resetFunctionCache() {
        functionCache.clear();
    }

    public List<Function> getEventProcessFunctions(int scriptId, int mid, int pluginId, int eventId) {
        String midString = String.valueOf(mid);
        // Plugin events are stored with p followed by the plugin id as mid. For example, scriptId
        // 3, mid 0, pluginId 12 and event 5 give key 3_p12_5 and bind p12 as mid; with pluginId 0
        // the mid stays 0.
        if (mid == 0 && pluginId > 0) {
            midString = "p" + pluginId;
        }

        String key = scriptId + "_" + midString + "_" + eventId;
        List<Function> result = functionCache.get(key);
        if (result == null) {
            // Two threads that miss the cache together both run the query; putIfAbsent keeps
            // whichever list was stored first and hands it to the later caller, so all callers
            // share one list per key.
            List<Function> newResult = new ArrayList<Function>();
            try {
                String query = "SELECT script_function.* FROM script_function, script_function_event_type "
                             + "WHERE script_function.id=script_function_event_type.fid "
                             + "AND script_function.script_id=? "
                             + "AND script_function_event_type.mid=? "
                             + "AND script_function_event_type.event_id=? "
                             + "ORDER BY script_function.id";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, scriptId);
                ps.setString(2, midString);
                ps.setInt(3, eventId);
                ResultSet rs = ps.executeQuery();

                while (rs.next()) {
                    Function f = new Function();
                    loadFunctionFromRS(rs, f);
                    newResult.add(f);
                }
                ps.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Empty lists are cached too, including one left empty or partial by a failed query,
            // so later calls do not query again until the cache is reset.
            result = functionCache.putIfAbsent(key, newResult);
            if (result == null) {
                result = newResult;
            }
        }

        return result;
    }

    /**
     * Not cached, unlike the keyed overload. The join returns one row per link, so a function
     * linked to several such events appears once per link.
     */
    public List<Function> getEventProcessFunctions() {
        List<Function> result = new ArrayList<Function>();
        try {
            // Выбираем все процессные функции (event id содержит не только цифры и если привести
            // значание к int, то получим 0).
            
            String query = "SELECT script_function.* FROM script_function, script_function_event_type "
                         + "WHERE script_function.id=script_function_event_type.fid "
                         + "AND script_function_event_type.event_id NOT REGEXP '^[0-9]+$' "
                         + "AND CAST(script_function_event_type.event_id AS SIGNED INTEGER)=0";


            // Under MySQL casting, an event_id of abc casts to 0 and is selected, 12abc casts to
            // 12 and is left out, and 123 is excluded by the regular expression.
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Function f = new Function();
                loadFunctionFromRS(rs, f);
                result.add(f);
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Builds strings of the form mid_eventId, the same format updateEventTypes splits back; on
     * failure the function's list is left unset.
     */
    private void loadEventTypes(Function f) {
        try {
            List<String> eventTypes = new ArrayList<String>();
            String query = "SELECT mid, event_id FROM script_function_event_type WHERE fid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, f.getId());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                eventTypes.add(rs.getString(1) + "_" + rs.getString(2));
            }
            f.setEventTypeIdList(eventTypes);
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces all links of the function: it deletes them, then inserts one row per list entry,
     * reusing the bound fid because JDBC keeps parameter values between executions.
     */
    private void updateEventTypes(Function f) {
        try {
            String query = "DELETE FROM script_function_event_type WHERE fid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, f.getId());
            ps.executeUpdate();
            ps.close();

            query = "INSERT INTO script_function_event_type (fid, mid, event_id) VALUES (?,?,?)";
            ps = con.prepareStatement(query);
            ps.setInt(1, f.getId());
            for (String eventTypeId : f.getEventTypeIdList()) {
                // Only entries that split into exactly two parts are stored: p12_5 gives p12 and
                // 5, while 1_5_x or an empty string is skipped without notice.
                String[] mid_event = eventTypeId.split("_");
                if (mid_event.length == 2) {
                    ps.setString(2, mid_event[0]);
                    ps.setString(3, mid_event[1]);
                    ps.executeUpdate();
                }
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Also runs loadEventTypes, so each row triggers a nested query while the caller's ResultSet
     * is still open.
     */
    private void loadFunctionFromRS(ResultSet rs, Function f) throws SQLException {
        f.setId(rs.getInt("id"));
        f.setScript(rs.getString("code"));
        f.setTitle(rs.getString("title"));
        f.setScriptId(rs.getInt("script_id"));
        f.setUserId(rs.getInt("user_id"));
        f.setTimeRevision(rs.getTimestamp("change_time"));
        loadEventTypes(f);
    }

    /**
     * Reads only id, user_id and change_time; returns null when the row is missing or the query
     * fails.
     */
    public Revision getRevisionProperties(int id) {
        try {
            String query = "SELECT id, user_id, change_time FROM script_function WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Revision result = new Revision();
                result.setId(rs.getInt("id"));
                result.setUserId(rs.getInt("user_id"));
                result.setTimeRevision(rs.getTimestamp("change_time"));
                ps.close();
                return result;
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
