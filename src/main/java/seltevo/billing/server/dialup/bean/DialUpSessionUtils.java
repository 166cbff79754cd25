/*
 * Records per-session charges of the dial-up module in monthly session_account tables, rolls them
 * up into contract balances, and removes a session's charges and detail on request. The instance
 * methods use the connection and module id given to the constructor; the module id and a date
 * together select the monthly table. setSessionAccount writes one sum per session and service, and
 * setContractAccountFromSessionAccount then totals those rows per service for a contract and
 * passes the totals to BalanceUtils. getServiceRangeMap loads a contract's service periods into
 * the map that the static getPart reads to compute the billed share of a period.
 */
package seltevo.billing.server.dialup.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class DialUpSessionUtils
{
    private Connection con;
    /**
     * Module id; together with a date it selects the monthly table name in each instance method.
     */
    private int mid = -1;

    public DialUpSessionUtils( Connection con, int mid )
    {
        this.con = con;
        this.mid = mid;
    }

    public void setSessionAccount( Calendar date, int sessionID, int serviceID, float sum, int cid )
    {
        // The month of date picks the table, so the sum lands in the table for that month.
        String sessionAccountTableName = ru.seltevo.bgbilling.server.util.ServerUtils.getModuleMonthTableName( "session_account", date.getTime(), mid );

        try
        {
            String query = new StringBuilder( "UPDATE " ).append( sessionAccountTableName ).append( " SET summa=? WHERE sid=? AND session_id=? " ).toString();
            PreparedStatement psUpdateSessionAccount = con.prepareStatement( query );
            try
            {
                psUpdateSessionAccount.setFloat( 1, sum );
                psUpdateSessionAccount.setInt( 2, serviceID );
                psUpdateSessionAccount.setInt( 3, sessionID );

                // Update first, insert only when no row matched the sid and session_id pair; cid
                // is written only on insert, so an existing row keeps its cid.
                if( psUpdateSessionAccount.executeUpdate() == 0 )
                {
                    query = new StringBuilder( "INSERT INTO " ).append( sessionAccountTableName )
                            .append( " ( sid, summa, cid, session_id ) " ).append( " VALUES(?, ?, ?, ?)" ).toString();
                    PreparedStatement psInsertSessionAccount = con.prepareStatement( query );
                    try
                    {
                        psInsertSessionAccount.setInt( 1, serviceID );
                        psInsertSessionAccount.setFloat( 2, sum );
                        psInsertSessionAccount.setInt( 3, cid );
                        psInsertSessionAccount.setInt( 4, sessionID );
                        psInsertSessionAccount.executeUpdate();
                    }
                    finally
                    {
                        psInsertSessionAccount.close();
                    }
                }
            }
            finally
            {
                psUpdateSessionAccount.close();
            }
        }
        catch( Exception ex )
        {
            // Exceptions are printed and not rethrown, so the caller gets no result either way.
            ex.printStackTrace();
        }
    }

    public void setContractAccountFromSessionAccount( Calendar time, int cid )
    {
        String sessionAccountTableName = ru.seltevo.bgbilling.server.util.ServerUtils.getModuleMonthTableName( "session_account", time.getTime(), mid );
        try
        {
            BalanceUtils balanceUtils = new BalanceUtils( con );

            // Grouping by sid gives one balance call per service; e.g. rows for sid 5 with 1.5 and
            // 2.0 become setContractAccount(cid, time, 5, 3.5).
            String query = new StringBuilder( "SELECT sid, SUM(summa) FROM " ).append( sessionAccountTableName ).append( " WHERE cid=? GROUP BY sid" ).toString();

            PreparedStatement ps = con.prepareStatement( query );
            try
            {
                ps.setInt( 1, cid );
                ResultSet rs = ps.executeQuery();

                while( rs.next() )
                {
                    int sid = rs.getInt( 1 );
                    float sum = rs.getFloat( 2 );

                    balanceUtils.setContractAccount( cid, time.getTime(), sid, sum );
                }
            }
            finally
            {
                ps.close();
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * sids is a comma-separated list of integer ids; a token that does not parse, including the
     * empty string, throws inside the try, so an empty map is returned.
     */
    public Map<Integer, List<ServiceRange>> getServiceRangeMap( int cid, String sids )
    {
        Map<Integer, List<ServiceRange>> result = new HashMap<Integer, List<ServiceRange>>();
        try
        {
            String[] tokens = sids.split( "," );
            int[] sidValues = new int[tokens.length];
            StringBuilder placeholders = new StringBuilder();
            for( int i = 0; i < tokens.length; i++ )
            {
                sidValues[i] = Integer.parseInt( tokens[i].trim() );
                if( i > 0 )
                    placeholders.append( "," );
                placeholders.append( "?" );
            }
            // One placeholder per id: for "3, 7" the clause is "IN ( ?,? )", with cid bound at
            // index 1 and the ids at 2 and 3.
            String query = new StringBuilder( "SELECT sid, date1, date2 FROM contract_service WHERE cid=? AND sid IN ( " ).append( placeholders ).append( " )" ).toString();
            PreparedStatement ps = con.prepareStatement( query );
            try
            {
                ps.setInt( 1, cid );
                for( int i = 0; i < sidValues.length; i++ )
                    ps.setInt( i + 2, sidValues[i] );
                ResultSet rs = ps.executeQuery();
                while( rs.next() )
                {
                    ServiceRange range = new ServiceRange();
                    int sid = rs.getInt( 1 );
                    range.fromDate = TimeUtils.convertDateToCalendar( rs.getDate( 2 ) );
                    range.toDate = TimeUtils.convertDateToCalendar( rs.getDate( 3 ) );
                    // A service can have several period rows for the contract; each one is
                    // appended to the list under its sid.
                    List<ServiceRange> rangeList = result.get( sid );
                    if( rangeList == null )
                    {
                        rangeList = new ArrayList<ServiceRange>();
                        result.put( sid, rangeList );
                    }
                    rangeList.add( range );
                }
            }
            finally
            {
                ps.close();
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sums TimeUtils.getPart over every range of sid that overlaps the period, treating a null
     * range bound as open.
     */
    public static float getPart( Calendar periodFrom, Calendar periodTo, int sid, Map<Integer, List<ServiceRange>> ranges )
    {
        float result = 0;

        List<ServiceRange> rangeList = ranges.get( sid );
        if( rangeList != null )
            for( ServiceRange range : rangeList )
            {
                // Overlap test: the range starts on or before the period end and ends on or after
                // the period start.
                if( ( range.fromDate == null || TimeUtils.dateBeforeOrEq( range.fromDate, periodTo ) )
                    && ( range.toDate == null || TimeUtils.dateBeforeOrEq( periodFrom, range.toDate ) ) )
                    result += TimeUtils.getPart( range.fromDate, range.toDate, periodFrom, periodTo );
            }
        // No overlapping range, or no ranges at all, yields 1, as does a sum above 1; e.g. two
        // ranges giving 0.6 each sum to 1.2 and become 1.
        if( result == 0 || result > 1 )
            result = 1;

        return result;
    }

    /**
     * Period of one contract service row; a null date leaves that side open in getPart.
     */
    public static class ServiceRange
    {
        public Calendar fromDate;
        public Calendar toDate;
    }

    /**
     * Удаление детализации и записи в session_account
     */
    public void deleteSessionAccountAndDetailById( int sessionID, Date month )
    throws BGException
    {
        String tableName = ServerUtils.getModuleMonthTableName( "session_account", month, mid );
        // Each of the three monthly tables is checked first, so a month whose tables do not exist
        // is skipped without error; this method neither commits nor rolls back, so a failure
        // leaves earlier steps to the caller's transaction.
        if( ServerUtils.tableExists( con, tableName ) )
        {
            try
            {
                String query = new StringBuilder( "DELETE FROM " ).append( tableName ).append( " WHERE session_id=?" ).toString();
                PreparedStatement ps = con.prepareStatement( query );
                try
                {
                    ps.setInt( 1, sessionID );
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
            }
            catch( SQLException ex )
            {
                throw new BGException( ex );
            }
        }

        tableName = ServerUtils.getModuleMonthTableName( "session_detail", month, mid );
        if( ServerUtils.tableExists( con, tableName ) )
        {
            try
            {
                String query = new StringBuilder( "DELETE FROM " ).append( tableName ).append( " WHERE session_id=?" ).toString();
                PreparedStatement ps = con.prepareStatement( query );
                try
                {
                    ps.setInt( 1, sessionID );
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
            }
            catch( SQLException ex )
            {
                throw new BGException( ex );
            }
        }

        tableName = ServerUtils.getModuleMonthTableName( "log_session", month, mid );
        if( ServerUtils.tableExists( con, tableName ) )
        {
            try
            {
                // The log row is matched by its id and keeps existing, only its cost is reset to
                // 0.
                String query = new StringBuilder( "UPDATE " ).append( tableName ).append( " SET session_cost=0 WHERE id=?" ).toString();
                PreparedStatement ps = con.prepareStatement( query );
                try
                {
                    ps.setInt( 1, sessionID );
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
            }
            catch( SQLException ex )
            {
                throw new BGException( ex );
            }
        }
    }
}
