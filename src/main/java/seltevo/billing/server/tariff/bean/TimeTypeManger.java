/*
 * Lists, reads, inserts or updates, and deletes rows of time_type. Every method catches any
 * exception, prints it and closes its statement quietly in finally, so callers see a failure only
 * as a partial list, a null, or nothing at all.
 */
package seltevo.billing.server.tariff.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class TimeTypeManger 
{
	private static final String TABLE_NAME = "time_type";
	
	private Connection con;
	
	public TimeTypeManger( final Connection con )
	{
		this.con = con;
	}
	
	/**
	 * Sorted by title; if reading fails partway, the rows read so far are returned.
	 */
	public List<TimeType> getTypeList()
	{
		List<TimeType> result = new ArrayList<TimeType>();
		PreparedStatement ps = null;
		try
		{
			String query = "SELECT * FROM time_type ORDER BY title";
			ps = con.prepareStatement( query );
			ResultSet rs = ps.executeQuery();
			
			while ( rs.next() )
			{
				result.add( getTypeFromRs( rs ) );
			}
			
			// The quiet close in finally covers the paths where an exception skips this close.
			ps.close();	
			
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeQuietly( ps );
		}
		return result;
	}
	
	/**
	 * Returns null when no row has this id or when the query fails.
	 */
	public TimeType getType( final int id )
	{
		TimeType result = null;
		PreparedStatement ps = null;
		try 
		{
			String query = "SELECT * FROM time_type WHERE id=?";
			ps = con.prepareStatement( query );
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			
			if ( rs.next() )
			{
				result = getTypeFromRs( rs );
			}
			
			ps.close();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeQuietly( ps );
		}
		
		return result;
	}
	
	/**
	 * An id of zero or below inserts a new row, and the generated id is not written back into
	 * type. A positive id updates that row. Both statements take title and data as parameters 1
	 * and 2, so only the update sets parameter 3.
	 */
	public void updateType( final TimeType type )
	{
		String query = null;
		PreparedStatement ps = null;
		
		try
		{
			if ( type.getId() <= 0 )
			{
				query = "INSERT INTO time_type(title, data) VALUES (?, ?)";
				ps = con.prepareStatement( query );
			}
			else
			{
				query = "UPDATE time_type SET title=?, data=? WHERE id=?";
				ps = con.prepareStatement( query );
				ps.setInt( 3, type.getId() );
			}
			
			ps.setString( 1, type.getTitle() );
			ps.setString( 2, type.getData() );
			ps.executeUpdate();
		}
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeQuietly( ps );
		}
	}
	
	/**
	 * Deleting an id with no row changes nothing and reports nothing.
	 */
	public void deleteType( final int id )
	{
		PreparedStatement ps = null;
		try
		{
			String query = "DELETE FROM time_type WHERE id=?";
			ps = con.prepareStatement( query );
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeQuietly( ps );
		}
	}
	
	/**
	 * Maps the id, title and data columns of the current row.
	 */
	private TimeType getTypeFromRs( final ResultSet rs ) throws Exception
	{
		TimeType result = new TimeType();
		
		result.setId( rs.getInt( "id" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setData( rs.getString( "data" ) );
		
		return result;
	}
}
