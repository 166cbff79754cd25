/*
 * Manages rows of contract_parameters_pref, each describing a contract parameter with a title,
 * sort position, script, parameter type and history flag. Reads map rows by column name into
 * ContractParameterPref objects. Saving inserts when the id is not positive, assigning the next
 * sort position and the generated id, and updates otherwise; either way it then hands the id and
 * history flag to ContractParameterManager. Errors are printed and not thrown.
 */
package seltevo.billing.server.admin.bean;

import seltevo.billing.server.bean.BaseManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ContractParameterPrefManager extends BaseManager {

    public static final String TABLE_NAME = "contract_parameters_pref";

    public ContractParameterPrefManager(Connection connection) {
        super(connection, null);
    }

    public ContractParameterPrefManager(Connection connection,
            DefaultServerSetup setup) {
        super(connection, setup);
    }

    /**
     * A pt of zero or less lists every type, while a positive pt restricts the list to that type.
     * Results follow the sort column; for example, pt 2 gives "... WHERE pt=2 ORDER BY sort".
     */
    public List<ContractParameterPref> getContractParameterPrefList(int pt) {
        List<ContractParameterPref> result = new ArrayList<ContractParameterPref>();

        try {
            ResultSet rs = null;

            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            query.append(TABLE_NAME);
            if (pt > 0) {
                query.append(" WHERE pt=");
                query.append(pt);
            }
            query.append(" ORDER BY sort");
            Statement st = con.createStatement();
            rs = st.executeQuery(query.toString());
            while (rs.next()) {
                ContractParameterPref cpp = new ContractParameterPref();
                setContractParameterPrefData(rs, cpp);
                result.add(cpp);
            }
            rs.close();
            st.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when no row has the id or the query fails.
     */
    public ContractParameterPref getContractParameterPref(int id) {
        ContractParameterPref result = null;
        try {
            ResultSet rs = null;
            PreparedStatement ps = null;

            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            query.append(TABLE_NAME);
            query.append(" WHERE id=?");
            ps = con.prepareStatement(query.toString());
            ps.setInt(1, id);
            rs = ps.executeQuery();
            // Each row replaces the previous object, so if several rows match, the last one read
            // wins.
            while (rs.next()) {
                result = new ContractParameterPref();
                setContractParameterPrefData(rs, result);
            }
            rs.close();
            ps.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void updateContractParameterPref(ContractParameterPref ref) {
        try {
            String query = null;
            PreparedStatement ps = null;

            // An id of zero or less marks a new record.
            if (ref.getId() <= 0) {
                // The next sort value is one past the current maximum, or 1 when the table is
                // empty; with a largest sort of 4, the new row gets 5. Any sort already set on ref
                // is replaced.
                query = "SELECT if( isnull( max(sort) ), 1, max(sort) + 1 ) FROM "
                        + TABLE_NAME;
                ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    ref.setSort(rs.getInt(1));
                }
                ps.close();

                query = "INSERT INTO " + TABLE_NAME
                        + " SET title=?, sort=?, script=?, pt=?, history=?";

                // Only the insert sets pt; the UPDATE leaves the type of an existing row
                // unchanged.
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(4, ref.getType());
                ps.setBoolean(5, ref.isHistory());

            } else {
                // Positions 4 and 5 differ between the two statements, so they are bound inside
                // each branch; positions 1 to 3 are shared and bound below.
                query = "UPDATE " + TABLE_NAME + " SET title=?, sort=?, script=?, history=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setBoolean(4, ref.isHistory());
                ps.setInt(5, ref.getId());
            }

            ps.setString(1, ref.getTitle());
            ps.setInt(2, ref.getSort());
            ps.setString(3, ref.getScript());
            ps.executeUpdate();

            // For an insert, the generated key is read back from the statement and stored on ref,
            // so the caller sees the new id.
            if (ref.getId() <= 0) {
                ref.setId(ServerUtils.lastInsertId(ps));
            }
            ps.close();
            // Runs after both insert and update, using the final id.
            ContractParameterManager.updateParametersHistoryMap(ref.getId(), ref.isHistory());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteContractParameterPref(int prefID) {
        try {
            PreparedStatement ps = null;

            StringBuilder query = new StringBuilder();
            query.append("DELETE FROM ");
            query.append(TABLE_NAME);
            query.append(" WHERE id=?");
            ps = con.prepareStatement(query.toString());
            ps.setInt(1, prefID);

            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Reads by column name, relying on the SELECT * queries above returning these columns.
     */
    private void setContractParameterPrefData(ResultSet rs,
            ContractParameterPref cpp) throws SQLException {
        cpp.setId(rs.getInt("id"));
        cpp.setType(rs.getInt("pt"));
        cpp.setSort(rs.getInt("sort"));
        cpp.setTitle(rs.getString("title"));
        cpp.setScript(rs.getString("script"));
        cpp.setHistory(rs.getBoolean("history"));
    }
}
