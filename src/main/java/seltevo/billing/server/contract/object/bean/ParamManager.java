/*
 * Stores and reads parameter definitions in the object_param table through a connection given at
 * construction. Every reader turns each row into an ObjectParam with getParamFromRs. The readers
 * return all rows sorted by title, rows of one type, a map keyed by id, or a single row.
 * updateParam inserts or updates depending on the id, then resets the parameter history map in
 * ParamValueManager. Each query and update method catches any exception, prints its stack trace
 * and returns what it has so far: an empty or partial list or map, or null.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ParamManager
{
	/**
	 * Supplied by the caller and used by every method; nothing in this class closes it, so the
	 * caller keeps ownership of the connection.
	 */
	private Connection con;
	private static final String TABLE_NAME = "object_param";

	public ParamManager(Connection connection)
	{
		con = connection;
	}
	
	/**
	 * On a failure midway the list holds the rows read before the exception, so an empty list can
	 * mean either no rows or an error.
	 */
	public List<ObjectParam> getParamList()
	{
		List<ObjectParam> result = new ArrayList<ObjectParam>();
		try
		{
			String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				result.add(getParamFromRs(rs));
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same ordering as the unfiltered list, but only rows whose type column equals typeId.
	 */
	public List<ObjectParam> getParamList(int typeId)
	{
		List<ObjectParam> result = new ArrayList<ObjectParam>();
		try
		{
			String query = "SELECT * FROM " + TABLE_NAME + " WHERE type=? ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1,typeId);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				result.add(getParamFromRs(rs));
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Keyed by id with no ordering; if two rows shared an id, the one read later would replace the
	 * earlier one through put.
	 */
	public Map<Integer, ObjectParam> getParamMap()
	{
		Map<Integer, ObjectParam> result = new HashMap<Integer, ObjectParam>();
		try
		{
			String query = "SELECT * FROM " + TABLE_NAME;
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				ObjectParam param =  getParamFromRs(rs); 
				result.put(param.getId(),param);
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * An id of zero or below means a new row: it is inserted and the generated key is written back
	 * into value, so id 0 becomes, say, 17. Any positive id updates the row with that id in place.
	 */
	public void updateParam(ObjectParam value)
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;
			
			if (value.getId()<=0)
			{
				query = "INSERT INTO " + TABLE_NAME + " (title, type, comment, history) VALUES (?, ?, ?, ?)";
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			}
			else
			{
				query = "UPDATE " + TABLE_NAME + " SET title=?, type=?, comment=?, history=? WHERE id=?";
				ps = con.prepareStatement(query);
				// Only the UPDATE text has a fifth placeholder for the WHERE id; the INSERT text
				// has four, so this bind is limited to this branch.
				ps.setInt(5,value.getId());
			}
			
			ps.setString(1,value.getTitle());
			ps.setInt(2,value.getTypeId());
			ps.setString(3,value.getComment());
			ps.setBoolean(4,value.isHistory());
			ps.executeUpdate();

			// The id is still the old value here, because setId runs only on this line, so the
			// test repeats the insert branch.
			if (value.getId()<=0)
				value.setId(ServerUtils.lastInsertId(ps));
			
			ps.close();
			
			// Reached only after the write succeeds; an exception in any earlier step skips this
			// reset.
			ParamValueManager.resetParametersHistoryMap();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * An id with no row affects nothing and raises no error; unlike updateParam, this does not
	 * reset the history map.
	 */
	public void deleteParam(int id)
	{
		try
		{
			String query = "DELETE FROM " + TABLE_NAME + " WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1,id);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null both when no row has this id and when the query fails.
	 */
	public ObjectParam getParam(int id)
	{
		ObjectParam result = null;
		try
		{
			String query = "SELECT * FROM " + TABLE_NAME + " WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1,id);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				result = getParamFromRs(rs);
			}
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads whichever row the cursor is on, so the caller must already have called next(); the
	 * type column becomes typeId.
	 */
	private ObjectParam getParamFromRs(ResultSet rs) throws SQLException
	{
		ObjectParam result = new ObjectParam();
		result.setId(rs.getInt("id"));
		result.setTitle(rs.getString("title"));
		result.setTypeId(rs.getInt("type"));
		result.setComment(rs.getString("comment"));
		result.setHistory(rs.getBoolean("history"));
		return result;
	}
}
