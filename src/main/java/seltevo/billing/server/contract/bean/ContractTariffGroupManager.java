/*
 * Reads and writes rows of contract_tariff_group, each linking a contract (cid) to a tariff group
 * (gid) for an optional period date1..date2, with a comment. Each method runs one prepared
 * statement on the connection given to the constructor. Rows are mapped to ContractTariffGroup
 * objects through loadFromRS. Failures are printed and swallowed, so callers get an empty list,
 * null, false or an unchanged bean instead of an exception.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ContractTariffGroupManager
{
	/**
	 * Supplied by the caller and never closed here; each method borrows it for a single statement.
	 */
	private Connection con;

	public ContractTariffGroupManager(Connection con)
	{
		this.con = con;
	}

	/**
	 * Получить список тарифных групп контракта, упорядоченный по дате начала.
	 * @param cid - контракт
	 */
	public List<ContractTariffGroup> getContractTariffGroupList(int cid)
	{
		// Rows come back in date1 order; if the database fails part way, the list keeps whatever
		// rows were read before the failure, possibly none.
		List<ContractTariffGroup> result = new ArrayList<ContractTariffGroup>();

		try
		{
			String query = "SELECT * FROM contract_tariff_group WHERE cid=? ORDER BY date1";
			PreparedStatement ps = con.prepareStatement(query);

			ps.setInt(1, cid);

			ResultSet rs = ps.executeQuery();

			while (rs.next())
			{
				ContractTariffGroup group = new ContractTariffGroup();
				loadFromRS(group, rs);

				result.add(group);
			}

			rs.close();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	public List<Integer> getContractTariffGroupIds(int cid, Date date)
	{
		List<Integer> result = new ArrayList<Integer>();

		try
		{
			// A null date1 or date2 leaves the period open on that side, so a row with both null
			// matches any date; the same date is bound to both placeholders.
			String query = "SELECT gid FROM contract_tariff_group WHERE cid=?"
				+" AND (date1 IS NULL OR date1<=?)"
				+" AND (date2 IS NULL OR date2>=?)";
			PreparedStatement ps = con.prepareStatement(query);

			ps.setInt(1, cid);
			ps.setDate(2, TimeUtils.convertDateToSqlDate(date));
			ps.setDate(3, TimeUtils.convertDateToSqlDate(date));

			ResultSet rs = ps.executeQuery();

			while (rs.next())
			{
				result.add(rs.getInt(1));
			}

			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Получить тарифную группу контракта по идентификатору.
	 */
	public ContractTariffGroup getContractTariffGroupByID(int id)
	{
		ContractTariffGroup result = null;

		try
		{
			String query = "SELECT * FROM contract_tariff_group WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);

			ps.setInt(1, id);

			ResultSet rs = ps.executeQuery();

			// Only the first row is read; null is returned when no row has this id.
			if(rs.next())
			{
				result = new ContractTariffGroup();
				loadFromRS(result, rs);
			}

			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	// обновление
	public void updateContractTariffGroup(String id, ContractTariffGroup value)
	{
		PreparedStatement ps = null;
		try
		{
			String query = null;

			// The literal "new" selects an insert; any other string is parsed as the row id with
			// -1 as the fallback, so "abc" targets id -1.
			if (id.equals("new"))
			{
				query = "INSERT INTO contract_tariff_group "
					+"( date1, date2, gid, cid, comment ) VALUES (?, ?, ?, ?, ?)";
				ps =  con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			}
			else
			{
				query = "UPDATE contract_tariff_group SET " +
					"date1=?, date2=?, gid=?, cid=?, comment=? " +
					"WHERE id=?";
				ps =  con.prepareStatement(query);
				// Placeholder 6 exists only in the UPDATE text, so it is bound inside this branch.
				ps.setInt(6, Utils.parseInt(id, -1));
			}

			ps.setDate(1, TimeUtils.convertCalendarToSqlDate(value.getDate1()));
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(value.getDate2()));
			ps.setInt(3, value.getTariffGroupID());
			ps.setInt(4, value.getContractID());
			ps.setString(5, value.getComment());

			ps.executeUpdate();

			// если добавление -- получим значение добавленного id записи
			if (id.equals("new"))
			{
				value.setID(ServerUtils.lastInsertId(ps));
			}
			else
			{
				// For updates the bean gets the parsed id back, so after either branch getID
				// matches the row that was written.
				value.setID(Utils.parseInt(id, -1));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// ps is still null if prepareStatement threw, hence the check before closing.
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (SQLException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	public void deleteContractTariffGroup(int id)
	{
		try
		{
			String query = "DELETE FROM contract_tariff_group WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);

			ps.setInt(1, id);

			ps.executeUpdate();

			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * True when any row links this contract to this group, whatever its period; false on no match
	 * or on error.
	 */
	public boolean isExistsContractTariffGroup(int cid, int gid)
	{
		boolean exists = false;
		try
		{
			PreparedStatement psSelect = con.prepareStatement("SELECT * FROM contract_tariff_group WHERE cid=? AND gid=?");
			psSelect.setInt(1, cid);
			psSelect.setInt(2, gid);

			ResultSet rs = psSelect.executeQuery();

			if (rs.next())
			{
				exists = true;
			}

			rs.close();
			psSelect.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return exists;
	}

	/**
	 * Reads columns by name, so it relies on the SELECT * queries above returning id, cid, date1,
	 * date2, gid and comment.
	 */
	private void loadFromRS(ContractTariffGroup group, ResultSet rs) throws SQLException
	{
		group.setID(rs.getInt("id"));
		group.setContractID(rs.getInt("cid"));
		group.setDate1(TimeUtils.convertDateToCalendar(rs.getDate("date1")));
		group.setDate2(TimeUtils.convertDateToCalendar(rs.getDate("date2")));
		group.setTariffGroupID(rs.getInt("gid"));
		group.setComment(rs.getString("comment"));
	}
}
