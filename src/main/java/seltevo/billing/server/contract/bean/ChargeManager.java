/*
 * Reads and writes rows of the contract_charge table through a JDBC connection supplied by the
 * caller, which is never closed here. Every read maps its row into a Charge through setChargeData,
 * using the same columns that updateCharge writes back, apart from time_change. The list reads
 * build their SQL from optional filters, and updateCharge chooses between INSERT and UPDATE by the
 * charge's id.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class ChargeManager
{
    private Connection con;

    public ChargeManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Returns null both when no row has this id and when any exception occurs; the exception is
     * only printed, so callers cannot tell the two cases apart.
     */
    public Charge getChargeByID(int id)
    {
        Charge result = null;
        try
        {
            String query = "SELECT * FROM contract_charge WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
                result = new Charge();
                setChargeData(result, rs);
            }
            rs.close();
            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * A chargeTypeId of zero or below skips the type filter, and a null period or a null end
     * leaves that side open; both bounds are inclusive. Example: cid 10, type 0 and a period with
     * only a start give "... WHERE cid=? AND dt >= ?", with 10 at index 1 and the start date at
     * index 2.
     */
    public List<Charge> getChargeList(int cid, int chargeTypeId, Period period) throws SQLException
    {
        List<Charge> result = new ArrayList<>();
        Date dateFrom = null;
        Date dateTo = null;
        if(period != null)
        {
            dateFrom = period.getDateFrom();
            dateTo = period.getDateTo();
        }
        int index;
        String query = "SELECT * FROM contract_charge WHERE cid=?";
        if(chargeTypeId > 0)
        {
            query += " AND pt=?";
        }
        if(dateFrom != null)
        {
            query += " AND dt >= ?";
        }
        if(dateTo != null)
        {
            query += " AND dt <= ?";
        }
        PreparedStatement ps = con.prepareStatement(query);
        // Parameters are bound under the same conditions and in the same order as the clauses were
        // appended, so a new filter needs its binding added here at the matching position.
        index = 1;
        ps.setInt(index++, cid);
        if(chargeTypeId > 0)
        {
            ps.setInt(index++, chargeTypeId);
        }
        if(dateFrom != null)
        {
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateFrom));
        }
        if(dateTo != null)
        {
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateTo));
        }
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            Charge charge = new Charge();
            setChargeData(charge, rs);
            result.add(charge);
        }
        ps.close();
        return result;
    }

    public List<Charge> getChargeList(int cid) throws SQLException
    {
        // -1 turns off the charge type filter.
        return getChargeList(cid, -1);
    }

    public List<Charge> getChargeList(int cid, int chargeTypeId) throws SQLException
    {
        // A null period turns off both date bounds.
        return getChargeList(cid, chargeTypeId, null);
    }

    /**
     * Errors are printed and swallowed; an id with no row deletes nothing.
     */
    public void deleteCharge(int id)
    {
        try
        {
            String query = "DELETE FROM contract_charge WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Deprecated
    public void updateCharge(String id, Charge charge)
    {
        if(charge != null)
        {
            // If parsing falls back to the default -1, updateCharge inserts the charge as a new
            // row.
            charge.setID(Utils.parseInt(id, -1));
            updateCharge(charge);
        }
    }

    /**
     * A charge with an id of zero or below is inserted as a new row, and one with a positive id
     * updates that row; errors are printed and swallowed.
     */
    public void updateCharge(Charge charge)
    {
        if(charge != null)
        {
            try
            {
                int index = 1;
                String query = null;
                PreparedStatement ps = null;
                if(charge.getID() <= 0)
                {
                    query = "INSERT INTO contract_charge SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?";
                    ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);

                }
                else
                {
                    query = "UPDATE contract_charge SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?";
                    ps = con.prepareStatement(query);
                }
                // The six shared values take positions 1 to 6 in both statements, so the id for
                // the UPDATE's WHERE clause is bound last, at position 7.
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(charge.getChargeDate()));
                ps.setInt(index++, charge.getContractID());
                ps.setInt(index++, charge.getChargeTypeID());
                ps.setInt(index++, charge.getUserID());
                ps.setBigDecimal(index++, charge.getSumma());
                ps.setString(index++, charge.getComment());
                if(charge.getID() > 0)
                {
                    ps.setInt(index++, charge.getID());
                }
                ps.executeUpdate();
                if(charge.getID() <= 0)
                {
                    // The key from ServerUtils.lastInsertId is written back, so a later call with
                    // the same object takes the UPDATE branch when that key is positive.
                    charge.setID(ServerUtils.lastInsertId(ps));
                }
                ps.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void setChargeData(Charge result, ResultSet rs) throws SQLException
    {
        result.setID(rs.getInt("id"));
        result.setContractID(rs.getInt("cid"));
        result.setComment(rs.getString("comment"));
        result.setChargeDate(rs.getDate("dt"));
        result.setChargeTypeID(rs.getInt("pt"));
        result.setSumma(rs.getBigDecimal("summa"));
        result.setUserID(rs.getInt("uid"));
        result.setTimeChange(rs.getString("time_change"));
    }
}
