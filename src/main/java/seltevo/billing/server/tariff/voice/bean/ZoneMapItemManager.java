/*
 * Reads the prefix-to-zone rows of one zone map from the module's own table, using a connection
 * supplied by the caller and left open.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Строки карты зон из таблицы zone_map_<mid>.
 */
public class ZoneMapItemManager
{
	private Connection con;
	private int mid;

	public ZoneMapItemManager( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
	}

	public List<ZoneMapItem> getItemList( int mapId )
	{
		List<ZoneMapItem> result = new ArrayList<ZoneMapItem>();
		try
		{
			// The table name comes from the integer mid, so mid 3 reads zone_map_3; map_id is
			// bound as a parameter.
			PreparedStatement ps = con.prepareStatement( "SELECT code, zone FROM zone_map_" + mid + " WHERE map_id=?" );
			try
			{
				ps.setInt( 1, mapId );
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					result.add( new ZoneMapItem( rs.getString( 1 ), rs.getInt( 2 ) ) );
				}
			}
			finally
			{
				ps.close();
			}
		}
		catch( Exception e )
		{
			// Failures are only printed, so the caller gets the rows read so far, possibly an
			// empty list.
			e.printStackTrace();
		}
		return result;
	}
}
