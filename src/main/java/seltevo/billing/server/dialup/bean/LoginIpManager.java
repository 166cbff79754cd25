/*
 * Manages IP addresses bound to dial-up logins, held in the module's radius_pair_ip table with a
 * realm and an optional validity period. Reads return one login's addresses grouped by realm,
 * either all of them or those valid on a date, or a map of the current addresses of all logins.
 * Writes go through getIpAddrList for parsing, checkIpAddrList to reject addresses that another
 * login holds in an overlapping period, and the list form of updateLoginIps to replace the login's
 * rows; the string form of updateLoginIps runs these three in that order, while the list form
 * alone skips the check.
 */
package seltevo.billing.server.dialup.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.bean.Login;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.common.Utils;

public class LoginIpManager
{
    private Connection con;
    private String tableName;
    private String userLoginTable;
    private int mid;

    public LoginIpManager( Connection con, int mid )
    {
        this.con = con;
        // Both table names are fixed per module id at construction.
        this.tableName = new StringBuilder( "radius_pair_ip_" ).append( mid ).toString();
        this.userLoginTable = new StringBuilder( "user_login_" ).append( mid ).toString();
        this.mid = mid;
    }

    public List<Long> getLoginIps( int lid, String realm )
    {
        return getLoginIps( lid, realm, new Date() );
    }

    /**
     * The realm is looked up as given, while map keys are trimmed and lowercased with an empty
     * realm stored as "default", so a caller passing "Default" or "" gets an empty list.
     */
    public List<Long> getLoginIps( int lid, String realm, Date date )
    {
        HashMap<String, List<IpAddr>> ips = getLoginIps( lid, date );

        List<Long> result = new ArrayList<Long>();

        List<IpAddr> ipAddrs = ips.get( realm );
        if( ipAddrs != null )
        {
            for( IpAddr addr : ipAddrs )
                result.add( addr.ipAddr );

            return result;
        }

        return result;
    }

    public HashMap<String, List<IpAddr>> getLoginIps( int lid, Date date )
    {
        HashMap<String, List<IpAddr>> ips = new HashMap<String, List<IpAddr>>( 8 );

        try
        {
            String query = new StringBuilder(
            "SELECT ip, realm, date1, date2 " ).append(
            "FROM " ).append( tableName ).append(
            " WHERE id=? " ).toString();

            // With a null date every address of the login is returned; otherwise only rows whose
            // period contains the date, with a null bound counted as open.
            if( date != null )
                query = new StringBuilder( query ).append(
                "AND (date1 IS NULL OR date1<=?) " ).append(
                "AND (date2 IS NULL OR date2>=?)" ).toString();

            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, lid );
            if( date != null )
            {
                ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( date ) );
            }
            ResultSet rs = ps.executeQuery();

            while( rs.next() )
            {
                // A NULL realm makes trim throw; the exception is printed and the map built so far
                // is returned.
                String ipRealm = rs.getString( 2 ).trim().toLowerCase();
                if( ipRealm.length() == 0 )
                    ipRealm = "default";

                List<IpAddr> result = ips.get( ipRealm );
                if( result == null )
                {
                    result = new ArrayList<IpAddr>( 6 );
                    ips.put( ipRealm, result );
                }

                // The IpAddr keeps the realm as read, while only the map key is normalized.
                IpAddr addr = new IpAddr( rs.getLong( 1 ), rs.getString( 2 ), rs.getDate( 3 ), rs.getDate( 4 ) );
                result.add( addr );
            }

