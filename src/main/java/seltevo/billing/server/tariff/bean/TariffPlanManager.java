/*
 * Reads and writes tariff_plan rows over a connection supplied by the caller, mapping every row it
 * reads through loadPlanFromRS. The list and map readers catch any exception, print it and return
 * what they collected so far. The single-plan read, module check, copy and tree lookup throw
 * SQLException instead. Two link tables are also queried to tell whether a plan's tree is bound to
 * a module and which tree a plan uses.
 */
package seltevo.billing.server.tariff.bean;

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
import ru.seltevo.common.Utils;

public class TariffPlanManager
{
	/**
	 * Supplied by the caller and never closed here.
	 */
	private Connection con;
	
	public TariffPlanManager( final Connection con )
	{
		this.con = con;
	}
	
	/**
	 * Keyed by plan id; if reading fails partway, the map holds the rows read before the failure.
	 */
	public Map<Integer, TariffPlan> getTariffPlanMap()
	{
		Map<Integer, TariffPlan> result = new HashMap<Integer, TariffPlan>();
		try
		{
			String query = "SELECT * FROM tariff_plan";			
			PreparedStatement ps = con.prepareStatement( query );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() )
			{
				TariffPlan plan = new TariffPlan();
				
				loadPlanFromRS( plan, rs );
				
				result.put( new Integer( plan.getID() ), plan );
			}
			
			rs.close();
			ps.close();
					
		}catch ( Exception ex )
		{
			ex.printStackTrace();			
		}
		return result;
		
	}
	
	/**
	 * A null idFilter throws inside the try on trim() and yields an empty list, as does a blank
	 * filter or one with other characters.
	 */
	public List<TariffPlan> getTariffPlanList( final String idFilter )
	{
		List<TariffPlan> result = new ArrayList<TariffPlan>();
		try
		{
			// only a plain list of numeric ids may be inserted into the query
			if ( Utils.notEmptyString( idFilter.trim() ) && idFilter.matches( "[-\\d\\s,]+" ) )
			{
				// The filter goes into the query verbatim, so "3, 7" becomes "id IN ( 3, 7 )".
				StringBuffer query = new StringBuffer( "SELECT * FROM tariff_plan WHERE id IN ( " );
				query.append( idFilter ).append( " ) ORDER BY title");
				PreparedStatement ps = con.prepareStatement( query.toString() );			
				ResultSet rs = ps.executeQuery();
				while ( rs.next() )
				{
					TariffPlan tp = new TariffPlan();
					
					loadPlanFromRS( tp, rs );
					
					result.add( tp );
				}
				
				rs.close();
				ps.close();
				
			}
		}catch ( Exception ex )
		{
			ex.printStackTrace();			
		}
		return result;
		
	}
	/**
	 * Returns null when no plan has this id.
	 */
	public TariffPlan getTariffPlan( int id ) throws SQLException
	{
		TariffPlan result = null;
		
		Statement ps = con.createStatement();
		ResultSet rs = ps.executeQuery("SELECT * FROM tariff_plan WHERE id=" + id);
		if ( rs.next() ) 
		{
			result = new TariffPlan();
			loadPlanFromRS( result, rs );
		}
		
		rs.close();
		ps.close();		
		return result;
	}
	public List<TariffPlan> getTariffPlanList()
	{
		List<TariffPlan> result = new ArrayList<TariffPlan>();
		
		try
		{
			String query = "SELECT * FROM tariff_plan ORDER BY title";
			PreparedStatement ps = con.prepareStatement( query.toString() );			
			ResultSet rs = ps.executeQuery();
			while ( rs.next() )
			{
				TariffPlan tariffPlan = new TariffPlan();
				
				loadPlanFromRS( tariffPlan, rs );
				
				result.add( tariffPlan );
			}
			
			rs.close();
			ps.close();
					
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The plan with defaultID is always returned. Any other plan must pass three filters. Its gr
	 * must be 0 or share a bit with groups: gr 10 with groups 2 gives 2 > 0, a match. Its face
	 * must be 0, or one more than the face asked for: a stored 2 matches face 1. Its pattern must
	 * be empty or null, or a LIKE pattern that the title matches.
	 */
	public List<TariffPlan> getTariffPlanList( final int defaultID, final long groups, final int face, final String title )
	{
		List<TariffPlan> result = new ArrayList<TariffPlan>();
		
		try
		{
			String query = "SELECT * FROM tariff_plan WHERE ID=? OR ( ( gr =0 OR ( gr & ? ) > 0 ) AND (face = 0 OR face - 1 = ?) AND (? LIKE pattern OR pattern = '' OR pattern IS NULL ) ) ORDER BY title";
			PreparedStatement ps = con.prepareStatement( query );			
			ps.setInt( 1, defaultID );
			ps.setLong( 2, groups );
			ps.setInt( 3, face );
			ps.setString( 4, title );
			
			ResultSet rs = ps.executeQuery();
			while ( rs.next() )
			{
				TariffPlan tariffPlan = new TariffPlan();
				
				loadPlanFromRS( tariffPlan, rs );
				
				result.add( tariffPlan );
				
			}
			
			rs.close();
			ps.close();
					
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * A plan counts as used only when actual is exactly 1.
	 */
	private void loadPlanFromRS( final TariffPlan plan, final ResultSet rs ) throws SQLException
	{
		plan.setID( rs.getInt( "id" ) );
		plan.setTitle( rs.getString( "title" ) );
		plan.setUsed( rs.getInt( "actual" ) == 1 );
		plan.setFilterGroups( rs.getLong( "gr" ) );
		plan.setFilterFace( rs.getInt( "face" ) );
		plan.setFilterMask( rs.getString( "pattern" ) );		
	}
	
	/**
	 * Returns true if any tree linked to the plan is bound to module mid; finding one row is
	 * enough.
	 */
	public boolean usesModule( final TariffPlan plan, final int mid ) throws SQLException
	{
		String query = "SELECT * FROM module_tariff_tree as t1 JOIN tariff_tree_link as t2 ON " +
				"t1.tree_id=t2.tree_id WHERE mid=? and tpid=?";
		PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, mid );
		ps.setInt( 2, plan.getID() );
		
		ResultSet rs = ps.executeQuery();
		if ( rs.next() )
		{
			ps.close();
			return true;
		}
		
		ps.close();
		return false;
	}

	/**
	 * The copy gets " copy" appended to its title and the current time in milliseconds in lm. The
	 * new id comes back from the generated keys.
	 */
	public int copyTariffPlan( TariffPlan tp ) throws SQLException
	{
		// simple copy tariff plan without tariff tree and settings
		
		String query = "INSERT INTO tariff_plan ( title, actual, lm, gr, pattern, face ) values ( ?, ?, ?, ?, ?, ? )";
		PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );		
		int index = 1;		
		ps.setString( index++, tp.getTitle() + " copy" );
		ps.setBoolean( index++, tp.isUsed() );
		ps.setLong( index++, System.currentTimeMillis() );
		ps.setLong( index++, tp.getFilterGroups() );
		ps.setString( index++, tp.getFilterMask() );
		ps.setInt( index++, tp.getFilterFace() );
		
		ps.executeUpdate();
		
		int id = ServerUtils.lastInsertId( ps );
		
		ps.close();
		
		return id;
	}	

	/**
	 * Returns 0 when the plan has no linked tree. With several links it returns the first row, and
	 * the query sets no order.
	 */
	public int getTariffPlanTreeId( int tpid ) throws SQLException
	{
		String query = "SELECT tree_id FROM tariff_tree_link WHERE tpid=?";
		PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, tpid );
		
		ResultSet rs = ps.executeQuery();
		int treeId = 0;
		if ( rs.next() )
		{
			treeId = rs.getInt( "tree_id" );
		}
		rs.close();
		ps.close();
		return treeId;
	}
	
}
