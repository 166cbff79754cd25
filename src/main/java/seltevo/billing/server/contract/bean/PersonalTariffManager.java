/*
 * Manages a contract's personal tariffs, which are rows of contract_tree_link tying a contract to
 * a tariff tree, with optional validity dates, a title and a position. Lookups select by contract,
 * by a single date, or by an overlapping date range, map each row through getFromRs, and order by
 * pos and then date1. Saving a new tariff first creates a tree through TariffTreeBuilder and links
 * the row to it, while an update changes only dates, title and position. getParentTreeTariffIds
 * follows the contract's trees to their parent trees and collects the tpid values linked there.
 * Errors are printed and swallowed, leaving empty results or null.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class PersonalTariffManager {
	private static final String TABLE_NAME = "contract_tree_link";
	private Connection con;

	public PersonalTariffManager(Connection con) {
		this.con = con;
	}

	/**
	 * Returns all links of the contract, whatever their dates.
	 */
	public List<PersonalTariff> getPersonalTariffList(int cid) {
		List<PersonalTariff> result = new ArrayList<PersonalTariff>();
		try {
			String query = "SELECT * FROM " + TABLE_NAME + " WHERE cid=? " + " ORDER BY pos, date1";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				result.add(getFromRs(rs));
			}

			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @param cid  - id контакта
	 * @param time - время
	 * @return Список {@link PersonalTariff PersonalTariffList}
	 */
	@Deprecated
	public List<PersonalTariff> getPersonalTariffList(int cid, Calendar time) {
		return getPersonalTariffList(cid, TimeUtils.convertCalendarToDate(time));
	}

	/**
	 * A null date1 or date2 in a row is treated as an open end, and both bounds are inclusive. For
	 * example, a row with date1 set and date2 null matches any time on or after date1.
	 */
	public List<PersonalTariff> getPersonalTariffList(int cid, Date time) {
		List<PersonalTariff> result = new ArrayList<PersonalTariff>();
		try {
	        String query = "SELECT * FROM "
	                + TABLE_NAME
	                + " WHERE cid=? "
	                + " AND (date1 IS NULL OR date1<=?) "
	                + " AND (date2 IS NULL OR date2>=?)"
					+ " ORDER BY pos, date1";

			PreparedStatement ps = con.prepareStatement(query);

			ps.setInt(1, cid);
			ps.setDate(2, TimeUtils.convertDateToSqlDate(time));
			ps.setDate(3, TimeUtils.convertDateToSqlDate(time));

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.add(getFromRs(rs));
			}

			rs.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns rows overlapping the range from date1 to date2: a row must start no later than date2
	 * and end no earlier than date1. That is why date2 binds the first date placeholder and date1
	 * the second.
	 */
	public List<PersonalTariff> getPersonalTariffList(int cid, Date date1, Date date2) {
		List<PersonalTariff> result = new ArrayList<PersonalTariff>();
		try {
			String query = "SELECT * FROM "
			        + TABLE_NAME
			        + " WHERE cid=? "
			        + " AND (date1 IS NULL OR date1<=?) "
                    + " AND (date2 IS NULL OR date2>=?)"
			        + " ORDER BY pos, date1";
			PreparedStatement ps = con.prepareStatement(query);

			ps.setInt(1, cid);
			ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));
			ps.setDate(3, TimeUtils.convertDateToSqlDate(date1));

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.add(getFromRs(rs));
			}

			rs.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * A non-positive ID means insert: a tree is created first so the new row has a tree_id, and
	 * cid and tree_id are bound as parameters 5 and 6. For an existing row, parameter 5 is the
	 * WHERE id, and the contract and tree are left unchanged. Parameters 1 to 4 are shared by both
	 * statements.
	 */
	public void updatePersonalTariff(PersonalTariff personalTariff) {
		try {
			String query = null;
			PreparedStatement ps = null;

			if (personalTariff.getId() <= 0) {
			    TariffTreeBuilder tariffTreeBuilder = new TariffTreeBuilder(con);
			    int treeId = tariffTreeBuilder.createTree();

				query = "INSERT INTO " + TABLE_NAME + " (date1, date2, title, pos, cid, tree_id ) "
						+ "VALUES (?, ?, ?, ?, ?, ?)";
				ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);

				ps.setInt(5, personalTariff.getContractId());
				ps.setInt(6, treeId);
			} else {
				query = "UPDATE " + TABLE_NAME + " SET date1=?, date2=?, title=?, pos=? WHERE id=?";
				ps = con.prepareStatement(query);

				ps.setInt(5, personalTariff.getId());
			}

			ps.setDate(1, TimeUtils.convertCalendarToSqlDate(personalTariff.getDate1()));
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(personalTariff.getDate2()));
			ps.setString(3, personalTariff.getTitle());
			ps.setInt(4, personalTariff.getPos());

			ps.executeUpdate();

			// getId still returns the non-positive value at this point, so this branch runs only
			// after an insert and replaces the ID with the generated key.
			if (personalTariff.getId() <= 0) {
				personalTariff.setId(ServerUtils.lastInsertId(ps));
			}

			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes only the link row; the tree referenced by its tree_id is not touched here.
	 */
	public void deletePersonalTariff(int personalTariffId) {
		try {
			String query = "DELETE FROM " + TABLE_NAME + " WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);

			ps.setInt(1, personalTariffId);

			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The inner finally closes the statement even when the query throws. Returns null when no row
	 * matches or an error occurs.
	 */
	public PersonalTariff getPersonalTariff(int personalTariffId) {
		PersonalTariff result = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME + " WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			try {

			ps.setInt(1, personalTariffId);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				result = getFromRs(rs);
			}

			} finally {
				ps.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * cid is not read back, so objects built here carry no contract ID.
	 */
	private PersonalTariff getFromRs(ResultSet rs) throws SQLException {
		PersonalTariff result = new PersonalTariff();
		result.setId(rs.getInt("id"));
		result.setTitle(rs.getString("title"));
		result.setDate1(TimeUtils.convertDateToCalendar(rs.getDate("date1")));
		result.setDate2(TimeUtils.convertDateToCalendar(rs.getDate("date2")));
		result.setTreeId(rs.getInt("tree_id"));
		result.setPos(rs.getInt("pos"));
		return result;
	}

    /**
     * Joins each of the contract's links to its tree's parent_tree and returns the distinct tpid
     * values linked to those parents; links without such a match are dropped by the IS NOT NULL
     * filter. When the bound date is SQL NULL, the "? IS NULL" test is true, so every link counts;
     * otherwise only links valid on that date count.
     */
    public Set<Integer> getParentTreeTariffIds(int cid, Date date)
    {
        Set<Integer> result = new HashSet<Integer>();

        try
        {
            PreparedStatement ps = con
                    .prepareStatement("SELECT tariff_tree_link.tpid "
                        + "FROM contract_tree_link "
                        + "LEFT JOIN module_tariff_tree ON module_tariff_tree.tree_id=contract_tree_link.tree_id "
                        + "LEFT JOIN tariff_tree_link ON tariff_tree_link.tree_id=module_tariff_tree.parent_tree "
                        + "WHERE contract_tree_link.cid=? "
                        + "AND tariff_tree_link.tpid IS NOT NULL "
                        + "AND (? IS NULL OR (( date1 IS NULL OR date1<=? ) AND ( date2 IS NULL OR date2>=? )))");

            // One value fills all three date placeholders: the null test and both range bounds.
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);

            ps.setInt(1, cid);
            ps.setDate(2, sqlDate);
            ps.setDate(3, sqlDate);
            ps.setDate(4, sqlDate);

            ResultSet rs = ps.executeQuery();

            while (rs.next())
                result.add(rs.getInt(1));

            rs.close();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
