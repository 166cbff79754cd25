/*
 * Reads script event types from the script_event_type table through the JDBC connection handed to
 * the constructor, turning each row into an EventType through one shared row mapper. One lookup
 * filters by event mode, the other by a comma-separated list of keys of the form mid_eventId. Both
 * sort rows by module and title. On any error both print the stack trace and return what was
 * collected so far, possibly an empty list.
 */
package seltevo.billing.server.script.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Manager for handling script event types
 */
public class EventTypeManager {

    private Connection con;

    public EventTypeManager(Connection con) {
        this.con = con;
    }

    public List<EventType> getEventTypeList(int mode) {
        List<EventType> result = new ArrayList<EventType>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM script_event_type WHERE 1=1");
            // Any negative mode skips the filter, and 0 or above adds it; WHERE 1=1 lets the
            // optional clause begin with AND whether or not it is added.
            if (mode > -1) {
                query.append(" AND event_mode=").append(mode);
            }
            query.append(" ORDER BY mid, title");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                EventType et = new EventType();
                loadEventTypeFromRS(et, rs);
                result.add(et);
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public List<EventType> getEventTypeList(String idFilter) {
        List<EventType> result = new ArrayList<EventType>();
        // Blank input returns an empty list without a query. Only this emptiness test uses the
        // trimmed text; the ids keep surrounding spaces, so in 1_5, 2_7 the second id is compared
        // with its leading space.
        if (Utils.notEmptyString(idFilter.trim())) {
            try {
                // каждый идентификатор через запятую передаётся отдельным параметром
                String[] ids = idFilter.split(",", -1);
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < ids.length; i++) {
                    placeholders.append(i > 0 ? ",?" : "?");
                }
                String query;
                // Each id is compared against mid and event_id joined by an underscore, so mid 1
                // and event 5 give 1_5.
                query = "SELECT * FROM script_event_type WHERE CONCAT(mid, '_', event_id) IN ( " + placeholders + " ) ORDER BY mid, title";

                PreparedStatement ps = con.prepareStatement(query);
                for (int i = 0; i < ids.length; i++) {
                    ps.setString(i + 1, ids[i]);
                }
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    EventType et = new EventType();
                    loadEventTypeFromRS(et, rs);
                    result.add(et);
                }
                rs.close();
                ps.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Column names must match script_event_type; a missing column throws SQLException, which both
     * callers catch.
     */
    private void loadEventTypeFromRS(EventType result, ResultSet rs) throws SQLException {
        result.setID(rs.getInt("id"));
        result.setModuleID(rs.getString("mid"));
        result.setEventID(rs.getString("event_id"));
        result.setTitle(rs.getString("title"));
    }

}
