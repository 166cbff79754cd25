/*
 * Reads, writes and deletes rows of the table calculate_period_<mid>, each holding id, cid, start
 * and end. updatePeriod refuses a period that conflicts with another period of the same contract.
 * It checks by whole days, or by exact timestamps in the second mode, and then updates when id is
 * positive and inserts otherwise. SQL errors are printed, and the methods then return an empty or
 * partial list, null, or false.
 */
package seltevo.billing.server.dialup.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalculatePeriodManager
{
	private Connection con;
	private int mid;
	
	public CalculatePeriodManager(Connection con, int mid)
	{
		this.con = con;
		this.mid = mid;
	}
	
	public List<CalculatePeriod> getPeriodList(int cid)
	{
		List<CalculatePeriod> result = new ArrayList<CalculatePeriod>();
		try
		{
			// Rows come back in id order; an SQLException midway returns the rows read so far.
			PreparedStatement ps = con.prepareStatement("SELECT * FROM calculate_period_"+mid+" WHERE cid=? ORDER BY id");
			ps.setInt(1, cid);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
				result.add(getPeriodFromRS(rs));
			ps.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns null when no row has this id for this contract.
	 */
	public CalculatePeriod getPeriod(int cid, int id)
	{
		CalculatePeriod result = null;
		try
		{
			PreparedStatement ps = con.prepareStatement("SELECT * FROM calculate_period_"+mid+" WHERE id=? AND cid=?");
			ps.setInt(1, id);
			ps.setInt(2, cid);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
				result = getPeriodFromRS(rs);
			ps.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	private CalculatePeriod getPeriodFromRS(ResultSet rs) throws SQLException
	{
		CalculatePeriod result = new CalculatePeriod();
		result.setId(rs.getInt("id"));
		result.setCid(rs.getInt("cid"));
		result.setStart(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("start")));
		result.setEnd(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("end")));
		return result;
	}
	
	public boolean updatePeriod(int id, int cid, Calendar start, Calendar end)
	{
		return updatePeriod(id, cid, start, end, false);
	}
	
	public boolean updatePeriod(int id, int cid, Calendar start, Calendar end, boolean secondCalculatePeriod)
	{
		// A start later than the end is rejected without touching the database.
		if(start.after(end))
			return false;
		String query = null;
		// In timestamp mode, two periods conflict when the new start is at or before an existing
		// end and the existing start is at or before the new end. Touching periods therefore
		// conflict: an existing 10:00-12:00 and a new 12:00-13:00 clash.
		if (secondCalculatePeriod)
			query = "SELECT id FROM calculate_period_"+mid+" WHERE cid=? AND id!=? AND "
					+"?<=end AND start<=?";
		else
			query = "SELECT id FROM calculate_period_"+mid+" WHERE cid=? AND id!=? AND "
					+"((TO_DAYS(start)<=TO_DAYS(?) AND TO_DAYS(end)>=TO_DAYS(?))OR"
					+"(TO_DAYS(start)<=TO_DAYS(?) AND TO_DAYS(end)>=TO_DAYS(?)))";
		try
		{
			Timestamp startTs = TimeUtils.convertCalendarToTimestamp(start);
			Timestamp endTs = TimeUtils.convertCalendarToTimestamp(end);
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			// Excluding the row's own id lets an existing period be edited without conflicting
			// with itself; a new period passes an id of 0 or less.
			ps.setInt(2, id);
			if (secondCalculatePeriod)
			{
				ps.setTimestamp(3, TimeUtils.convertCalendarToTimestamp(start));
				ps.setTimestamp(4, TimeUtils.convertCalendarToTimestamp(end));
			}
			else
			{
				ps.setTimestamp(3, startTs);
				ps.setTimestamp(4, startTs);
				ps.setTimestamp(5, endTs);
				ps.setTimestamp(6, endTs);
			}			
			ResultSet rs = ps.executeQuery();
			// Writing happens only when no conflicting row was found; any conflict ends in false.
			if(!rs.next())
			{
				ps.close();
				if(id > 0)
				{
					// The update also matches cid, so an id belonging to another contract changes
					// nothing and the method returns false.
					query = "UPDATE calculate_period_"+mid+" SET start=?, end=? WHERE id=? AND cid=?";
					ps = con.prepareStatement(query);
					ps.setTimestamp(1, startTs);
					ps.setTimestamp(2, endTs);
					ps.setInt(3, id);
					ps.setInt(4, cid);
				}
				else
				{
					query = "INSERT INTO calculate_period_"+mid+" (cid, start, end) VALUES (?, ?, ?)";
					ps = con.prepareStatement(query);
					ps.setInt(1, cid);
					ps.setTimestamp(2, startTs);
					ps.setTimestamp(3, endTs);
				}
				// True only when the update or insert affected at least one row.
				if(ps.executeUpdate() > 0)
				{
					ps.close();
					return true;
				}
			}
			ps.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean deletePeriod(int id, int cid)
	{
		try
		{
			PreparedStatement ps = con.prepareStatement("DELETE FROM calculate_period_"+mid+" WHERE id=? AND cid=?");
			ps.setInt(1, id);
			ps.setInt(2, cid);
			// True only when a row with this id and this cid was removed.
			if(ps.executeUpdate() > 0)
			{
				ps.close();
				return true;
			}
			ps.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
