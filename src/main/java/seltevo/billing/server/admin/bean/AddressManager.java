/*
 * Reads and writes a contract's address parameter, a row in contract_parameter_type_2 keyed by
 * contract id and parameter id. getAddress joins that row to the house, area, street, city and
 * quarter tables and copies the columns into an AddressStruct. updateAddress first rebuilds the
 * full address text, then removes the old row and writes the new values through one shared binding
 * routine. SQL errors are printed rather than thrown, so callers get no failure signal.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class AddressManager
{

    private Connection con;
    private DefaultServerSetup setup;

    /**
     * The setup is used only by updateAddress to format the full address text.
     */
    public AddressManager(Connection connect, DefaultServerSetup set_up)
    {
        con = connect;
        setup = set_up;

    }

    public AddressStruct getAddress(int cid, int pid)
    {
        PreparedStatement ps = null;
        ResultSet rs;
        String query;
        AddressStruct as = new AddressStruct();
        try
        {
            // The LEFT JOINs keep the parameter row even when the house, street or another lookup
            // row is missing, and those titles then come back as null. The column positions here
            // drive the numeric getters below.
            query = "SELECT aarea.title, acity.title, "
                    + "params.comment, params.flat,  "
                    + "params.floor, ahouse.frac, "
                    + "ahouse.house, ahouse.box_index, "
                    + "params.pod, aquarter.title, "
                    + "params.room, astreet.title, "
                    + "params.address "
                    + "FROM contract_parameter_type_2 as params "
                    + "LEFT JOIN address_house as ahouse "
                    + "ON params.hid = ahouse.id "
                    + "LEFT JOIN address_area as aarea "
                    + "ON ahouse.areaid = aarea.id "
                    + "LEFT JOIN address_street as astreet "
                    + "ON ahouse.streetid = astreet.id "
                    + "LEFT JOIN address_city as acity "
                    + "ON astreet.cityid = acity.id "
                    + "LEFT JOIN address_quarter as aquarter "
                    + "ON ahouse.quarterid = aquarter.id "
                    + "WHERE params.cid = ? AND params.pid = ?";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            rs = ps.executeQuery();

            // With no matching row the method returns a fresh, empty AddressStruct instead of
            // null.
            if (rs.next())
            {
                as.setArea(rs.getString(1));
                as.setCity(rs.getString(2));
                as.setComment(rs.getString(3));
                as.setFlat(rs.getString(4));
                // A stored floor of -1 becomes an empty string, and any other value is copied as
                // text; the pod column below gets the same treatment.
                as.setFloor(rs.getString(5).equals("-1") ? "" : rs.getString(5));
                as.setFrac(rs.getString(6));
                as.setHouse(rs.getString(7));
                as.setIndex(rs.getString(8));
                as.setPod(rs.getString(9).equals("-1") ? "" : rs.getString(9));
                as.setQuarter(rs.getString(10));
                as.setRoom(rs.getString(11));
                as.setStreet(rs.getString(12));
                as.setFullAddress(rs.getString(13));
            }
        }
        catch (Exception ex)
        {
            // A failure partway through the copy leaves the struct partly filled, and it is still
            // returned.
            ex.printStackTrace();
        }
        finally
        {
            ServerUtils.closeQuietly(ps);
        }
        return as;
    }

    public void updateAddress(int cid, int pid, AddressStruct addr)
    {
        // The format key is "cp." followed by the parameter id, so pid 7 gives "cp.7". The result
        // overwrites the struct's full address before it is stored.
        addr.setFullAddress(AddressUtils.getAddress(setup, addr, new StringBuilder("cp.").append(String.valueOf(pid)).toString()));

        String query = null;
        PreparedStatement ps = null;
        try
        {
            // Because the row is deleted first, the UPDATE that follows normally matches no row,
            // so the INSERT branch writes the new values.
            deleteAddressParam(cid, pid);

            query = "UPDATE contract_parameter_type_2 "
                    + "SET hid=?, pod=?, flat=?, room=?, floor=?, address=?, comment=? "
                    + "WHERE cid=? AND pid=?";
            ps = con.prepareStatement(query);
            setAddressPs(cid, pid, addr, ps);
            // When zero rows are updated, the code switches to an INSERT that binds the same
            // values through setAddressPs.
            if (ps.executeUpdate() == 0)
            {
                ps.close();
                query = "INSERT INTO contract_parameter_type_2 (hid, pod, flat, room, floor, address, comment, cid, pid) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                ps = con.prepareStatement(query);
                setAddressPs(cid, pid, addr, ps);
                ps.executeUpdate();
            }
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeQuietly(ps);
        }
    }

    /**
     * Binds positions 1 to 9 in the order hid, pod, flat, room, floor, address, comment, cid, pid,
     * which both the UPDATE and INSERT column lists follow. Changing either statement means
     * changing this order.
     */
    private void setAddressPs(int cid, int pid, AddressStruct as, PreparedStatement ps) throws SQLException
    {
        ps.setInt(1, as.getHouseID());
        ps.setInt(2, Utils.parseInt(as.getPod()));
        ps.setString(3, as.getFlat());
        ps.setString(4, as.getRoom());
        ps.setInt(5, Utils.parseInt(as.getFloor()));
        ps.setString(6, as.getFullAddress());
        ps.setString(7, as.getComment());
        ps.setInt(8, cid);
        ps.setInt(9, pid);
    }

    /**
     * Although declared to throw SQLException, it catches and prints its own SQL errors, so
     * updateAddress goes on to the write even if the delete fails.
     */
    public void deleteAddressParam(int cid, int pid) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            String query = "DELETE FROM contract_parameter_type_2 "
                    + "WHERE cid = ? AND pid = ?";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeQuietly(ps);
        }
    }
}
