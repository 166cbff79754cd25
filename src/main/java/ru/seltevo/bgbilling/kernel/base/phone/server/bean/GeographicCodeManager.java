/*
 * Loads a module's phone code table into a GeographicCode tree. getTree reads all rows ordered by
 * code and keeps each node by id together with its parent id. It then links every node under its
 * parent, or under a code-less root when the parent id matches no row, such as 0.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import seltevo.billing.common.BGException;

/**
 * Дерево телефонных кодов модуля из таблицы geographic_code_<mid>
 * (id, parent_id, code, destination_id, start_level, end_level); parent_id = 0 - код верхнего уровня.
 */
public class GeographicCodeManager
{
	private Connection con;
	private int mid;

	public GeographicCodeManager( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
	}

	/**
	 * Корень дерева, каждый раз читаемого из таблицы (cached ни на что не влияет); его дети - коды
	 * верхнего уровня.
	 */
	public GeographicCode getTree( boolean cached )
		throws BGException
	{
		GeographicCode root = new GeographicCode();
		try
		{
			Map<Integer, GeographicCode> codes = new HashMap<Integer, GeographicCode>();
			// LinkedHashMap keeps the query's code order, so children end up sorted by code within
			// each parent.
			Map<Integer, Integer> parents = new LinkedHashMap<Integer, Integer>();
			// The module id becomes part of the table name, e.g. mid 3 reads geographic_code_3.
			PreparedStatement ps = con.prepareStatement( "SELECT id, parent_id, code, destination_id, start_level, end_level FROM geographic_code_" + mid + " ORDER BY code" );
			try
			{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				GeographicCode code = new GeographicCode();
				code.setCode( rs.getString( "code" ) );
				code.setDestinationId( rs.getInt( "destination_id" ) );
				code.setStartLevel( rs.getInt( "start_level" ) );
				code.setEndLevel( rs.getInt( "end_level" ) );
				codes.put( rs.getInt( "id" ), code );
				parents.put( rs.getInt( "id" ), rs.getInt( "parent_id" ) );
			}
			}
			finally
			{
				ps.close();
			}
			// Linking waits until all rows are read, since a parent's row may come after its
			// child's in the result.
			for( Map.Entry<Integer, Integer> e : parents.entrySet() )
			{
				GeographicCode parent = codes.get( e.getValue() );
				List<GeographicCode> children = (parent != null ? parent : root).getChildren();
				children.add( codes.get( e.getKey() ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return root;
	}
}
