/*
 * Lists the distinct map ids in the module's zone map table in ascending order, each wrapped as a
 * ZoneMap.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Карты зон модуля: строки таблицы zone_map_<mid> сгруппированы по map_id.
 */
public class ZoneMapManager
{
	private Connection con;
	private int mid;

	public ZoneMapManager( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
	}

	public List<ZoneMap> getZoneMapList()
	{
		List<ZoneMap> result = new ArrayList<ZoneMap>();
		PreparedStatement ps = null;
		try
		{
			// A map exists only as the rows that share a map_id, so a map with no rows does not
			// appear here.
			ps = con.prepareStatement( "SELECT DISTINCT map_id FROM zone_map_" + mid + " ORDER BY map_id" );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( new ZoneMap( rs.getInt( 1 ) ) );
			}
		}
		catch( Exception e )
		{
			// Errors are printed, not thrown; the result then holds the maps read so far or is
			// empty, and the finally block still closes the statement.
			e.printStackTrace();
		}
		finally
		{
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
