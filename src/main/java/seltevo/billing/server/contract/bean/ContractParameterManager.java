/*
 * Reads, writes and deletes contract parameter values, which are kept in one table per parameter
 * type and keyed by contract id (cid) and parameter id (pid), and records changes in matching
 * "_log" tables. Each setter counts the existing rows, inserts when there are none and otherwise
 * updates only when the stored value differs, so the affected-row count shows whether anything
 * changed. A log row with the user id is then written only when something changed and the pid's
 * history flag in contract_parameters_pref is set, while deletes log a null value whenever they
 * removed rows. Type numbers map to table names through getTableName, history flags are cached in
 * a static map shared by all instances, and getValuesForPids relies on a per-instance cache of pid
 * types. Most methods print and swallow database errors, so callers get null, an empty result or
 * no change instead of an exception.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.bean.BaseManager;
import ru.seltevo.bgbilling.kernel.contract.model.PhoneParamItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * All SQL runs on the inherited con connection, and no method here commits, rolls back or closes
 * it, so making several calls atomic depends on how the caller set up that connection.
 */
public class ContractParameterManager extends BaseManager {
    /**
     * Static cache from pid to its history flag, shared by every instance and touched only under
     * the class lock, because updateParametersHistoryMap is static synchronized and
     * checkParameterHistoryLogging synchronizes on the class. Entries are only added or replaced,
     * never cleared, so a cached flag stays as first read until updateParametersHistoryMap is
     * called again for that pid.
     */
    private static volatile HashMap<Integer, Boolean> PARAMETERS_HISTORY = new HashMap<Integer, Boolean>();

    /**
     * Per-instance cache from pid to its type number (the pt column). It is filled by the first
     * getParamTypeId call and then not reloaded, so a parameter defined later is unknown to an
     * existing instance.
     */
    private Map<Integer, Integer> parameterIdTypeMap = new HashMap<Integer, Integer>();

    /**
     * Definition table with one row per parameter; this class reads its id, history flag, pt type
     * number and title.
     */
    public static final String CONTRACT_PARAMETERS_PREF = "contract_parameters_pref";
    /**
     * Table names for the numbered types follow the contract_parameter_type_N pattern that
     * getTableName also builds. The same names with "_log" appended are the history tables written
     * and read below, and the list table also has a "_values" table of entry titles.
     */
    public static final String CONTRACT_PARAMETER_TYPE_STRING = "contract_parameter_type_1";
    public static final String CONTRACT_PARAMETER_TYPE_ADDRESS = "contract_parameter_type_2";
    public static final String CONTRACT_PARAMETER_TYPE_EMAIL = "contract_parameter_type_3";
    public static final String CONTRACT_PARAMETER_TYPE_SERVICING_PERSON = "contract_parameter_type_4";
    public static final String CONTRACT_PARAMETER_TYPE_BOOLEAN = "contract_parameter_type_5";
    public static final String CONTRACT_PARAMETER_TYPE_DATE = "contract_parameter_type_6";
    public static final String CONTRACT_PARAMETER_TYPE_LIST = "contract_parameter_type_7";
    public static final String CONTRACT_PARAMETER_TYPE_INTEGER = "contract_parameter_type_8";
    /**
     * Type 9 keeps one header row here with the combined phones string; its numbered entries live
     * in the item table below.
     */
    public static final String CONTRACT_PARAMETER_TYPE_PHONE = "contract_parameter_type_phone";
    public static final String CONTRACT_PARAMETER_TYPE_PHONE_ITEM = "contract_parameter_type_phone_item";

    /**
     * Every query runs on this connection, and the manager never opens or closes it itself.
     */
    public ContractParameterManager( Connection con ) {
        super( con );
    }

    /**
     * Replaces the cached flag for pid; removing before putting has the same result as the put
     * alone. It takes the same class lock that checkParameterHistoryLogging uses for its read, so
     * other code can refresh a flag after changing a parameter definition and the next setter call
     * will see it.
     */
    public static synchronized void updateParametersHistoryMap( int pid, boolean hasHistory ) {
        if( PARAMETERS_HISTORY.containsKey( pid ) ) {
            PARAMETERS_HISTORY.remove( pid );
        }
        PARAMETERS_HISTORY.put( pid, hasHistory );
    }

