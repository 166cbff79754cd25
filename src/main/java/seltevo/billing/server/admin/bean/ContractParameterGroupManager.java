/*
 * Maintains membership of contract parameters in groups, stored as gid and pid pairs in
 * contract_parameter_group. Groups are cleared, filled from a list of parameter ids, or read back
 * as a set. Every method prints exceptions and does not throw.
 */
package seltevo.billing.server.admin.bean;

import seltevo.billing.server.bean.BaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class ContractParameterGroupManager extends BaseManager {

    public static final String TABLE_CONTRACT_PARAMETER_GROUP = "contract_parameter_group";

    public ContractParameterGroupManager(Connection connection) {
        super(connection, null);
    }

    public ContractParameterGroupManager(Connection connection,
            DefaultServerSetup setup) {
        super(connection, setup);
    }

    /**
     * Removes every pid linked to the group; an unknown gid simply deletes nothing.
     */
    public void deleteAllParameterInGroup(int gid) {
        try {
            PreparedStatement ps = null;

            StringBuilder query = new StringBuilder();
            query.append("DELETE FROM ");
            query.append(TABLE_CONTRACT_PARAMETER_GROUP);
            query.append(" WHERE gid=?");
            ps = con.prepareStatement(query.toString());
            try {
            ps.setInt(1, gid);
            ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addParameterInGroup(int gid, List<Integer> paramList) {
        try {
            PreparedStatement ps = null;
            StringBuilder query = new StringBuilder();
            query.append("INSERT INTO ");
            query.append(TABLE_CONTRACT_PARAMETER_GROUP);
            // Uses the MySQL INSERT ... SET form; one statement is prepared and reused for every
            // pid.
            query.append(" SET gid=?, pid=?");
            ps = con.prepareStatement(query.toString());
            try {
                // The gid is bound once and stays bound while only the pid changes for each row.
                ps.setInt(1, gid);
                // Each pid is a separate insert with no duplicate check. If one fails, the rows
                // already inserted remain and the rest of the list is skipped. An empty list
                // inserts nothing.
                for (Integer pid : paramList) {
                    ps.setInt(2, pid);
                    ps.executeUpdate();
                }
            } finally {
                ps.close();
            }
            query = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the pids of a group; an empty set means either no members or a failed query.
     */
    public Set<Integer> getParameterSetInGroup(int gid) {
        Set<Integer> result = new HashSet<Integer>();
        try {
            ResultSet rs = null;

            StringBuilder query = new StringBuilder();
            query.append("SELECT pid FROM ");
            query.append(TABLE_CONTRACT_PARAMETER_GROUP);
            query.append(" WHERE gid=");
            // gid is an int, so appending it directly yields a numeric literal; for example, gid 3
            // gives "WHERE gid=3".
            query.append(gid);
            Statement st = con.createStatement();
            try {
                rs = st.executeQuery(query.toString());
                while (rs.next()) {
                    result.add(new Integer(rs.getInt(1)));
                }
                rs.close();
            } finally {
                st.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

}
