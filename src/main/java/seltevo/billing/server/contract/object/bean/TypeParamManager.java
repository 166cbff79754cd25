/*
 * Keeps the ordered list of parameters linked to an object type in object_type_param. Each link is
 * identified by the pair (type_id, param_id) and ordered by pos. addTypeParam appends after the
 * current highest pos. moveUp and moveDown first reload the link's pos, then find the adjacent
 * link of the same type and swap the two pos values. The public methods print and swallow
 * exceptions, so callers see no failure.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TypeParamManager
{
	/**
	 * Supplied by the caller and never closed here.
	 */
	private Connection con;
	private static final String TABLE_NAME = "object_type_param";

	public TypeParamManager(Connection connection)
	{
		con = connection;
	}
	
	/**
	 * Ascending pos, so the first element is the topmost link.
	 */
	public List<TypeParam> getTypeParamList(int typeId)
	{
		List<TypeParam> result = new ArrayList<TypeParam>();
		try
		{
			String query = "SELECT * FROM " + TABLE_NAME + " WHERE type_id=? ORDER BY pos";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1,typeId);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				result.add(getTypeParamFromRs(rs));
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
	 * The new pos is the type's highest pos plus one, written into typeParam before the insert;
	 * existing positions 1, 2 and 5 give 6. For a type with no links, MAX returns SQL NULL, which
	 * getInt reads as 0, so the first link gets pos 1.
	 */
	public void addTypeParam(TypeParam typeParam)
	{
		try
		{
			String query = "SELECT MAX(pos) FROM " + TABLE_NAME + " WHERE type_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1,typeParam.getTypeId());
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				typeParam.setPos(rs.getInt(1)+1);
			}
			ps.close();
			query = "INSERT INTO " + TABLE_NAME + " (type_id, param_id, pos) VALUES (?, ?, ?)";
			ps = con.prepareStatement(query);
			ps.setInt(1,typeParam.getTypeId());
			ps.setInt(2,typeParam.getParamId());
			ps.setInt(3,typeParam.getPos());
			ps.executeUpdate();
			ps.close();
			rs.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Other links are not renumbered, so a gap can remain; the max-based append and the strict
	 * less-than and greater-than neighbour lookup both still work with gaps.
	 */
	public void deleteTypeParam(TypeParam typeParam)
	{
		try
		{
			String query = "DELETE FROM " + TABLE_NAME + " WHERE type_id=? AND param_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1,typeParam.getTypeId());
			ps.setInt(2,typeParam.getParamId());
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Up means toward smaller pos. The pos is reloaded first so the swap uses the stored value
	 * rather than whatever the caller's object carries. At the top no neighbour exists and nothing
	 * changes.
	 */
	public void moveUp(TypeParam typeParam)
	{
		setTypeParamPos(typeParam);
		TypeParam neighbor = getNearestTypeParam(typeParam,true);
		if (neighbor != null)
			exchangePosition(typeParam,neighbor);
	}
	
	/**
	 * Down means toward larger pos. The bottom link has no neighbour, so the call changes nothing.
	 */
	public void moveDown(TypeParam typeParam)
	{
		setTypeParamPos(typeParam);
		TypeParam neighbor = getNearestTypeParam(typeParam,false);
		if (neighbor != null)
			exchangePosition(typeParam,neighbor);
	}
	
	/**
	 * Swaps the two stored positions in two separate updates that reuse one statement. With A at
	 * pos 3 and B at pos 5, A becomes 5 and B becomes 3.
	 */
	private void exchangePosition(TypeParam typeParam1, TypeParam typeParam2)
	{
		try
		{
			String query = "UPDATE " + TABLE_NAME + " SET pos=? WHERE type_id=? AND param_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1,typeParam2.getPos());
			ps.setInt(2,typeParam1.getTypeId());
			ps.setInt(3,typeParam1.getParamId());
			ps.executeUpdate();
			ps.setInt(1,typeParam1.getPos());
			ps.setInt(2,typeParam2.getTypeId());
			ps.setInt(3,typeParam2.getParamId());
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * If no row matches, the object's pos is left as it was.
	 */
	private void setTypeParamPos(TypeParam typeParam)
	{
		try
		{
			String query = "SELECT pos FROM " + TABLE_NAME + " WHERE type_id=? AND param_id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1,typeParam.getTypeId());
			ps.setInt(2,typeParam.getParamId());
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				typeParam.setPos(rs.getInt(1));
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * With top true, finds the link with the highest pos below the current one; otherwise, the
	 * lowest pos above it. With positions 1, 3 and 6 and the current link at 3, that gives 1 or 6.
	 * Returns null at either end or on error.
	 */
	private TypeParam getNearestTypeParam(TypeParam typeParam, boolean top)
	{
		TypeParam result = null;
		String query = null;
		PreparedStatement ps = null;
		try
		{
			if (top)
				query = "SELECT * FROM " + TABLE_NAME + " WHERE type_id=? AND pos<? ORDER BY pos DESC LIMIT 1";
			else
				query = "SELECT * FROM " + TABLE_NAME + " WHERE type_id=? AND pos>? ORDER BY pos LIMIT 1";

			ps = con.prepareStatement(query);
			ps.setInt(1,typeParam.getTypeId());
			ps.setInt(2,typeParam.getPos());
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				result = getTypeParamFromRs(rs);
			}
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	private TypeParam getTypeParamFromRs(ResultSet rs) throws SQLException
	{
		TypeParam result = new TypeParam();
		result.setTypeId(rs.getInt("type_id"));
		result.setParamId(rs.getInt("param_id"));
		result.setPos(rs.getInt("pos"));
		return result;
	}
}
