/*
 * Loads every contract object type into a map keyed by id, using the connection given to the
 * constructor.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Типы объектов договора (таблица object_type). Ошибки печатаются, результат тогда пуст.
 */
public class ObjectTypeManager
{
	private Connection con;

	public ObjectTypeManager( Connection con )
	{
		this.con = con;
	}

	public Map<Integer, ObjectType> getTypeMap()
	{
		// Created before the query, so on failure the method returns the types read before the
		// error, possibly none.
		Map<Integer, ObjectType> result = new HashMap<Integer, ObjectType>();
		PreparedStatement ps = null;
		try
		{
			ps = con.prepareStatement( "SELECT id, title FROM object_type" );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				ObjectType type = new ObjectType();
				type.setId( rs.getInt( 1 ) );
				type.setTitle( rs.getString( 2 ) );
				result.put( type.getId(), type );
			}
			ps.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			// Also runs after the close in the try; closing an already closed JDBC statement has
			// no effect, and this close is the one that counts when an exception skipped the
			// first.
			if( ps != null )
			{
				try
				{
					ps.close();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
