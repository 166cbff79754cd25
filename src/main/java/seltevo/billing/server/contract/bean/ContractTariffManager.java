/*
 * Reads and writes contract_tariff rows, each tying a contract to a tariff plan (tpid) for an
 * optional date range, with an order position, an entity pair emid/eid and the id of the tariff it
 * replaced. The Calendar and String overloads convert their arguments and delegate. Date lookups
 * therefore end in the four-argument getContractTariffList, and saves end in
 * updateContractTariff(ContractTariff). Rows map to beans through loadFromRS, and errors are
 * printed and turn into null, an empty list or false.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ContractTariffManager
{
	private Connection con;

	public ContractTariffManager(Connection con)
	{
		this.con = con;
	}

	public ContractTariff getContractTariffByID(int id)
	{
		ContractTariff result = null;

		try
		{
			String query = "SELECT * FROM contract_tariff WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);

			ps.setInt(1, id);

			ResultSet rs = ps.executeQuery();

			if (rs.next())
			{
				result = new ContractTariff();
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

	public void deleteContractTariff(int id)
	{
		try
		{
			String query = "DELETE FROM contract_tariff WHERE id=?";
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

	// обновление тарифа договора или добавление нового
	@Deprecated
	public void updateContractTariff(String id, ContractTariff value)
	{
		// Copies the parsed string id into the bean so the bean-based overload can choose between
		// insert and update from it.
		value.setID(Utils.parseInt(id));

		updateContractTariff(value);
	}
	
	// обновление тарифа договора или добавление нового (при id <= 0)
	public void updateContractTariff(ContractTariff value)
	{
		PreparedStatement ps = null;
		try
		{
			String query = null;

			// An id of zero or below marks a new row; for example, a bean with id 0 is inserted
			// and then receives the generated key.
			if (value.getID() <= 0)
			{
				query = "INSERT INTO contract_tariff"
					+"( cid, date1, date2, tpid, comment, pos, emid, eid, replaced_from ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
				ps =  con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			}
			else
			{
				query = "UPDATE contract_tariff SET " +
					"cid=?, date1=?, date2=?, tpid=?, comment=?, pos=?, emid=?, eid=?, replaced_from=? " +
					"WHERE id=?";
				ps =  con.prepareStatement(query);
				ps.setInt(10, value.getID());
			}

			ps.setInt(1, value.getContractID());
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(value.getDate1()));
			ps.setDate(3, TimeUtils.convertCalendarToSqlDate(value.getDate2()));
			ps.setInt(4, value.getTariffPlanID());
			ps.setString(5, value.getComment());
			ps.setInt(6, value.getPos());
			ps.setInt(7, value.getEntityMid());
			ps.setInt(8, value.getEntityId());
			ps.setInt(9, value.getReplacedFromContractTariffId());

			ps.executeUpdate();

			// если добавление -- получим значение добавленного id записи
			if (value.getID() <= 0)
			{
				// The check above still sees the old id, because setID is reached only here, after
				// executeUpdate.
				value.setID(ServerUtils.lastInsertId(ps));
			}

			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// This second close covers the path where an exception skipped the close inside the
			// try.
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Получить тарифные плана контракта с учетом дат.
	 * @param cid -  контракт
	 * @param calendar -  дата
	 */
	@Deprecated
	public List<ContractTariff> getContractTariffList(int cid, Calendar calendar)
	{
		// A null Calendar passes through as a null Date.
		return getContractTariffList(cid, calendar != null? calendar.getTime(): null);
	}

	/**
	 * Получить тарифные плана контракта с учетом дат.
	 * @param cid -  контракт
	 * @param date -  дата
	 */
	public List<ContractTariff> getContractTariffList(int cid, Date date)
	{
		// Zeros select only rows with emid=0 and eid=0.
		return getContractTariffList(cid, date, 0, 0);
	}

	public List<ContractTariff> getContractTariffList(int cid, Date date, int emid, int eid)
	{
		List<ContractTariff> result = new ArrayList<ContractTariff>();

		try
		{
			// A negative emid does not widen the search: it falls back to emid=0 AND eid=0, the
			// same as passing zeros. When the bound date is SQL NULL, the "? IS NULL" test makes
			// the whole period condition true, so every tariff of the contract with that entity
			// pair is returned, whatever its dates.
			String query
				= "SELECT * FROM contract_tariff WHERE cid=? AND "
					+ (emid >= 0 ? "emid=" + emid + " AND eid=" + eid : "emid=0 AND eid=0")
					+" AND ( ? IS NULL OR "
					+"(( date1 IS NULL OR date1<=? ) AND ( date2 IS NULL OR date2>=? )) ) "
					+"ORDER BY date1";

			PreparedStatement ps = con.prepareStatement(query);

			// Converted once and bound to all three date placeholders, which keeps the null test
			// and both range checks on the same value.
			final java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);

			ps.setInt(1, cid);
			ps.setDate(2, sqlDate);
			ps.setDate(3, sqlDate);
			ps.setDate(4, sqlDate);

			ResultSet rs = ps.executeQuery();

			while (rs.next())
			{
				ContractTariff ctp = new ContractTariff();
				loadFromRS(ctp, rs);
				result.add(ctp);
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
	 * Получить тарифный план контракта с учетом дат.
	 * @param cid -  контракт
	 * @param date -  дата
	 */
	public ContractTariff getContractTariff(int cid, Calendar date)
	{
		// Returns the first match in date1 order, or null when the contract has no tariff active
		// on that date.
		ContractTariff result = null;
		List<ContractTariff> list = getContractTariffList(cid, date);

		if(list.size()>0)
		{
			result = list.get(0);
		}

		return result;
	}

	private void loadFromRS(ContractTariff result, ResultSet rs) throws SQLException
	{
		result.setID(rs.getInt("id"));
		result.setContractID(rs.getInt("cid"));
		result.setDate1(TimeUtils.convertDateToCalendar(rs.getDate("date1")));
		result.setDate2(TimeUtils.convertDateToCalendar(rs.getDate("date2")));
		result.setTariffPlanID(rs.getInt("tpid"));
		result.setComment(rs.getString("comment"));
		result.setPos(rs.getInt("pos"));
		result.setEntityMid(rs.getInt("emid"));
		result.setEntityId(rs.getInt("eid"));
		result.setReplacedFromContractTariffId(rs.getInt("replaced_from"));
	}

	/**
	 * Tells whether the contract already has plan tpid in a period overlapping date1..date2; a
	 * null bound on either side counts as open.
	 */
	public boolean checkDoubleTariffForContract(int cid, int tpid, Calendar date1, Calendar date2)
	{
		try
		{
			// Overlap test: existing start <= new end and new start <= existing end. For example,
			// existing days 1..10 against new 5..20 gives 1<=20 and 5<=10, a match, while new
			// 11..20 fails on 11<=10.
			String query = "SELECT * FROM contract_tariff WHERE cid=? AND tpid=? "
				+ "AND (date1 IS NULL OR ? IS NULL OR date1<=?) AND (date2 IS NULL OR ? IS NULL OR ?<=date2)";
			PreparedStatement ps = con.prepareStatement(query);

			ps.setInt(1, cid);
			ps.setInt(2, tpid);
			// Placeholders 3 and 4 take the new end, and 5 and 6 take the new start, matching
			// their positions in the query text.
			ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date2));
			ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date2));
			ps.setDate(5, TimeUtils.convertCalendarToSqlDate(date1));
			ps.setDate(6, TimeUtils.convertCalendarToSqlDate(date1));

			ResultSet rs = ps.executeQuery();

			boolean found = rs.next();
			ps.close();
			if(!found)
			{
				return false;
			}
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}
}
