/*
 * Reads NAS rows from the module table nas_<mid> and assembles each NAS's configuration from
 * nas_config_<mid>. getNasById and getNasList map rows through getNasFromRs, which leaves
 * configuration empty, so callers run setNasConfig on each NAS afterwards. The connection and
 * module id given to the constructor are shared by all queries. SQL failures are logged and turned
 * into null, partial or empty results instead of exceptions.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Utils;

public class NasManager
{
    /**
     * Supplied by the caller and not closed here; only the statements opened in each call are
     * closed.
     */
    private Connection con;
    /**
     * Module id that suffixes every table name, e.g. mid 4 reads nas_4 and nas_config_4.
     */
    private int mid;

    private static Logger log = Logger
            .getLogger("seltevo.billing.server.call.bean.NasManager");

    public NasManager(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
    }

    public NAS getNasById(int id)
    {
        // Stays null when no row matches or the query fails.
        NAS result = null;

        try
        {
            String query = new StringBuilder("SELECT * FROM nas_").append(mid).append(" WHERE id=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            try
            {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                result = getNasFromRs(rs);
            }
            }
            finally
            {
                ps.close();
            }

        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    public List<NAS> getNasList(Calendar date)
    {
        List<NAS> result = new ArrayList<NAS>();
        try
        {
            PreparedStatement ps = null;

            StringBuffer query = new StringBuffer("SELECT * FROM nas_");
            query.append(mid);
            if (date != null)
            {
                // All four placeholders get the same date: a row passes when date1 is null or not
                // after it and date2 is null or not before it, so open-ended ranges count as
                // active.
                query
                        .append(" WHERE (( date1 IS NULL) OR ( ? IS NULL ) OR (date1 <= ? ) ) ");
                query
                        .append("AND ( (date2 IS NULL) OR ( ? IS NULL ) OR (date2 >= ? ) ) ");

                ps = con.prepareStatement(query.toString());
                Date dt = TimeUtils.convertCalendarToSqlDate(date);
                ps.setDate(1, dt);
                ps.setDate(2, dt);
                ps.setDate(3, dt);
                ps.setDate(4, dt);
            }
            else
                ps = con.prepareStatement(query.toString());

            try
            {
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                NAS nas = getNasFromRs(rs);
                result.add(nas);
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
            log.error(e.getMessage(), e);
        }
        // Reached only after an exception; the list holds whatever rows were read before it.
        return result;
    }

    /**
     * Copies only the columns of the current row; configuration stays unset until setNasConfig
     * runs.
     */
    private NAS getNasFromRs(ResultSet rs) throws SQLException
    {
        NAS nas = new NAS();
        nas.setId(rs.getInt("id"));
        nas.setIpAddr(rs.getLong("ipaddr"));
        nas.setIdentifier(rs.getString("identifier"));
        nas.setVendor(rs.getInt("vendor"));
        nas.setSecret(rs.getString("secret"));
        nas.setConfigId(rs.getInt("config_id"));
        nas.setCommonConfigIds(rs.getString("common_config_id"));
        nas.setScript(rs.getString("script"));

        return nas;
    }

    public void setNasConfig(NAS nas)
    {
    	// сборка набора настроек (настроек группы + настроек NAS)
        if (this.mid < 0 || nas.getConfigId() < 0) {
            log.error("Error in NAS.loadConfig() mid < 0 or configId < 0");
            return;
        }

        try
        {
            StringBuilder setupString = new StringBuilder(150);

            String query = new StringBuilder(
                    "SELECT config FROM nas_config_").append(mid).append(
                    " WHERE id=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            
            try
            {
            // One prepared statement is reused for every lookup; common configs are appended first
            // in list order, each prefixed by a line break, and ids with no row or null text are
            // skipped.
            for (Integer id : Utils.stringToIntegerList(nas.getCommonConfigIds())) {
	            ps.setInt(1, id);
	            ResultSet rs = ps.executeQuery();
	            if (rs.next() && rs.getString(1) != null)
	            {
	                setupString.append("\r\n");
	                setupString.append(rs.getString(1));
	            }
            }
            
            // The NAS's own config goes last; e.g. common ids 1 and 2 with config id 7 give
            // "\r\n<text 1>\r\n<text 2>\r\n<text 7>".
            ps.setInt(1, nas.getConfigId());
            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getString(1) != null)
            {
                setupString.append("\r\n");
                setupString.append(rs.getString(1));
            }

            }
            finally
            {
                ps.close();
            }

            // Parsed with the same "\r\n" separator. Both the parsed setup and the raw text are
            // stored; on any failure neither is, so getConfig falls back to an empty setup.
            DefaultSetup result = new DefaultSetup(setupString.toString(), "\r\n");
            
            nas.setConfig(result);
            nas.setConfigString(setupString.toString());

            return;
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }

    }
}