    /**
     * Decides whether a change to pid is logged. A cached flag is returned at once; otherwise the
     * history column is read and cached. A missing definition row or a failed query returns false
     * without caching, so the next call queries again.
     */
    private boolean checkParameterHistoryLogging( int pid ) {
        Boolean cached;
        // The lock covers only the map lookup and the database read runs unlocked, so two threads
        // may both query and both store the same flag, which is harmless because they write the
        // same value.
        synchronized( ContractParameterManager.class ) {
            cached = PARAMETERS_HISTORY.get( pid );
        }
        if( cached != null ) {
            return cached.booleanValue();
        }
        try {
            String sql = "SELECT history FROM " + ContractParameterManager.CONTRACT_PARAMETERS_PREF + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement( sql );
            ps.setInt( 1, pid );
            ResultSet rs = ps.executeQuery();
            if( !rs.next() ) {
                rs.close();
                ps.close();
                return false;
            }
            boolean has = rs.getBoolean( 1 );
            rs.close();
            ps.close();
            updateParametersHistoryMap( pid, has );
            return has;
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the stored date as a Calendar, or null when no row exists or the query fails; only
     * the first matching row is read.
     */
    public Calendar getDateParam( int cid, int pid ) {
        Calendar result = null;

        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            query = "SELECT val FROM " + CONTRACT_PARAMETER_TYPE_DATE + " WHERE cid=? AND pid=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            rs = ps.executeQuery();
            if( rs.next() ) {
                result = TimeUtils.convertDateToCalendar( rs.getDate( 1 ) );
            }

            ps.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @deprecated заменить на {@link #setDateParam(int, int, Date, int)}  
     */
    @Deprecated
    public void setDateParam( int cid, int pid, Calendar value ) {
        // Converts the Calendar and goes through the Date overload, so the change is logged under
        // user id 0.
        setDateParam( cid, pid, TimeUtils.convertCalendarToDate( value ) );
    }

    /**
     * @deprecated заменить на {@link #setDateParam(int, int, Date, int)}   
     */
    @Deprecated
    public void setDateParam( int cid, int pid, Date value ) {
        setDateParam( cid, pid, value, 0 );
    }

    /**
     * Stores a date parameter and, when the stored value really changed and history is on for pid,
     * appends a log row attributed to userId (0 when reached through the older overloads).
     */
    public void setDateParam( int cid, int pid, Date value, int userId ) {
        int changeRows = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            int index = 1;
            int foundRows = 0;

            ps = con.prepareStatement( "SELECT count(*) FROM " + CONTRACT_PARAMETER_TYPE_DATE + " WHERE cid=? AND pid=?" );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            rs = ps.executeQuery();
            // count(*) always yields one row, so the loop runs once and foundRows ends as the
            // number of existing rows.
            while( rs.next() ) {
                foundRows = rs.getInt( 1 );
            }
            rs.close();
            ps.close();

            index = 1;
            // With no row yet the value is inserted; a successful insert affects one row and is
            // therefore logged when history is on.
            if( foundRows == 0 ) {
                ps = con.prepareStatement( "INSERT INTO " + CONTRACT_PARAMETER_TYPE_DATE + " SET cid=?, pid=?, val=?" );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( value ) );
                changeRows = ps.executeUpdate();
                ps.close();
            }
            else {
                // The null-safe <=> comparison makes the update match only when the stored date
                // differs, NULL against a date included, so saving the same date again gives
                // changeRows 0 and writes no log row. This is why the value is bound twice, at
                // positions 1 and 4.
                ps = con.prepareStatement( "UPDATE " + CONTRACT_PARAMETER_TYPE_DATE + " SET val=? WHERE cid=? AND pid=? AND NOT(val<=>?)" );
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( value ) );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( value ) );
                changeRows = ps.executeUpdate();
                ps.close();
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        // When the insert or update itself failed, changeRows stays 0 and nothing is logged.
        if( changeRows > 0 && checkParameterHistoryLogging( pid ) ) {
            updateDateParamLog( cid, pid, value, userId );
        }
    }

    /**
     * Appends one history row stamped with the database's now(); deleteDateParam passes null here
     * to record a removal.
     */
    private void updateDateParamLog( int cid, int pid, Date value, int userId ) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_DATE + "_log " + " SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement( query );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( value ) );
            ps.setInt( index++, userId );
            ps.executeUpdate();

            ps.close();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * @deprecated заменить на {@link #deleteDateParam(int, int, int)}
     */
    @Deprecated
    public void deleteDateParam( int cid, int pid ) {
        deleteDateParam( cid, pid, 0 );
    }

    /**
     * Logs only when a row was actually removed, and unlike the setters it writes that log row
     * without consulting the history flag.
     */
    public void deleteDateParam( int cid, int pid, int userId ) {
        if( deleteParam( 6, cid, pid ) > 0 ) {
            updateDateParamLog( cid, pid, null, userId );
        }
    }

    /**
     * Returns null when no row exists or on error, which lets callers tell an unset flag from a
     * stored false.
     */
    public Boolean getFlagParam( int cid, int pid ) {
        Boolean result = null;

        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            query = "SELECT val FROM " + CONTRACT_PARAMETER_TYPE_BOOLEAN + " WHERE cid=? AND pid=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            rs = ps.executeQuery();
            if( rs.next() ) {
                result = new Boolean( rs.getBoolean( 1 ) );
            }

            ps.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return result;
    }

    @Deprecated
    public void setFlagParam( int cid, int pid, boolean value ) {
        setFlagParam( cid, pid, value, 0 );
    }

    /**
     * Same count, insert-or-update and conditional log sequence as setDateParam, applied to the
     * boolean table.
     */
    public void setFlagParam( int cid, int pid, boolean value, int userId ) {
        int changeRows = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            int index = 1;
            int foundRows = 0;

            ps = con.prepareStatement( "SELECT count(*) FROM " + CONTRACT_PARAMETER_TYPE_BOOLEAN + " WHERE cid=? AND pid=?" );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            rs = ps.executeQuery();
            while( rs.next() ) {
                foundRows = rs.getInt( 1 );
            }
            rs.close();
            ps.close();

            index = 1;
            if( foundRows == 0 ) {
                ps = con.prepareStatement( "INSERT INTO " + CONTRACT_PARAMETER_TYPE_BOOLEAN + " SET cid=?, pid=?, val=?" );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                ps.setBoolean( index++, value );
                changeRows = ps.executeUpdate();
                ps.close();
            }
            else {
                // The null-safe comparison again limits the update to a real change; value is
                // bound at positions 1 and 4.
                ps = con.prepareStatement( "UPDATE " + CONTRACT_PARAMETER_TYPE_BOOLEAN + " SET val=? WHERE cid=? AND pid=? AND NOT(val<=>?)" );
                ps.setBoolean( index++, value );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                ps.setBoolean( index++, value );
                changeRows = ps.executeUpdate();
                ps.close();
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        if( changeRows > 0 && checkParameterHistoryLogging( pid ) ) {
            updateFlagParamLog( cid, pid, value, userId );
        }
    }

    /**
     * Takes a Boolean so deleteFlagParam can pass null; null goes through setObject because
     * setBoolean takes a primitive and unboxing null would throw.
     */
    private void updateFlagParamLog( int cid, int pid, Boolean value, int userId ) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_BOOLEAN + "_log " + " SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement( query );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            if( value != null ) {
                ps.setBoolean( index++, value );
            }
            else {
                ps.setObject( index++, null );
            }
            ps.setInt( index++, userId );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the flag and logs the removal under user id 0.
     */
    public void deleteFlagParam( int cid, int pid ) {
        deleteFlagParam( cid, pid, 0 );
    }

    public void deleteFlagParam( int cid, int pid, int userId ) {
        if( deleteParam( 5, cid, pid ) > 0 ) {
            updateFlagParamLog( cid, pid, null, userId );
        }
    }

    /**
     * Returns null for a missing row or an error; a stored empty string is returned as is.
     */
    public String getStringParam( int cid, int pid ) {
        String result = null;

        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            query = "SELECT val FROM " + CONTRACT_PARAMETER_TYPE_STRING + " WHERE cid=? AND pid=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            rs = ps.executeQuery();
            if( rs.next() ) {
                result = rs.getString( 1 );
            }

            ps.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the phone value in two steps: the header row supplies the combined phones string plus
     * five blank placeholder items, then the stored items replace placeholders by their number.
     * Returns null when there is no header row, and in that case item rows are not read at all.
     */
    public ContractPhoneParamValue getPhoneParam( int cid, int pid ) {
        ContractPhoneParamValue value = null;
        ResultSet rs = null;
        PreparedStatement ps = null;

        StringBuffer query = new StringBuffer();
        try {
            query.append( "SELECT * FROM " );
            query.append( CONTRACT_PARAMETER_TYPE_PHONE );
            query.append( " WHERE cid=? AND pid=?" );
            ps = con.prepareStatement( query.toString() );
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            rs = ps.executeQuery();
            // If several header rows matched, each pass starts a fresh value, so the last row read
            // is the one returned.
            while( rs.next() ) {
                value = new ContractPhoneParamValue();
                value.setPhones( rs.getString( "value" ) );
                // The five placeholders give positions 0 to 4 for the item query to fill, so an
                // item that was never stored comes back with empty strings instead of being
                // absent.
                for( int i = 1; i <= 5; i++ ) {
                    PhoneParamItem item = new PhoneParamItem();
                    item.setPhone( "" );
                    item.setFormat( "" );
                    item.setComment( "" );
                    value.addPhoneItem( item );
                }
            }
            rs.close();
            ps.close();

            if( value != null ) {
                query = new StringBuffer();
                query.append( "SELECT * FROM " );
                query.append( CONTRACT_PARAMETER_TYPE_PHONE_ITEM );
                query.append( " WHERE cid=? AND pid=? ORDER BY n" );
                ps = con.prepareStatement( query.toString() );
                ps.setInt( 1, cid );
                ps.setInt( 2, pid );
                rs = ps.executeQuery();
                while( rs.next() ) {
                    // Item numbers are 1-based: n=3 removes the placeholder at index 2 and puts
                    // the filled item back at index 2, keeping the list order. Numbers 1 to 5 land
                    // on the placeholders created above.
                    int index = rs.getInt( "n" ) - 1;
                    PhoneParamItem item = value.removePhoneItem( index );
                    item.setPhone( rs.getString( "phone" ) );
                    item.setFormat( rs.getString( "format" ) );
                    item.setComment( rs.getString( "comment" ) );
                    value.addPhoneItem( index, item );
                }
                rs.close();
                ps.close();
            }
            return value;
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        // If the item query fails, the partly built value with its header and placeholders is
        // still returned rather than null.
        return value;
    }

    /**
     * @deprecated заменить на {@link #setStringParam(int, int, String, int)} 
     */
    @Deprecated
    public void setStringParam( int cid, int pid, String value ) {
        setStringParam( cid, pid, value, 0 );
    }

    /**
     * Stores a string parameter with the same count, insert-or-update and conditional log sequence
     * as the date setter.
     */
    public void setStringParam( int cid, int pid, String value, int userId ) {
        int changeRows = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            int index = 1;
            int foundRows = 0;

            ps = con.prepareStatement( "SELECT count(*) FROM " + CONTRACT_PARAMETER_TYPE_STRING + " WHERE cid=? AND pid=?" );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            rs = ps.executeQuery();

            while( rs.next() ) {
                foundRows = rs.getInt( 1 );
            }
            rs.close();
            ps.close();

            index = 1;
            if( foundRows == 0 ) {
                ps = con.prepareStatement( "INSERT INTO " + CONTRACT_PARAMETER_TYPE_STRING + " SET cid=?, pid=?, val=?" );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                ps.setString( index++, value );
                changeRows = ps.executeUpdate();
                ps.close();
            }
            else {
                // BINARY on both sides compares bytes, so a change in letter case alone, such as
                // "abc" to "Abc", still counts as a change under a case-insensitive collation. The
                // <=> keeps the comparison null-safe, so writing null over a stored string also
                // updates the row.
                ps = con.prepareStatement( "UPDATE " + CONTRACT_PARAMETER_TYPE_STRING + " SET val=? WHERE cid=? AND pid=? AND NOT(BINARY val<=> BINARY ?)" );
                ps.setString( index++, value );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                ps.setString( index++, value );
                changeRows = ps.executeUpdate();
                ps.close();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        if( changeRows > 0 && checkParameterHistoryLogging( pid ) ) {
            updateStringParamLog( cid, pid, value, userId );
        }
    }

    /**
     * deleteStringParam passes null as value to record the removal in the log.
     */
    private void updateStringParamLog( int cid, int pid, String value, int userId ) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_STRING + "_log " + " SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement( query );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            ps.setString( index++, value );
            ps.setInt( index++, userId );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * @deprecated заменить на {@link #deleteStringParam(int, int, int)}
     */
    @Deprecated
    public void deleteStringParam( int cid, int pid ) {
        deleteStringParam( cid, pid, 0 );
    }

    /**
     * Logs the removal without consulting the history flag, like the other delete methods.
     */
    public void deleteStringParam( int cid, int pid, int userId ) {
        if( deleteParam( 1, cid, pid ) > 0 ) {
            updateStringParamLog( cid, pid, null, userId );
        }
    }

    /**
     * @deprecated заменить на {@link #setContractRefParam(int, int, int, int)}  
     */
    @Deprecated
    public void setIntegerParam( int cid, int pid, int value, int userId ) {
        // Delegates to setContractRefParam, which writes the same type 8 table.
        setContractRefParam( cid, pid, value, userId );
    }

    /**
     * Stores an int in the type 8 table; getValuesForPids treats this value as a contract id and
     * shows that contract's title.
     */
    public void setContractRefParam( int cid, int pid, int value, int userId ) {
        int changeRows = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            int index = 1;
            int foundRows = 0;

            ps = con.prepareStatement( "SELECT count(*) FROM " + CONTRACT_PARAMETER_TYPE_INTEGER + " WHERE cid=? AND pid=?" );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            rs = ps.executeQuery();

            while( rs.next() ) {
                foundRows = rs.getInt( 1 );
            }
            rs.close();
            ps.close();

            index = 1;
            if( foundRows == 0 ) {
                ps = con.prepareStatement( "INSERT INTO " + CONTRACT_PARAMETER_TYPE_INTEGER + " SET cid=?, pid=?, val=?" );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                ps.setInt( index++, value );
                changeRows = ps.executeUpdate();
                ps.close();
            }
            else {
                // The null-safe comparison limits the update to a different value, so an unchanged
                // id writes no log row.
                ps = con.prepareStatement( "UPDATE " + CONTRACT_PARAMETER_TYPE_INTEGER + " SET val=? WHERE cid=? AND pid=? AND NOT(val<=>?)" );
                ps.setInt( index++, value );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                ps.setInt( index++, value );
                changeRows = ps.executeUpdate();
                ps.close();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        if( changeRows > 0 && checkParameterHistoryLogging( pid ) ) {
            updateIntegerParamLog( cid, pid, value, userId );
        }
    }

    /**
     * Returns null when no row exists or on error; a stored SQL NULL comes back as 0 because
     * getInt maps NULL to 0.
     */
    public Integer getContractRefParam( int cid, int pid ) {
        Integer result = null;

        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            query = "SELECT val FROM " + CONTRACT_PARAMETER_TYPE_INTEGER + " WHERE cid=? AND pid=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            rs = ps.executeQuery();

            if( rs.next() ) {
                result = rs.getInt( 1 );
            }
            ps.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Takes an Integer so deletions can pass null, which setInt could not accept.
     */
    private void updateIntegerParamLog( int cid, int pid, Integer value, int userId ) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_INTEGER + "_log " + " SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement( query );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            // value is null when the parameter is deleted
            if( value != null ) {
                ps.setInt( index++, value );
            }
            else {
                ps.setObject( index++, null );
            }
            ps.setInt( index++, userId );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * @deprecated заменить на {@link #deleteContractRefParam(int, int, int)}
     */
    @Deprecated
    public void deleteIntegerParam( int cid, int pid, int userId ) {
        deleteContractRefParam( cid, pid, userId );
    }

    /**
     * Removes the reference and logs a null value when a row was deleted.
     */
    public void deleteContractRefParam( int cid, int pid, int userId ) {
        if( deleteParam( 8, cid, pid ) > 0 ) {
            updateIntegerParamLog( cid, pid, null, userId );
        }
    }

    /**
     * Returns the id of the chosen entry of the list's _values table, or null when unset or on
     * error; a stored SQL NULL becomes 0.
     */
    public Integer getListParam( int cid, int pid ) {
        Integer result = null;

        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            query = "SELECT val FROM " + CONTRACT_PARAMETER_TYPE_LIST + " WHERE cid=? AND pid=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            rs = ps.executeQuery();
            if( rs.next() ) {
                result = new Integer( rs.getInt( 1 ) );
            }

            ps.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @deprecated заменить на {@link #setListParam(int, int, int, int)}
     */
    @Deprecated
    public void setListParam( int cid, int pid, int value ) {
        setListParam( cid, pid, value, 0 );
    }

    /**
     * Stores the chosen list entry id with the same count, insert-or-update and conditional log
     * sequence as the other setters.
     */
    public void setListParam( int cid, int pid, int value, int userId ) {
        int changeRows = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            int index = 1;
            int foundRows = 0;

            ps = con.prepareStatement( "SELECT count(*) FROM " + CONTRACT_PARAMETER_TYPE_LIST + " WHERE cid=? AND pid=?" );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            rs = ps.executeQuery();

            while( rs.next() ) {
                foundRows = rs.getInt( 1 );
            }
            rs.close();
            ps.close();

            index = 1;
            if( foundRows == 0 ) {
                ps = con.prepareStatement( "INSERT INTO " + CONTRACT_PARAMETER_TYPE_LIST + " SET cid=?, pid=?, val=?" );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                ps.setInt( index++, value );
                changeRows = ps.executeUpdate();
                ps.close();
            }
            else {
                ps = con.prepareStatement( "UPDATE " + CONTRACT_PARAMETER_TYPE_LIST + " SET val=? WHERE cid=? AND pid=? AND NOT(val<=>?)" );
                ps.setInt( index++, value );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                ps.setInt( index++, value );
                changeRows = ps.executeUpdate();
                ps.close();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        if( changeRows > 0 && checkParameterHistoryLogging( pid ) ) {
            updateListParamLog( cid, pid, value, userId );
        }
    }

    /**
     * Copies the entry's current title from the _values table into the log row next to its id, so
     * getParameterHistory can show the title as it was at the time of the change.
     */
    public void updateListParamLog( int cid, int pid, Integer value, int userId ) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            // The title stays empty when value is null, as for a deletion, or when the id has no
            // _values row.
            String title = "";
            if( value != null ) {
                query = "SELECT title FROM " + CONTRACT_PARAMETER_TYPE_LIST + "_values WHERE id=?";
                ps = con.prepareStatement( query );
                ps.setInt( 1, value );
                ResultSet rs = ps.executeQuery();
                if( rs.next() ) {
                    title = rs.getString( 1 );
                }
                ps.close();
            }

            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_LIST + "_log " + " SET cid=?, pid=?, val=?, title=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement( query );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            // setObject lets a null id be written for deletions.
            ps.setObject( index++, value );
            ps.setString( index++, title );
            ps.setInt( index++, userId );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * @deprecated заменить на {@link #deleteListParam(int, int, int)}
     */
    @Deprecated
    public void deleteListParam( int cid, int pid ) {
        deleteListParam( cid, pid, 0 );
    }

    public void deleteListParam( int cid, int pid, int userId ) {
        if( deleteParam( 7, cid, pid ) > 0 ) {
            updateListParamLog( cid, pid, null, userId );
        }
    }

    /**
     * Sets bit number group in the contract's gr bitmask with a bitwise OR and leaves the other
     * bits alone; group 3 ORs in 8 (1<<3), and setting a bit that is already on changes nothing.
     */
    public void setGroup( int cid, int group ) {
        try {
            String query = "UPDATE contract SET gr=gr|(1<<?) WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setLong( 1, group );
            ps.setInt( 2, cid );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Clears bit number group with gr AND NOT (1<<group); for group 3 and gr 13 (binary 1101) the
     * result is 5 (0101).
     */
    public void unsetGroup( int cid, int group ) {
        try {
            String query = "UPDATE contract SET gr=gr&~(1<<?) WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setLong( 1, group );
            ps.setInt( 2, cid );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the email table and falls back to the string table for the same cid and pid,
     * returning null when neither has a row.
     */
    public String getEmailFromParam( int cid, int pid ) {
        ContractEmailParamValue mailParam = getEmailParam( cid, pid );
        if( mailParam != null ) {
            return mailParam.getEmail();
        }
        return getStringParam( cid, pid );
    }

    /**
     * Reads the row id along with the address; that id links the row to its entries in the _mail
     * table.
     */
    public ContractEmailParamValue getEmailParam( int cid, int pid ) {
        ContractEmailParamValue result = null;

        String query = null;
        PreparedStatement ps = null;

        try {
            query = "SELECT id, email FROM " + CONTRACT_PARAMETER_TYPE_EMAIL + " WHERE cid=? AND pid=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            ResultSet rs = ps.executeQuery();
            if( rs.next() ) {
                result = new ContractEmailParamValue();
                result.setEmailId( rs.getInt( "id" ) );
                result.setEmail( rs.getString( "email" ) );
            }
            ps.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @deprecated заменить на {@link #setEmailParam(int, int, ContractEmailParamValue, boolean, int)}
     */
    @Deprecated
    public void setEmailParam( int cid, int pid, String email, String name, String comment ) {
        // Loads the existing row first so the update keeps its email id, then saves without
        // touching the mail links and logs under user id 0.
        ContractEmailParamValue value = getEmailParam( cid, pid );
        if( value == null ) {
            value = new ContractEmailParamValue();
        }
        value.setEmail( email );
        setEmailParam( cid, pid, value, false, 0 );
    }

    /**
     * @deprecated заменить на {@link #setEmailParam(int, int, ContractEmailParamValue, boolean, int)}
     */
    @Deprecated
    public void setEmailParam( int cid, int pid, ContractEmailParamValue value, boolean mailsUpdate ) {
        setEmailParam( cid, pid, value, mailsUpdate, 0 );
    }

    /**
     * Does nothing for a null value. Otherwise updates or inserts the address row, optionally
     * replaces the linked mail ids, and logs only when the address row changed, so a change to the
     * mail set alone leaves no log row.
     */
    public void setEmailParam( int cid, int pid, ContractEmailParamValue value, boolean mailsUpdate, int userId ) {
        if( value != null ) {
            try {
                int foundRows = 0;
                int changeRows = 0;
                String query = null;

                PreparedStatement ps = null;

                query = "SELECT count(*) FROM " + CONTRACT_PARAMETER_TYPE_EMAIL + " WHERE cid=? AND pid=?";
                ps = con.prepareStatement( query );
                ps.setInt( 1, cid );
                ps.setInt( 2, pid );
                ResultSet rs = ps.executeQuery();
                if( rs.next() ) {
                    foundRows = rs.getInt( 1 );
                }
                rs.close();
                ps.close();
                if( foundRows > 0 ) {
                    // With <> a NULL on either side matches no row, unlike the <=> comparison the
                    // other setters use; an unchanged address gives changeRows 0.
                    query = "UPDATE " + CONTRACT_PARAMETER_TYPE_EMAIL + " SET email=? WHERE cid=? AND pid=? AND email<>?";
                    ps = con.prepareStatement( query );
                    ps.setString( 1, value.getEmail() );
                    ps.setInt( 2, cid );
                    ps.setInt( 3, pid );
                    ps.setString( 4, value.getEmail() );
                    changeRows = ps.executeUpdate();
                    ps.close();
                }
                else {
                    query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_EMAIL + " SET cid=?, pid=?, email=?";
                    // RETURN_GENERATED_KEYS lets ServerUtils.lastInsertId read the new row id,
                    // which is stored back into value so the mail links below and the caller's
                    // object carry it.
                    ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
                    ps.setInt( 1, cid );
                    ps.setInt( 2, pid );
                    ps.setString( 3, value.getEmail() );
                    changeRows = ps.executeUpdate();
                    value.setEmailId( ServerUtils.lastInsertId( ps ) );
                    ps.close();
                }

                if( mailsUpdate ) {
                    // An id of 0 or less skips clearing old links, since no existing row could be
                    // referenced.
                    if( value.getEmailId() > 0 ) {
                        query = "DELETE FROM " + CONTRACT_PARAMETER_TYPE_EMAIL + "_mail WHERE eid=?";

                        ps = con.prepareStatement( query );
                        ps.setInt( 1, value.getEmailId() );
                        ps.executeUpdate();
                        ps.close();
                    }
                    // One statement serves every mail id: position 1 stays bound to the email id
                    // and only position 2 changes per execution, so an empty mail set simply
                    // leaves no links.
                    query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_EMAIL + "_mail ( eid, mailid ) VALUES ( ?, ? )";
                    ps = con.prepareStatement( query );
                    ps.setInt( 1, value.getEmailId() );
                    for( int mailId : value.getMailSet() ) {
                        ps.setInt( 2, mailId );
                        ps.executeUpdate();
                    }
                    ps.close();
                }
                if( changeRows > 0 && checkParameterHistoryLogging( pid ) ) {
                    updateEmailParamLog( cid, pid, value, userId );
                }
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs only the address string; a null value throws inside the try and is printed, so no row
     * is written.
     */
    public void updateEmailParamLog( int cid, int pid, ContractEmailParamValue value, int userId ) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_EMAIL + "_log " + " SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement( query );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            ps.setString( index++, value.getEmail() );
            ps.setInt( index++, userId );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when no row exists or on error; the numeric columns come back as 0 when stored
     * as NULL, because getInt is used.
     */
    public ContractAddressParamValue getAddressParam( int cid, int pid ) {
        ContractAddressParamValue result = null;

        String query = null;
        PreparedStatement ps = null;

        try {
            query = "SELECT * FROM " + CONTRACT_PARAMETER_TYPE_ADDRESS + " WHERE cid=? AND pid=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            ResultSet rs = ps.executeQuery();
            if( rs.next() ) {
                result = new ContractAddressParamValue();
                result.setHouseId( rs.getInt( "hid" ) );
                result.setPod( rs.getInt( "pod" ) );
                result.setFlat( rs.getString( "flat" ) );
                result.setRoom( rs.getString( "room" ) );
                result.setFloor( rs.getInt( "floor" ) );
                result.setAddress( rs.getString( "address" ) );
                result.setComment( rs.getString( "comment" ) );
            }

            ps.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @deprecated заменить на {@link #setAddressParam(int, int, ContractAddressParamValue, int)}
     */
    @Deprecated
    public void setAddressParam( int cid, int pid, ContractAddressParamValue value ) {
        setAddressParam( cid, pid, value, 0 );
    }

    /**
     * Stores an address parameter and logs its free-text address when a row changed and history is
     * on for pid.
     */
    public void setAddressParam( int cid, int pid, ContractAddressParamValue value, int userId ) {
        String query = null;
        PreparedStatement ps = null;
        int changeRows = 0;

        try {
            int foundRows = 0;

            ps = con.prepareStatement( "SELECT count(*) FROM " + CONTRACT_PARAMETER_TYPE_ADDRESS + " WHERE cid=? AND pid=?" );
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            ResultSet rs = ps.executeQuery();
            if( rs.next() ) {
                foundRows = rs.getInt( 1 );
            }
            rs.close();
            ps.close();

            if( foundRows > 0 ) {
                // Each column is compared with !=, so the update runs only when at least one field
                // differs. setAddressPs binds the seven new values at positions 1 to 7, cid and
                // pid take 8 and 9, and a second call binds the same seven values at 10 to 16 for
                // the comparison.
                query = "UPDATE " + CONTRACT_PARAMETER_TYPE_ADDRESS + " SET hid=?, pod=?, flat=?, room=?, floor=?, address=?, comment=?" + " WHERE cid=? AND pid=?" + " AND " + " (" + "hid!=? OR pod!=? OR flat!=? OR room!=? OR floor!=? OR address!=? OR comment!=?" + ")";
                ps = con.prepareStatement( query );
                int index = 1;
                index = setAddressPs( value, ps, index );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                setAddressPs( value, ps, index );
                changeRows = ps.executeUpdate();
            }
            else {
                // The column order here is the seven address fields followed by cid and pid,
                // matching the order in which setAddressPs and the two setInt calls bind them.
                query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_ADDRESS + " SET hid=?, pod=?, flat=?, room=?, floor=?, address=?, comment=?, cid=?, pid=?";
                ps = con.prepareStatement( query );
                int index = 1;
                index = setAddressPs( value, ps, index );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                changeRows = ps.executeUpdate();
            }
            // A null value throws inside setAddressPs; the exception is printed and nothing is
            // written or logged.
            ps.close();

            if( changeRows > 0 && checkParameterHistoryLogging( pid ) ) {
                updateAddressParamLog( cid, pid, value, userId );
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Only the free-text address column reaches the log, not the house id, entrance, flat or other
     * fields; null marks a deletion.
     */
    private void updateAddressParamLog( int cid, int pid, ContractAddressParamValue value, int userId ) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_ADDRESS + "_log " + " SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement( query );
            ps.setInt( index++, cid );
            ps.setInt( index++, pid );
            if( value != null ) {
                ps.setString( index++, value.getAddress() );
            }
            else {
                ps.setObject( index++, null );
            }
            ps.setInt( index++, userId );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the seven address fields in the fixed order both statements use, starting at index,
     * and returns the next free index (index + 7) so the caller can keep binding after them.
     */
    private int setAddressPs( ContractAddressParamValue value, PreparedStatement ps, int index ) throws SQLException {
        ps.setInt( index++, value.getHouseId() );
        ps.setInt( index++, value.getPod() );
        ps.setString( index++, value.getFlat() );
        ps.setString( index++, value.getRoom() );
        ps.setInt( index++, value.getFloor() );
        ps.setString( index++, value.getAddress() );
        ps.setString( index++, value.getComment() );
        return index;
    }

    /**
     * @deprecated заменить на {@link #deleteAddressParam(int, int, int)}
     */
    @Deprecated
    public void deleteAddressParam( int cid, int pid ) {
        // This overload removes the row without writing any log row.
        deleteParam( 2, cid, pid );
    }

    /**
     * Logs a null address when a row was removed, without consulting the history flag.
     */
    public void deleteAddressParam( int cid, int pid, int userId ) {
        if( deleteParam( 2, cid, pid ) > 0 ) {
            updateAddressParamLog( cid, pid, null, userId );
        }
    }

    /**
     * Writes a phone parameter: the header row holds the combined phones string, and items are
     * stored under 1-based positions n. changeRows is a boolean OR-ed over every statement, so any
     * single insert, update or delete leads to one log row for the whole value. A null value does
     * nothing.
     */
    public void updatePhoneParam( int cid, int pid, ContractPhoneParamValue value, int userId ) {
        if( value != null ) {
            boolean changeRows = false;
            ResultSet rs = null;
            PreparedStatement ps = null;

            try {
                int index = 1;
                int foundRows = 0;

                ps = con.prepareStatement( "SELECT count(*) FROM " + CONTRACT_PARAMETER_TYPE_PHONE + " WHERE cid=? AND pid=?" );
                ps.setInt( index++, cid );
                ps.setInt( index++, pid );
                rs = ps.executeQuery();

                while( rs.next() ) {
                    foundRows = rs.getInt( 1 );
                }
                rs.close();
                ps.close();

                String query = null;
                // First save: the header plus every item of the value, numbered 1, 2, 3 in
                // iteration order, blank items included.
                if( foundRows == 0 ) {
                    index = 1;
                    query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_PHONE + " SET pid=?, cid=?, value=?";
                    ps = con.prepareStatement( query );
                    ps.setInt( index++, pid );
                    ps.setInt( index++, cid );
                    ps.setString( index++, value.getPhones() );
                    changeRows = ps.executeUpdate() > 0;
                    ps.close();

                    index = 1;
                    query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM + " SET pid=?, cid=?, n=?, phone=?, format=?, comment=?";
                    ps = con.prepareStatement( query );
                    ps.setInt( index++, pid );
                    ps.setInt( index++, cid );
                    int n = 1;
                    // The value is iterated directly, and n numbers the items in that order, the
                    // same numbering getPhoneParam reads back.
                    for( PhoneParamItem item : value ) {
                        index = 3;
                        ps.setInt( index++, n++ );
                        ps.setString( index++, item.getPhone() );
                        ps.setString( index++, item.getFormat() );
                        ps.setString( index++, item.getComment() );
                        // executeUpdate sits on the left of || so it always runs, and changeRows
                        // stays true once any statement changed a row.
                        changeRows = ps.executeUpdate() > 0 || changeRows;
                    }
                    ps.close();
                }
                else {
                    index = 1;
                    // value<>? updates the header only when the phones string differs.
                    query = "UPDATE " + CONTRACT_PARAMETER_TYPE_PHONE + " SET value=? WHERE pid=? AND cid=? AND value<>?";
                    ps = con.prepareStatement( query );
                    ps.setString( index++, value.getPhones() );
                    ps.setInt( index++, pid );
                    ps.setInt( index++, cid );
                    ps.setString( index++, value.getPhones() );
                    changeRows = ps.executeUpdate() > 0;
                    ps.close();

                    index = 1;
                    // Stored items are keyed by n so each position of the new value can be
                    // compared with what is already saved.
                    Map<Integer, String[]> phoneInfoMap = new HashMap<Integer, String[]>();
                    query = "SELECT * FROM " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM + " WHERE pid=? AND cid=?";
                    ps = con.prepareStatement( query );
                    ps.setInt( index++, pid );
                    ps.setInt( index++, cid );
                    rs = ps.executeQuery();
                    while( rs.next() ) {
                        String[] phoneInfo = { rs.getString( "phone" ), rs.getString( "format" ), rs.getString( "comment" ) };
                        phoneInfoMap.put( rs.getInt( "n" ), phoneInfo );
                    }
                    rs.close();
                    ps.close();

                    int n = 1;
                    // For each position n: an item passing checkPhone with no stored row is
                    // inserted, a stored row whose new item fails checkPhone is deleted, and both
                    // present leads to a conditional update; neither present does nothing. Stored
                    // positions beyond the value's item count are not visited and stay as they
                    // are.
                    for( PhoneParamItem item : value ) {
                        String[] phoneInfo = phoneInfoMap.get( n );
                        if( phoneInfo == null && item.checkPhone() ) {
                            index = 1;
                            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM + " SET pid=?, cid=?, n=?, phone=?, format=?, comment=?";
                            ps = con.prepareStatement( query );
                            ps.setInt( index++, pid );
                            ps.setInt( index++, cid );
                            ps.setInt( index++, n );
                            ps.setString( index++, item.getPhone() );
                            ps.setString( index++, item.getFormat() );
                            ps.setString( index++, item.getComment() );
                            changeRows = ps.executeUpdate() > 0 || changeRows;
                            ps.close();
                        }
                        else if( phoneInfo != null && !item.checkPhone() ) {
                            index = 1;
                            query = "DELETE FROM " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM + " WHERE pid=? AND cid=? AND n=?";
                            ps = con.prepareStatement( query );
                            ps.setInt( index++, pid );
                            ps.setInt( index++, cid );
                            ps.setInt( index++, n );
                            changeRows = ps.executeUpdate() > 0 || changeRows;
                            ps.close();
                        }
                        else if( phoneInfo != null && item.checkPhone() ) {
                            index = 1;
                            // The null-safe comparisons limit the update to a real change in
                            // phone, format or comment, so an unchanged item does not set
                            // changeRows.
                            query = "UPDATE " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM + " SET phone=?, format=?, comment=? WHERE pid=? AND cid=? AND n=?" + " AND ( not phone<=>? OR not format<=>? OR not comment<=>? )";
                            ps = con.prepareStatement( query );
                            ps.setString( index++, item.getPhone() );
                            ps.setString( index++, item.getFormat() );
                            ps.setString( index++, item.getComment() );
                            ps.setInt( index++, pid );
                            ps.setInt( index++, cid );
                            ps.setInt( index++, n );
                            ps.setString( index++, item.getPhone() );
                            ps.setString( index++, item.getFormat() );
                            ps.setString( index++, item.getComment() );
                            changeRows = ps.executeUpdate() > 0 || changeRows;
                            ps.close();
                        }
                        n++;
                    }
                }
            }
            catch( Exception ex ) {
                ex.printStackTrace();
            }
            // A failure part way leaves changeRows as it was, so statements that succeeded before
            // the error are still logged.
            if( changeRows && checkParameterHistoryLogging( pid ) ) {
                updatePhoneParamLog( cid, pid, value, userId );
            }
        }
    }

    /**
     * Logs both the phones string and value.getData(); for a deletion both columns get null.
     */
    private void updatePhoneParamLog( int cid, int pid, ContractPhoneParamValue value, int userId ) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_PHONE + "_log SET pid=?, cid=?, val=?, data=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement( query );
            ps.setInt( index++, pid );
            ps.setInt( index++, cid );
            if( value != null ) {
                ps.setString( index++, value.getPhones() );
                ps.setString( index++, value.getData() );
            }
            else {
                ps.setString( index++, null );
                ps.setString( index++, null );
            }
            ps.setInt( index++, userId );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * deleteParam for type 9 also removes the item rows and adds them to its count, so a deletion
     * is logged even when only item rows existed.
     */
    public void deletePhoneParam( int cid, int pid, int userId ) {
        if( deleteParam( 9, cid, pid ) > 0 ) {
            updatePhoneParamLog( cid, pid, null, userId );
        }
    }

    /**
     * Removes every parameter of one type for a contract across all pids, the phone items as well
     * for type 9, and then the matching log rows; none of these removals is logged.
     */
    public void deleteParamForContract( int parameterTypeId, int contractId ) {
        deleteParamForContract( getTableName( parameterTypeId ), contractId );
        if( parameterTypeId == 9 ) {
            deleteParamForContract( CONTRACT_PARAMETER_TYPE_PHONE_ITEM, contractId );
        }
        deleteParamLogForContract( parameterTypeId, contractId );
    }

    /**
     * Clears the history of every parameter of the type for the contract.
     */
    public void deleteParamLogForContract( int parameterTypeId, int contractId ) {
        deleteParamForContract( getTableName( parameterTypeId ) + "_log", contractId );
    }

    /**
     * Removes one parameter from every contract, with its phone items for type 9; the log table is
     * left alone and deleteParamLog clears it separately.
     */
    public void deleteParam( int type, int pid ) {
        try {
            PreparedStatement ps = null;

            ps = con.prepareStatement( "DELETE FROM " + getTableName( type ) + " WHERE pid=?" );
            ps.setInt( 1, pid );
            ps.executeUpdate();
            ps.close();
            if( type == 9 ) {
                ps = con.prepareStatement( "DELETE FROM " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM + " WHERE pid=?" );
                ps.setInt( 1, pid );
                ps.executeUpdate();
                ps.close();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the history of one parameter across every contract.
     */
    public void deleteParamLog( int parameterTypeId, int pid ) {
        try {
            PreparedStatement ps = null;

            ps = con.prepareStatement( "DELETE FROM " + getTableName( parameterTypeId ) + "_log WHERE pid=?" );
            ps.setInt( 1, pid );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all rows of cid from the given table; an error is printed, so the caller's remaining
     * deletions still run.
     */
    private void deleteParamForContract( String tableName, int cid ) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            query = "DELETE FROM " + tableName + " WHERE cid=?";
            ps = con.prepareStatement( query );
            ps.setInt( index++, cid );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns how many rows were deleted for cid and pid, adding the phone item rows for type 9,
     * or 0 when the first delete fails; the public delete methods log only when this is positive.
     * If the main delete succeeded and the item delete failed, the count of the main delete is
     * still returned.
     */
    private int deleteParam( int parameterTypeId, int contractId, int pid ) {
        int updateRows = 0;
        try {
            PreparedStatement ps = null;

            ps = con.prepareStatement( "DELETE FROM " + getTableName( parameterTypeId ) + " WHERE cid=? AND pid=?" );
            ps.setInt( 1, contractId );
            ps.setInt( 2, pid );
            updateRows = ps.executeUpdate();
            ps.close();
            if( parameterTypeId == 9 ) {
                ps = con.prepareStatement( "DELETE FROM " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM + " WHERE cid=? AND pid=?" );
                ps.setInt( 1, contractId );
                ps.setInt( 2, pid );
                updateRows += ps.executeUpdate();
                ps.close();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return updateRows;
    }

    /**
     * Reads the type's log table for one parameter, oldest first. Each entry carries the value as
     * text, the change time and the user name; the LEFT JOIN leaves the name null when user_id
     * matches no row in user.
     */
    public List<ParameterHistoryEntry> getParameterHistory( int cid, int pid, int parameterTypeId ) {
        List<ParameterHistoryEntry> result = new ArrayList<ParameterHistoryEntry>();
        try {
            // Columns are read by position: 1 is the value expression, 2 is dt_change and 3 is
            // user.name.
            String query = "SELECT " + getValueSelect( parameterTypeId ) + ", log.dt_change, user.name " + " FROM " + getTableName( parameterTypeId ) + "_log AS log " + " LEFT JOIN user ON log.user_id=user.id " + " WHERE log.cid=? AND log.pid=? " + " ORDER BY log.dt_change";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );
            ResultSet rs = ps.executeQuery();
            while( rs.next() ) {
                ParameterHistoryEntry entry = new ParameterHistoryEntry();
                entry.setValue( rs.getString( 1 ) );
                entry.setDate( TimeUtils.convertTimestampToDate( rs.getTimestamp( 2 ) ) );
                entry.setUser( rs.getString( 3 ) );
                result.add( entry );
            }
            rs.close();
            ps.close();
            return result;
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike most methods here, this one lets SQLException reach the caller.
     */
    public void clearParameterHistory( int cid, int pid, int parameterTypeId ) throws SQLException {
        String sql = "DELETE FROM " + getTableName( parameterTypeId ) + "_log WHERE cid=? AND pid=?";
        PreparedStatement ps = con.prepareStatement( sql );
        ps.setInt( 1, cid );
        ps.setInt( 2, pid );
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Any type other than 9 is appended to the prefix without a range check, for example 7 gives
     * contract_parameter_type_7; 9 maps to the phone table.
     */
    public String getTableName( int parameterTypeId ) {
        String tableName = "contract_parameter_type_" + parameterTypeId;
        if( parameterTypeId == 9 ) {
            tableName = CONTRACT_PARAMETER_TYPE_PHONE;
        }
        return tableName;
    }

    /**
     * Returns the addresses of all email parameters of the contract regardless of pid, in the
     * order the database returns them; SQLException goes to the caller.
     */
    public List<String> getEmailParameterByContractId( int contractId ) throws SQLException {
        List<String> list = new ArrayList<String>();
        StringBuffer query = new StringBuffer();
        query.append( "SELECT " );
        query.append( " email " );
        query.append( " FROM " );
        query.append( CONTRACT_PARAMETER_TYPE_EMAIL );
        query.append( " WHERE " );
        query.append( "cid=?" );
        PreparedStatement ps = con.prepareStatement( query.toString() );
        ps.setInt( 1, contractId );
        ResultSet rs = ps.executeQuery();
        while( rs.next() ) {
            list.add( rs.getString( 1 ) );
        }
        rs.close();
        ps.close();
        return list;
    }

    /**
     * Lists pid and title for each row of tableName belonging to the contract, optionally only
     * rows whose columnName is not empty and only pids in a comma-separated list. The LEFT JOIN
     * gives a null title for a pid without a definition row.
     */
    public List<IdTitle> getAllParams( int cid, boolean filled, String tableName, String columnName, String pids ) {
        List<IdTitle> result = new ArrayList<IdTitle>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append( "SELECT param.pid, pref.title" );
            query.append( " FROM " );
            // Table and column names cannot be bound as statement parameters, so both pass through
            // quoteIdentifier.
            query.append( quoteIdentifier( tableName ) );
            query.append( " AS param LEFT JOIN contract_parameters_pref AS pref ON param.pid=pref.id " );
            query.append( " WHERE param.cid=?" );
            if( filled ) {
                query.append( " AND param." );
                query.append( quoteIdentifier( columnName ) );
                // <>'' also drops NULL values, because a comparison with NULL is never true.
                query.append( " <>''" );
            }
            List<Integer> pidList = new ArrayList<Integer>();
            // A list such as "3, 5" is split, trimmed and parsed into [3, 5], giving IN (?,?)
            // bound from position 2 after cid. A non-numeric part, an empty string included,
            // throws NumberFormatException, which is caught and leaves the list empty.
            if( pids != null ) {
                for( String part : pids.split( "," ) ) {
                    pidList.add( Integer.parseInt( part.trim() ) );
                }
                query.append( " AND param.pid IN (" );
                for( int i = 0; i < pidList.size(); i++ ) {
                    if( i > 0 ) {
                        query.append( "," );
                    }
                    query.append( "?" );
                }
                query.append( ")" );
            }
            ps = con.prepareStatement( query.toString() );
            int index = 1;
            ps.setInt( index++, cid );
            for( Integer pid : pidList ) {
                ps.setInt( index++, pid );
            }
            rs = ps.executeQuery();
            while( rs.next() ) {
                result.add( new IdTitle( rs.getInt( "pid" ), rs.getString( "pref.title" ) ) );
            }
            rs.close();
            ps.close();

            return result;
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Wraps name in backticks and doubles each backtick inside, so a`b becomes `a``b` and the text
     * stays a single identifier.
     */
    private static String quoteIdentifier( String name ) {
        return "`" + name.replace( "`", "``" ) + "`";
    }

    /**
     * Passes each of the ten parameter tables to TableCopier.copyRecord with the same where clause
     * and column values; the log and _mail tables are not among them. An exception stops at the
     * failing table, and copies made before it are kept because this method does not roll back.
     */
    public void copyContractParams( String where, Map<String, ColumnValue> valuesPairs ) {
        TableCopier copier = new TableCopier( con );
        try {
            copier.copyRecord( CONTRACT_PARAMETER_TYPE_STRING, where, valuesPairs );
            copier.copyRecord( CONTRACT_PARAMETER_TYPE_ADDRESS, where, valuesPairs );
            copier.copyRecord( CONTRACT_PARAMETER_TYPE_EMAIL, where, valuesPairs );
            copier.copyRecord( CONTRACT_PARAMETER_TYPE_SERVICING_PERSON, where, valuesPairs );
            copier.copyRecord( CONTRACT_PARAMETER_TYPE_BOOLEAN, where, valuesPairs );
            copier.copyRecord( CONTRACT_PARAMETER_TYPE_DATE, where, valuesPairs );
            copier.copyRecord( CONTRACT_PARAMETER_TYPE_LIST, where, valuesPairs );
            copier.copyRecord( CONTRACT_PARAMETER_TYPE_INTEGER, where, valuesPairs );
            copier.copyRecord( CONTRACT_PARAMETER_TYPE_PHONE, where, valuesPairs );
            copier.copyRecord( CONTRACT_PARAMETER_TYPE_PHONE_ITEM, where, valuesPairs );
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * For list parameters the history shows id and title together: val 12 with title "Gold"
     * becomes "[id=12] Gold", and a null title gives "[id=12] ". A deletion row with null val
     * yields null, since CONCAT returns NULL when any argument is NULL. Other types show log.val
     * unchanged.
     */
    private String getValueSelect( int parameterType ) {
        String title = "log.val as value";
        if( parameterType == 7 ) {
            title = "concat( '[id=', CAST(log.val AS CHAR), '] ', IF(ISNULL(log.title),'',log.title) ) as value";
        }
        return title;
    }

    /**
     * Returns display strings for the given pids of one contract, keyed by pid in the order of
     * pids, leaving out pids without a value. Each type's table is queried at most once per call,
     * on the first pid of that type, and kept in a local map for later pids. If getParamTypeId
     * throws for a pid, the loop stops and the values collected so far are returned.
     */
    public HashMap<Integer, String> getValuesForPids( List<Integer> pids, int cid ) {
        Map<Integer, String> dataType1 = null;
        Map<Integer, String> dataType2 = null;
        Map<Integer, String> dataType3 = null;
        Map<Integer, Hashtable<String, Integer>> dataType4 = null;
        Map<String, String> directory = null;
        Map<Integer, String> dataType5 = null;
        Map<Integer, Date> dataType6 = null;
        Map<Integer, String> dataType7 = null;
        Map<Integer, String> dataType8 = null;
        Map<Integer, String> dataType9 = null;

        // LinkedHashMap keeps insertion order, which follows pids; a repeated pid rewrites its
        // entry in its first position.
        HashMap<Integer, String> values = new LinkedHashMap<Integer, String>();
        try {
            for( Integer pid : pids ) {
                String value = null;
                // A type number with no case leaves value null, so the pid is skipped.
                switch( getParamTypeId( pid ) ) {
                    case 1:
                        if( dataType1 == null ) {
                            dataType1 = new HashMap<Integer, String>();
                            PreparedStatement ps = con.prepareStatement( "SELECT pid, val FROM contract_parameter_type_1 WHERE cid=?" );
                            ps.setInt( 1, cid );
                            ResultSet rs = ps.executeQuery();
                            while( rs.next() ) {
                                dataType1.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
                            }
                            rs.close();
                            ps.close();
                        }
                        value = dataType1.get( pid );
                        break;
                    case 2:
                        if( dataType2 == null ) {
                            dataType2 = new HashMap<Integer, String>();
                            PreparedStatement ps = con.prepareStatement( "SELECT pid, address FROM contract_parameter_type_2 WHERE cid=?" );
                            ps.setInt( 1, cid );
                            ResultSet rs = ps.executeQuery();
                            while( rs.next() ) {
                                dataType2.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
                            }
                            rs.close();
                            ps.close();
                        }
                        value = dataType2.get( pid );
                        break;
                    case 3:
                        if( dataType3 == null ) {
                            dataType3 = new HashMap<Integer, String>();
                            PreparedStatement ps = con.prepareStatement( "SELECT pid, email FROM contract_parameter_type_3 WHERE cid=?" );
                            ps.setInt( 1, cid );
                            ResultSet rs = ps.executeQuery();
                            while( rs.next() ) {
                                dataType3.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
                            }
                            ps.close();
                        }
                        value = dataType3.get( pid );
                        if( value != null && !value.isEmpty() ) {
                            // Multi-line addresses are joined onto one line: "a\nb" becomes "a;
                            // b".
                            value = value.replaceAll( "\n", "; " );
                        }
                        break;
                    case 4:
                        // Builds a per-pid tally of how often each val2 occurs: rows with val2 5,
                        // 5 and 7 give {5=2, 7=1}.
                        if( dataType4 == null ) {
                            dataType4 = new HashMap<Integer, Hashtable<String, Integer>>();
                            PreparedStatement ps = con.prepareStatement( "SELECT pid, val1, val2 FROM contract_parameter_type_4 WHERE cid=?" );
                            ps.setInt( 1, cid );
                            ResultSet rs = ps.executeQuery();
                            while( rs.next() ) {
                                Integer pd = new Integer( rs.getInt( 1 ) );
                                String val2 = rs.getString( 3 );
                                Hashtable<String, Integer> val = dataType4.get( pd );
                                if( val == null ) {
                                    val = new Hashtable<String, Integer>();
                                    val.put( val2, new Integer( 1 ) );
                                    dataType4.put( pd, val );
                                }
                                else {
                                    Integer integ = val.get( val2 );
                                    val.put( val2, new Integer( ( integ == null ) ? 1 : integ.intValue() + 1 ) );
                                }
                            }
                            ps.close();
                        }
                        // The directory is loaded once per call and maps id to title, both read as
                        // strings, so it is looked up with the val2 strings collected above.
                        if( directory == null ) {
                            directory = new HashMap<String, String>();
                            PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM contract_parameter_type_4_directory" );
                            ResultSet rs = ps.executeQuery();
                            while( rs.next() ) {
                                directory.put( rs.getString( 1 ), rs.getString( 2 ) );
                            }
                            rs.close();
                            ps.close();
                        }
                        // Renders "title: count" pairs joined by "; ", for example "A: 2; B: 1". A
                        // val2 with no directory title is left out, and because Hashtable
                        // iteration order is not defined the pair order can vary. A pid whose
                        // titles are all missing gets an empty string, which is still added.
                        Hashtable<String, Integer> val = dataType4.get( pid );
                        if( val != null ) {
                            StringBuilder buf = new StringBuilder();
                            for( Map.Entry<String, Integer> ent : val.entrySet() ) {
                                String title = directory.get( ent.getKey() );
                                Integer integ = ent.getValue();
                                if( title != null && integ != null ) {
                                    if( buf.length() > 0 ) {
                                        buf.append( "; " );
                                    }
                                    buf.append( title );
                                    buf.append( ": " );
                                    buf.append( integ.intValue() );
                                }
                            }
                            value = buf.toString();
                        }
                        break;
                    case 5:
                        if( dataType5 == null ) {
                            dataType5 = new HashMap<Integer, String>();
                            PreparedStatement ps = con.prepareStatement( "SELECT pid, val FROM contract_parameter_type_5 WHERE cid=?" );
                            ps.setInt( 1, cid );
                            ResultSet rs = ps.executeQuery();
                            while( rs.next() ) {
                                // The flag is returned as the text getString produces for the
                                // column, not as a Boolean.
                                dataType5.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
                            }
                            rs.close();
                            ps.close();
                        }
                        value = dataType5.get( pid );
                        break;
                    case 6:
                        if( dataType6 == null ) {
                            dataType6 = new HashMap<Integer, Date>();
                            PreparedStatement ps = con.prepareStatement( "SELECT pid, val FROM contract_parameter_type_6 WHERE cid=?" );
                            ps.setInt( 1, cid );
                            ResultSet rs = ps.executeQuery();
                            while( rs.next() ) {
                                // Null dates are skipped, so those pids get no entry; the rest are
                                // formatted as dd.MM.yyyy.
                                if( rs.getDate( 2 ) != null ) {
                                    dataType6.put( new Integer( rs.getInt( 1 ) ), rs.getDate( 2 ) );
                                }
                            }
                            ps.close();
                        }
                        if( dataType6.containsKey( pid ) ) {
                            value = TimeUtils.format( dataType6.get( pid ), "dd.MM.yyyy" );
                        }
                        break;
                    case 7:
                        if( dataType7 == null ) {
                            dataType7 = new HashMap<Integer, String>();
                            // LEFT JOIN to the _values table: a missing or blank title is recorded
                            // as "-1", so the pid still gets a value.
                            PreparedStatement ps = con.prepareStatement( "SELECT t1.pid, t2.title" + " FROM contract_parameter_type_7 AS t1" + " LEFT JOIN contract_parameter_type_7_values AS t2 ON t1.val=t2.id" + " WHERE t1.cid=?" );
                            ps.setInt( 1, cid );
                            ResultSet rs = ps.executeQuery();
                            while( rs.next() ) {
                                String v = rs.getString( "t2.title" );
                                if( Utils.notBlankString( v ) ) {
                                    dataType7.put( new Integer( rs.getInt( "t1.pid" ) ), v );
                                }
                                else {
                                    dataType7.put( new Integer( rs.getInt( "t1.pid" ) ), "-1" );
                                }
                            }
                            ps.close();
                        }
                        value = dataType7.get( pid );
                        break;
                    case 8:
                        if( dataType8 == null ) {
                            dataType8 = new HashMap<Integer, String>();
                            PreparedStatement ps = con.prepareStatement( "SELECT t1.pid, contract.title" + " FROM contract_parameter_type_8 AS t1" + " LEFT JOIN contract ON contract.id=t1.val" + " WHERE t1.cid=?" );
                            ps.setInt( 1, cid );
                            ResultSet rs = ps.executeQuery();
                            while( rs.next() ) {
                                // Shows the referenced contract's title; a missing contract or a
                                // blank title leaves the pid out.
                                if( Utils.notBlankString( rs.getString( 2 ) ) ) {
                                    dataType8.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
                                }
                            }
                            ps.close();
                        }
                        value = dataType8.get( pid );
                        break;
                    case 9:
                        if( dataType9 == null ) {
                            dataType9 = new HashMap<Integer, String>();
                            // Only the combined phones string of the header row is shown, not the
                            // numbered items.
                            PreparedStatement ps = con.prepareStatement( "SELECT pid, value FROM contract_parameter_type_phone WHERE cid=?" );
                            ps.setInt( 1, cid );
                            ResultSet rs = ps.executeQuery();
                            while( rs.next() ) {
                                dataType9.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
                            }
                            rs.close();
                            ps.close();
                        }
                        value = dataType9.get( pid );
                        break;
                }

                if( value != null ) {
                    values.put( pid, value );
                }
            }

            return values;
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Loads all id-to-pt pairs on the first call and answers from the cache afterwards; a failed
     * load or an unknown id throws BGException. If the definition table is empty the map stays
     * empty and every call queries again.
     */
    public int getParamTypeId( int parameterId ) throws BGException {
        if( parameterIdTypeMap.isEmpty() ) {
            try {
                StringBuffer query = new StringBuffer();
                query.append( "SELECT id, pt FROM " );
                query.append( CONTRACT_PARAMETERS_PREF );
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery( query.toString() );
                while( rs.next() ) {
                    parameterIdTypeMap.put( rs.getInt( 1 ), rs.getInt( 2 ) );
                }
                rs.close();
                st.close();
            }
            catch( Exception ex ) {
                throw new BGException( ex );
            }
        }
        Integer result = parameterIdTypeMap.get( parameterId );
        if( result == null ) {
            throw new BGException( "Type parameterId not found!" );
        }
        return result;
    }
}