            ps.close();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }

        return ips;
    }

    /**
     * Загружает список из строки, разбивает на список IP адресов, и проверяет
     * адреса на корректность синтаксиса.
     */
    public static List<IpAddr> getIpAddrList( String values )
    throws BaseException
    {
        List<IpAddr> ipList = new ArrayList<IpAddr>();

        // Each token is parsed and syntax-checked by the IpAddr string constructor, whose
        // BaseException ends the whole parse.
        for( String token : Utils.stringToList( values ) )
        {
            IpAddr addr = new IpAddr( token );

            ipList.add( addr );
        }

        return ipList;
    }

    /**
     * список адресов проверяется на наличие назначения их другим логинам, и
     * если какой-то из адресов уже назначен другому логину, вылетает
     * ошибка.
     */
    public void checkIpAddrList( int lid, List<IpAddr> ipAddrList )
    throws BaseException
    {
        try
        {
            // The login's own validity period also limits which existing assignments count as
            // conflicts.
            Login loginUser = new DialUpLoginManager( con, mid ).getLoginByID( lid );

            // A conflict is a row for the same ip under another login whose address period and
            // owning login period both overlap the new address period and this login's period,
            // with a null on either side counted as unbounded; e.g. a new address valid from the
            // 1st to the 10th conflicts with an existing one valid from the 5th with no end.
            String query = new StringBuilder(
            "SELECT contract.title, login.id " ).append(
            "FROM " ).append( tableName ).append( " AS addr " ).append(
            "LEFT JOIN " ).append( userLoginTable ).append( " AS login ON login.id=addr.id " ).append(
            "LEFT JOIN contract ON contract.id=login.cid " ).append(
            "WHERE addr.id!=? AND addr.ip=? " ).append(
            "AND (addr.date1 IS NULL OR ? IS NULL OR addr.date1<=?) " ).append(
            "AND (addr.date2 IS NULL OR ? IS NULL OR ?<=addr.date2) " ).append(
            "AND (login.date1 IS NULL OR ? IS NULL OR login.date1<=?) " ).append(
            "AND (login.date2 IS NULL OR ? IS NULL OR ?<=login.date2) " ).toString();
            PreparedStatement ps = con.prepareStatement( query );
            try
            {

            // Index 1 is bound once and the statement is reused for every address, with only
            // indexes 2 to 10 rebound.
            ps.setInt( 1, lid );
            for( IpAddr addr : ipAddrList )
            {
                ps.setLong( 2, addr.ipAddr );
                // Each date is bound twice because every "? IS NULL OR ...<=?" test uses it twice.
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( addr.date2 ) );
                ps.setDate( 4, TimeUtils.convertDateToSqlDate( addr.date2 ) );
                ps.setDate( 5, TimeUtils.convertDateToSqlDate( addr.date1 ) );
                ps.setDate( 6, TimeUtils.convertDateToSqlDate( addr.date1 ) );
                ps.setDate( 7, TimeUtils.convertDateToSqlDate( loginUser.getDate2() ) );
                ps.setDate( 8, TimeUtils.convertDateToSqlDate( loginUser.getDate2() ) );
                ps.setDate( 9, TimeUtils.convertDateToSqlDate( loginUser.getDate1() ) );
                ps.setDate( 10, TimeUtils.convertDateToSqlDate( loginUser.getDate1() ) );

                ResultSet rs = ps.executeQuery();
                // The first conflict aborts with the other contract's title, which is null when
                // the LEFT JOIN found no login; the remaining addresses are not checked.
                if( rs.next() )
                {
                    String title = rs.getString( 1 );
                    ps.close();
                    throw new BaseException(
                    new StringBuilder( "IP адрес " ).append( IPUtils.convertLongIpToString( addr.ipAddr ) ). // TODO: учесть realm
                    append( " уже назначен логину договора " ).append( title ).toString() );
                }
            }

            }
            finally
            {
                ps.close();
            }
        }
        catch( SQLException ex )
        {
            ex.printStackTrace();
            // The SQLException is rethrown as a BaseException carrying only its message.
            throw new BaseException( ex.getMessage() );
        }
    }

    public void checkIpAddrList( int lid, String values )
    throws BaseException
    {
        List<IpAddr> ipList = getIpAddrList( values );

        checkIpAddrList( lid, ipList );
    }

    /**
     * Разбирает строку, проверяет адреса и перезаписывает список адресов логина.
     */
    public void updateLoginIps( int lid, String values )
    throws BaseException
    {
        List<IpAddr> ipList = getIpAddrList( values );

        checkIpAddrList( lid, ipList );

        updateLoginIps( lid, ipList );
    }

    /**
     * Перезаписывает список адресов логина без проверки.
     */
    public void updateLoginIps( int lid, List<IpAddr> ipList )
    throws BaseException
    {
        try
        {
            // All existing rows for the login are deleted before inserting, so an empty list
            // leaves the login with no addresses.
            PreparedStatement ps = con.prepareStatement(
            new StringBuilder(
            "DELETE FROM " ).append( tableName ).append(
            " WHERE id=?" ).toString() );
            try
            {
            ps.setInt( 1, lid );
            ps.executeUpdate();
            }
            finally
            {
                ps.close();
            }

            ps = con.prepareStatement(
            new StringBuilder(
            "INSERT INTO " ).append( tableName ).append(
            " (id, ip, realm, date1, date2) " ).append(
            "VALUES (?, ?, ?, ?, ?)" ).toString() );
            try
            {
            // The login id is bound once and each address reuses the insert statement with indexes
            // 2 to 5 rebound.
            ps.setInt( 1, lid );
            for( IpAddr addr : ipList )
            {
                ps.setLong( 2, addr.ipAddr );
                ps.setString( 3, addr.realm );
                ps.setDate( 4, TimeUtils.convertDateToSqlDate( addr.date1 ) );
                ps.setDate( 5, TimeUtils.convertDateToSqlDate( addr.date2 ) );
                ps.executeUpdate();
            }
            }
            finally
            {
                ps.close();
            }
        }
        catch( SQLException ex )
        {
            // An SQLException here is printed and not rethrown, though the method declares
            // BaseException.
            ex.printStackTrace();
        }
    }

    /**
     * Collects every login with id above 0 whose address has not expired by the database's current
     * date; date1 is not filtered, so addresses starting later are included.
     */
    public Map<Integer, List<IpAddr>> getRealtimeAddressMap()
    throws BGException
    {
        Map<Integer, List<IpAddr>> result = new ConcurrentHashMap<Integer, List<IpAddr>>();
        try
        {
            String query = new StringBuilder( "SELECT id, ip, realm, date1, date2 FROM " )
                .append( tableName )
                .append( " WHERE id>0 AND (date2 IS NULL OR date2>=CURDATE())" ).toString();

            PreparedStatement ps = con.prepareStatement( query );

            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                int lid = rs.getInt( 1 );
                IpAddr addr = new IpAddr( rs.getLong( 2 ), rs.getString( 3 ), rs.getDate( 4 ), rs.getDate( 5 ) );

                List<IpAddr> addrList = result.get( lid );
                if( addrList == null )
                {
                    // Lists are plain ArrayLists inside a ConcurrentHashMap; only the outer map is
                    // a concurrent type.
                    addrList = new ArrayList<IpAddr>( 2 );
                    result.put( lid, addrList );
                }
                addrList.add( addr );
            }
            ps.close();
            return result;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
