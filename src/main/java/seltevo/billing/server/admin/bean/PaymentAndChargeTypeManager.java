/*
 * Reads payment and charge types from contract_payment_types and contract_charge_types. The list
 * queries build their WHERE clause from optional flag and type filters, bind them in matching
 * order and map each row through getFromRS. Title lookups return an empty string when the id is
 * absent. Most methods throw SQLException to the caller, while isPaymentTypeExists prints errors
 * and reports false.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.balance.common.bean.PaymentType;
import ru.seltevo.common.model.IdTitle;

public class PaymentAndChargeTypeManager
{

    private Connection con;

    public static final int FLAG_EDITABLE = 0;
    public static final int FLAG_NOTEDITABLE = 1;
    /**
     * Compared with the type column; the single-argument list methods request TYPE_LEAF only.
     */
    public static final int TYPE_BRANCH = 1;
    public static final int TYPE_LEAF = 0;

    public PaymentAndChargeTypeManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Returns id-to-title pairs with the id as a string key. A mode equal to FLAG_EDITABLE (0)
     * reads payment types, and any other mode reads charge types.
     */
    protected Map<String, String> getPaymentOrChargeTypes(int mode) throws SQLException
    {

        Map<String, String> result = new HashMap<String, String>();
        String tableName = mode == FLAG_EDITABLE ? "contract_payment_types" : "contract_charge_types";

        PreparedStatement ps = con.prepareStatement("SELECT id, title FROM " + tableName);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            result.put(rs.getString(1), rs.getString(2));
        }
        rs.close();
        ps.close();

        return result;
    }

    /**
     * Returns only leaf charge types; a null flag leaves the flag column unfiltered.
     */
    public List<IdTitle> getChargeTypes(Integer flag) throws SQLException
    {
        List<IdTitle> result = new ArrayList<IdTitle>();
        result.addAll(getChargeTypes(flag, TYPE_LEAF));
        return result;
    }

    public List<ChargeType> getChargeTypes(Integer flag, Integer type) throws SQLException
    {

        List<ChargeType> result = new ArrayList<ChargeType>();
        // id=id holds for every row with a non-null id, so each optional filter can be appended
        // with AND.
        String query = "SELECT * FROM contract_charge_types WHERE id=id ";
        int i = 1;

        if (flag != null)
        {
            query += " AND flag=?";
        }
        if (type != null)
        {
            query += " AND type=?";
        }
        query += " ORDER BY title";

        PreparedStatement ps = con.prepareStatement(query);

        // The index advances only after flag, so type binds to position 2 when flag is given and
        // to position 1 otherwise; for example, flag 1 and type 0 bind 1 then 0.
        if (flag != null)
        {
            ps.setInt(i++, flag);
        }
        if (type != null)
        {
            ps.setInt(i, type);
        }

        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            result.add(getFromRS(rs));
        }
        rs.close();
        ps.close();

        return result;
    }

    public List<IdTitle> getPaymentTypes(Integer flag) throws SQLException
    {

        List<IdTitle> result = new ArrayList<IdTitle>();
        result.addAll(getPaymentTypes(flag, TYPE_LEAF));

        return result;
    }

    public List<PaymentType> getPaymentTypes(Integer flag, Integer type) throws SQLException
    {

        List<PaymentType> result = new ArrayList<PaymentType>();
        // Uses the same clause building and binding as getChargeTypes, against the payment types
        // table.
        String query = "SELECT * FROM contract_payment_types WHERE id=id ";
        int i = 1;
        if (flag != null)
        {
            query += " AND flag=?";
        }
        if (type != null)
        {
            query += " AND type=?";
        }

        query += " ORDER BY title";
        PreparedStatement ps = con.prepareStatement(query);
        if (flag != null)
        {
            ps.setInt(i++, flag);
        }
        if (type != null)
        {
            ps.setInt(i, type);
        }

        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            // Rows are built as ChargeType through getFromRS, and this List<PaymentType> accepts
            // them, so ChargeType is a PaymentType subtype.
            result.add(getFromRS(rs));
        }
        rs.close();
        ps.close();

        return result;
    }

    /**
     * Maps one row by column name; the up column becomes the parent id.
     */
    protected ChargeType getFromRS(ResultSet rs) throws SQLException
    {

        ChargeType result = new ChargeType();

        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        result.setType(rs.getInt("type"));
        result.setFlag(rs.getInt("flag"));
        result.setParent(rs.getInt("up"));

        return result;
    }

    /**
     * Returns an empty string, not null, when no charge type has the id.
     */
    public String getChargeTitleByID(int chid) throws SQLException
    {
        String result = "";
        String query = "SELECT title FROM contract_charge_types WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, chid);
        ResultSet rs = ps.executeQuery();
        if (rs.next())
        {
            result = rs.getString(1);
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Performs the same lookup as getChargeTitleByID, for payment types.
     */
    public String getPaymentTitleByID(int pid) throws SQLException
    {
        String result = "";
        String query = "SELECT title FROM contract_payment_types WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, pid);
        ResultSet rs = ps.executeQuery();
        if (rs.next())
        {
            result = rs.getString(1);
        }
        rs.close();
        ps.close();
        return result;
    }

    public boolean isPaymentTypeExists(int id)
    {
        boolean result = false;
        try
        {
            // The int id is appended as a numeric literal rather than bound, so id 5 queries
            // "WHERE id=5".
            PreparedStatement ps = con.prepareStatement("SELECT id FROM contract_payment_types WHERE id=" + id);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                result = true;
            }
            rs.close();
            ps.close();
        }
        catch (SQLException e)
        {
            // On an SQL error the method reports false, the same result as for a missing id.
            e.printStackTrace();
        }
        return result;
    }
}
