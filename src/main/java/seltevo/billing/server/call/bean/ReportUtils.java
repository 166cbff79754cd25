/*
 * Base for module-specific report builders that query the monthly session tables named
 * log_session_<mid>_<year><month>. getReportUtils picks a subclass by module name through
 * reflection; subclasses set loginManager and implement the abstract login and sum methods.
 * selectSomthFromSessions builds and runs the SQL and hands back an open ResultSet whose statement
 * stays open, so each caller releases both through closeQuietly, as the summary and addSessions
 * methods here do. setUnit chooses the unit and decimal scale used to report octet sums.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.server.util.MonthPeriod;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public abstract class ReportUtils 
{
	protected Connection con;
    protected int mid;
    protected ModuleSetup moduleSetup;
    protected LoginManager loginManager; // Должен быть указан в конструкторах дочерних классов
	
    /**
     * Divisor applied to octet columns; 1 means raw octets.
     */
    protected int unit = 1;
    /**
     * Decimal places kept after dividing by unit; setUnit raises it to 2 for any unit other than 1
     * and never lowers it.
     */
    protected int unit_scale = 0;

    public static ReportUtils getReportUtils(String module, Connection con, int mid, ModuleSetup moduleSetup)
    {
    	ReportUtils result = null;
    	try
    	{
    		Class<?> clazz = null;
    		if (module.equals("dialup")) {
    			clazz = Class.forName("seltevo.billing.server.dialup.bean.DialUpReportUtils");
    		} else if (module.equals("voiceip")) {
    			clazz = Class.forName("seltevo.billing.server.voiceip.bean.VoiceIpReportUtils");
    		}
    		if (clazz != null) {
    			// Takes the first public constructor and passes (Connection, int, ModuleSetup), so
    			// each subclass must expose a matching one. Unknown module names and any
    			// reflection failure yield null.
    			result = (ReportUtils) clazz.getConstructors()[0].newInstance(con, mid, moduleSetup);
    		}
    		
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return result;
    }

    public void setUnit(int unit) {
    	this.unit = unit;
    	if (unit != 1) this.unit_scale = 2;
    }
    
    public ReportUtils(Connection con, int mid, ModuleSetup moduleSetup) 
    {  
        this.con = con;
        this.mid = mid;
        this.moduleSetup = moduleSetup;
    }

    public LoginManager getLoginManager() {
    	return loginManager;
    }
    /* Выполняет непосредственый SQL запрос
     * Возвращает результат  
     */
    public ResultSet selectSomthFromSessions(int lid, MonthPeriod per,
                                            String whatSelect, String filter,
                                            String group, String order,
                                            String limits)
    {
        ResultSet rs = null;
        // The table is chosen by the period's year and month; only the days are filtered in SQL.
        String tableName = getSessionTableName(per.getYear(), per.getMonth());
        if( whatSelect == null )
            return rs;
        try
        {
            if(ServerUtils.tableExists( con, tableName ))
            {
                StringBuilder query = new StringBuilder();
                query.append( "SELECT "         );
                query.append( whatSelect        );
                query.append( " FROM "          );
                query.append( tableName         );
                query.append( " WHERE lid=? "   );
                // Day bounds are inclusive: dayFrom 3 and dayTo 10 keep sessions starting on days
                // 3 through 10 of that month.
                query.append( " AND DAYOFMONTH( session_start )>=? " );
                query.append( " AND DAYOFMONTH( session_start )<=? " );
                // Optional fragments are appended verbatim in this order with nothing between
                // them, so a filter must start with its own keyword such as AND, and group, order
                // and limits must carry their full clause and spacing.
                if( filter != null )
                {
                    query.append( filter );
                }
                if( group != null )
                {
                    query.append( group );
                }
                if( order != null )
                {
                    query.append( order );
                }
                if( limits != null )
                {
                    query.append( limits );
                }
                // The statement is not closed here; it stays reachable through the returned
                // ResultSet, and closeQuietly closes the two together.
                PreparedStatement ps = con.prepareStatement( query.toString() );

                ps.setInt( 1, lid );
                ps.setInt( 2, per.getDayFrom() );
                ps.setInt( 3, per.getDayTo() );

                rs = ps.executeQuery();
            }
        }
        catch(SQLException ex)
        {
            ex.printStackTrace();
        }
        return rs;
    }

    public ResultSet selectSomthFromSessions(List<Integer> lids, MonthPeriod per,
                                            String whatSelect, String filter,
                                            String group, String order,
                                            String limits)
    {
        ResultSet rs = null;
        String tableName = getSessionTableName(per.getYear(), per.getMonth());
        // An empty lid list returns null instead of running a query with an empty IN list.
        if( whatSelect == null || lids.size() <= 0)
            return rs;
        try
        {
            if(ServerUtils.tableExists( con, tableName ))
            {
                StringBuilder query = new StringBuilder();
                query.append( "SELECT "         );
                query.append( whatSelect        );
                query.append( " FROM "          );
                query.append( tableName         );
                query.append( " WHERE lid IN (");
                // Login ids are written into the SQL text rather than bound, so the day
                // placeholders here sit at positions 1 and 2.
                query.append( Utils.listToString(lids) );
                query.append( ") "   );
                query.append( " AND DAYOFMONTH( session_start )>=? " );
                query.append( " AND DAYOFMONTH( session_start )<=? " );
                if( filter != null )
                {
                    query.append( filter );
                }
                if( group != null )
                {
                    query.append( group );
                }
                if( order != null )
                {
                    query.append( order );
                }
                if( limits != null )
                {
                    query.append( limits );
                }
                PreparedStatement ps = con.prepareStatement( query.toString() );

                ps.setInt( 1, per.getDayFrom() );
                ps.setInt( 2, per.getDayTo() );

                rs = ps.executeQuery();
            }
        }
        catch(SQLException ex)
        {
            ex.printStackTrace();
        }
        return rs;
    }

    protected String getSessionTableName(int year, int month)
    {
        StringBuffer sb = new StringBuffer( "log_session_" );
        // E.g. mid 3 and month 7 give "log_session_3_" followed by the year and "07"; months 10 to
        // 12 are appended as they are.
        sb.append( mid + "_" );
        sb.append( year );
        if( month < 10 )
        {
            sb.append( "0" );
        }
        sb.append( month );
        return sb.toString();
    }

    /**
     * Closes the result set and then its statement; null is ignored and errors are only printed.
     */
    private static void closeQuietly(ResultSet rs)
    {
        if( rs == null )
            return;
        try
        {
            Statement st = rs.getStatement();
            rs.close();
            if( st != null )
                st.close();
        }
        catch(SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    public List<Object> getSessionsColSumTimeTinTout(int lid, MonthPeriod per,
                                                     String filter)
        throws SQLException
    {
        List<Object> result = new ArrayList<Object>();
        // Defaults returned when no table or row exists: index 0 session count, 1 cost sum, 2 time
        // sum, 3 input octets, 4 output octets.
        result.add( new Integer( 0 ) );
        result.add( new Float( 0 ) );
        result.add( new Integer( 0 ) );
        result.add( new Long( 0 ) );
        result.add( new Long( 0 ) );

        String whatSelect = " COUNT(id), SUM(session_cost), SUM(session_time), SUM(input_octets), SUM(output_octets)";
        // Aggregation happens in SQL and yields one row; unlike the list version, octet sums are
        // not divided by unit.
        ResultSet rs = selectSomthFromSessions( lid, per, whatSelect, filter,
                                         null, null, null );
        if( rs != null && rs.next() )
        {
            result.set( 0, new Integer( rs.getInt( 1 ) ) );
            result.set( 1, new Float( rs.getFloat( 2 ) ) );
            result.set( 2, new Integer( rs.getInt( 3 ) ) );
            result.set( 3, new Long( rs.getLong( 4 ) ) );
            result.set( 4, new Long( rs.getLong( 5 ) ) );
        }
        closeQuietly( rs );
        return result;
    }

    public List<Object> getSessionsColSumTimeTinTout(List<Integer> lids, MonthPeriod per,
                                                     String filter)
        throws SQLException
    {
        List<Object> result = new ArrayList<Object>();
        result.add( new Integer( 0 ) );
        result.add( new Float( 0 ) );
        result.add( new Integer( 0 ) );
        result.add( new java.math.BigDecimal(0) );
        result.add( new java.math.BigDecimal(0) );

        String whatSelect = null;
        // The setting defaults to true: each session's octets are divided by unit and rounded in
        // SQL before summing; otherwise raw octets are summed and divided once at the end. With
        // unit 1024 and scale 2, two sessions of 1000 octets give 0.98 + 0.98 = 1.96 when rounded
        // first, but 2000/1024 rounded gives 1.95 otherwise.
        boolean roundBeforeSumm = moduleSetup.getBoolean("report.round.before.sum", true);
        if( roundBeforeSumm) {
        	whatSelect = new StringBuilder(" id, session_cost, session_time, ROUND(input_octets/").append(unit).append(",").append(unit_scale).append("), ROUND(output_octets/").append(unit).append(",").append(unit_scale).append(")").toString();
        } else {
            whatSelect = " id, session_cost, session_time, input_octets, output_octets";
        }
        // Rows come back one per session and are summed here in Java rather than by SQL
        // aggregates; null octet values count as zero.
        ResultSet rs = selectSomthFromSessions( lids, per, whatSelect, filter,
                                         null, null, null );
        if( rs != null ) {
        	int countId = 0;
        	float costSum = 0;
        	int timeSum = 0;
        	BigDecimal input = BigDecimal.ZERO;
        	BigDecimal output = BigDecimal.ZERO;
        	
			while (rs.next()) {
		        countId++;
		        costSum += rs.getFloat(2);
		        timeSum += rs.getInt(3);
		        BigDecimal amount = rs.getBigDecimal(4);
		        input = input.add(amount != null ? amount : BigDecimal.ZERO);
		        amount = rs.getBigDecimal(5);
		        output = output.add(amount != null ? amount : BigDecimal.ZERO);
			}
            result.set( 0, new Integer( countId ) );
            result.set( 1, new Float( costSum ) );
            result.set( 2, new Integer( timeSum ) );

            if( !roundBeforeSumm) {
            	BigDecimal divisor = new BigDecimal(unit);
            	// Half-up rounding to unit_scale places, matching the SQL ROUND used in the other
            	// branch.
            	input = input.divide(divisor, unit_scale, BigDecimal.ROUND_HALF_UP);
            	output = output.divide(divisor, unit_scale, BigDecimal.ROUND_HALF_UP);
            }
            
            result.set( 3, input );
            result.set( 4, output );
            // Closed only on this path; when rs is null there is nothing to close and the zero
            // defaults are returned.
            closeQuietly( rs );
            
        }
        return result;
    }
    
    public abstract void addLoginsAmounts( MonthPeriod per, int lid, 
    										Element data, String filter, String columns) throws SQLException;
    public abstract void addLoginsAmounts( MonthPeriod per, int lid, 
											Map<String, Object> data, String filter, String columns) throws SQLException;

    public abstract int addSums( Element sums, List<Integer> lids, MonthPeriod per, String filter )
    	throws SQLException;

    /**
     * Reads sessions of the given logins ordered by start time, optionally one page at a time, and
     * hands the rows to addSessions(ResultSet, Element).
     */
    public void addSessions( Element sessions, List<Integer> lids, MonthPeriod per, boolean break_on_pages,
            Page page, String columns, String filter )
    {
        // Если есть хоть один <lid> для выборки
        if( lids.size() > 0 )
        {
            ResultSet result;
            StringBuilder limit = new StringBuilder();
            if( break_on_pages )
            {
            	// LIMIT takes the page's first record offset and then its size; without paging the
            	// limit text stays empty and all matching rows are read.
            	limit.append( " LIMIT " );
            	limit.append( page.getPageFirstRecordNumber() );
            	limit.append( ", " );
            	limit.append( page.getPageSize() );
            }
            result = selectSomthFromSessions(lids, per, columns, filter, null,
                    " ORDER BY session_start ", limit.toString() );

            // The ResultSet can be null when the month's table is missing, so overrides receive
            // null in that case.
            addSessions( result, sessions );
            closeQuietly( result );
        }
    }

	/**
	 * Does nothing here; subclasses override it to write the rows under data.
	 */
	public void addSessions(ResultSet rs, Element data) {
	};
}
