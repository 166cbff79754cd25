/*
 * Reads and writes module, installed-module, contract-module link and service rows over one JDBC
 * connection supplied by the caller. Module queries join module to installed_modules by name and
 * pass each row through two mapper helpers that read columns under "m." and "i." prefixes, so
 * every BGModule they return carries a base installed module. Contract methods read, add and
 * remove links in contract_module, and removal first dispatches a ContractDeleteEvent through the
 * event processor. Service methods map service rows into Service objects. Methods that run SQL
 * catch their own exceptions, print them and return whatever they built so far, so callers get
 * empty lists, partial results or null rather than an exception.
 */
package seltevo.billing.server.service.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.system.ContractDeleteEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleAndServiceManager {
	
	public static final String TABLE_MODULE = "module";
	public static final String TABLE_CONTRACT_MODULE = "contract_module";
	public static final String TABLE_INSTALLED_MODULES = "installed_modules";
	// columns of installed_modules, selected under the alias "i"
	private static final String IMC = "i.id, i.enabled, i.type, i.name, i.title, i.version, i.pack_client, i.pack_server";
    /**
     * Shared by every method and never closed here, so the caller keeps ownership and must keep it
     * open while the manager is used.
     */
    private Connection con;
    
    public ModuleAndServiceManager( Connection con ) {
        this.con = con;
    }
    
    /**
     * Returns modules ordered by title. A null name lists all modules; otherwise only rows whose
     * module name matches are returned, and a name that matches nothing yields an empty list.
     */
    public List<BGModule> getModules(String name) {
        List<BGModule> result = new ArrayList();
        try {
    		ResultSet rs = null;
    		PreparedStatement ps = null;
    		
    		StringBuilder query = new StringBuilder();
    		query.append( "SELECT m.*, " ).append( IMC );
    		query.append( " FROM " ).append( TABLE_MODULE ).append( " AS m" );
    		query.append( " LEFT JOIN " ).append( TABLE_INSTALLED_MODULES ).append( " AS i" );
    		query.append( " ON m.name=i.name" );
    		// The WHERE clause and the setString below sit under the same null test so the
    		// placeholder count always matches the bound parameters.
    		if( name!=null ) {
    			query.append( " WHERE m.name=?" );
    		}
    		query.append( " ORDER BY m.title" );

    		ps = con.prepareStatement( query.toString() );
    		try {
     		if( name!=null ) {
    			ps.setString( 1, name );
    		}    		
     		rs = ps.executeQuery();
    		while( rs.next() ) {
    			BGModule module = new BGModule();
    			
    			setBGModuleData( module, rs, "m." );
    			
    			// When no installed_modules row shares the module name, the LEFT JOIN yields NULL
    			// i. columns, which JDBC reads as 0, false and null, yet an installed module
    			// object is still attached to the module.
    			BGInstalledModule installedModule = new BGInstalledModule();
    			setBGInstalledModuleData( installedModule, rs, "i." );
    			module.setBaseModule( installedModule );
    			
    			result.add( module );
    		}
    		} finally {
    			if( rs!=null ) rs.close();
    			ps.close();
    		}
        } catch( Exception ex ) { ex.printStackTrace(); }
        return result;
    }
    
    /**
     * Lists all modules without title order. STRCMP returns 0 for equal strings, so cmp is 0 only
     * for the installed name 'npay' and 1 for other names, and ordering by cmp descending puts
     * that module after the other installed ones.
     */
    public List<BGModule> getModules() {
        List<BGModule> result = new ArrayList();
        try {
    		ResultSet rs = null;
    		PreparedStatement ps = null;
    		
    		StringBuilder query = new StringBuilder();
    		query.append( "SELECT m.*, " ).append( IMC );
    		query.append( ", ABS(STRCMP(i.name, 'npay')) AS cmp" );
    		query.append( " FROM " ).append( TABLE_MODULE ).append( " AS m" );
    		query.append( " LEFT JOIN " ).append( TABLE_INSTALLED_MODULES ).append( " AS i" );
    		query.append( " ON m.name=i.name ORDER BY cmp DESC" );

    		ps = con.prepareStatement( query.toString() );
    		try {
    		rs = ps.executeQuery();
    		while( rs.next() ) {
    			BGModule module = new BGModule();
    			
    			setBGModuleData( module, rs, "m." );
    			
    			BGInstalledModule installedModule = new BGInstalledModule();
    			setBGInstalledModuleData( installedModule, rs, "i." );
    			module.setBaseModule( installedModule );
    			
    			result.add( module );
    		}
    		} finally {
    			if( rs!=null ) rs.close();
    			ps.close();
    		}
        } catch( Exception ex ) { ex.printStackTrace(); }
        return result;
    }
    
    public Map<Integer, BGModule> getModulesMap() {
        Map<Integer, BGModule> result = new HashMap();
        try {
    		ResultSet rs = null;
    		PreparedStatement ps = null;
    		
    		StringBuilder query = new StringBuilder();
    		query.append( "SELECT m.*, " ).append( IMC );
    		query.append( " FROM " ).append( TABLE_MODULE ).append( " AS m" );
    		query.append( " LEFT JOIN " ).append( TABLE_INSTALLED_MODULES ).append( " AS i" );
    		query.append( " ON m.name=i.name" );

    		ps = con.prepareStatement( query.toString() );
    		rs = ps.executeQuery();
    		while( rs.next() ) {
    			BGModule module = new BGModule();
    			
    			setBGModuleData( module, rs, "m." );
    			
    			BGInstalledModule installedModule = new BGInstalledModule();
    			setBGInstalledModuleData( installedModule, rs, "i." );
    			module.setBaseModule( installedModule );
    			
    			// Keyed by module id; a later row with the same id would replace an earlier one.
    			result.put( module.getId(), module );
    		}
    		rs.close();
    		ps.close();
        } catch( Exception ex ) { ex.printStackTrace(); }
        return result;
    }
    
    /**
     * Возвращает модуль
     * @param id идентификатор модуля
     * @return модуль или null, если не найден
     */
    public BGModule getModule(int id) {
    	// Stays null when no row matches the id or the query fails.
    	BGModule module = null;
		try {
			int index = 1;
			ResultSet rs = null;
			PreparedStatement ps = null;
		
    		StringBuilder query = new StringBuilder();
    		query.append( "SELECT m.*, " ).append( IMC );
    		query.append( " FROM " ).append( TABLE_MODULE ).append( " AS m" );
    		query.append( " LEFT JOIN " ).append( TABLE_INSTALLED_MODULES ).append( " AS i" );
    		query.append( " ON m.name=i.name" );
    		query.append( " WHERE m.id=?" );
        	ps = con.prepareStatement( query.toString() );
        	
        	ps.setInt( index++, id );
        	
        	rs = ps.executeQuery();
        	// Each matching row overwrites module, so if several rows matched, the last one is
        	// returned.
        	while( rs.next() ) {
        		module = new BGModule();
        		
        		setBGModuleData( module, rs, "m." );
        		
        		BGInstalledModule installedModule = new BGInstalledModule();
    			setBGInstalledModuleData( installedModule, rs, "i." );
    			module.setBaseModule( installedModule );
        	}
        	rs.close();
        	ps.close();
        } catch( Exception ex ) { ex.printStackTrace(); }
		return module;
    }
    
    /**
     * Driven by the contract's contract_module rows, so a link whose mid has no module row still
     * yields a BGModule, with id 0 and a null name and title.
     */
    public List<BGModule> getContractModules(int cid) {
        List<BGModule> result = new ArrayList();
        try {
    		ResultSet rs = null;
    		PreparedStatement ps = null;
    		
    		StringBuilder query = new StringBuilder();
    		query.append( "SELECT m.*, " ).append( IMC );
    		query.append( " FROM " ).append( TABLE_CONTRACT_MODULE ).append( " AS " ).append( "cm" ).append( " LEFT JOIN " ).append( TABLE_MODULE );
    		query.append( " AS m" );
    		query.append( " ON " ).append( "cm.mid=m.id" );
    		query.append( " LEFT JOIN " ).append( TABLE_INSTALLED_MODULES ).append( " AS i" );
    		query.append( " ON m.name=i.name" );
    		query.append( " WHERE cm.cid=? ORDER BY m.title" );
			
    		ps = con.prepareStatement( query.toString() );
    		ps.setInt( 1, cid );
    		rs = ps.executeQuery();
    		while( rs.next() ) {
    			BGModule module = new BGModule();
    			
    			setBGModuleData( module, rs, "m." );
    			
    			BGInstalledModule installedModule = new BGInstalledModule();
    			setBGInstalledModuleData( installedModule, rs, "i." );
    			module.setBaseModule( installedModule );
    			
    			result.add( module );
    		}
    		rs.close();
    		ps.close();
        } catch( Exception ex ) { ex.printStackTrace(); }
        return result;
    }
    
    /**
     * Built from getContractModules; if the same module id appears twice, the last entry is kept.
     */
    public Map<Integer, BGModule> getContractModulesMap(int cid) {
        Map<Integer, BGModule> result = new HashMap();
        
        for( BGModule module: getContractModules( cid ) )
        	result.put( module.getId(), module );
        
        return result;
    }
    
    /**
     * Returns only the linked module ids without loading module data; empty when the contract has
     * no links or the query fails.
     */
    public Set<Integer> getContractModuleSet(int contractId) {
        Set<Integer> result = new HashSet();
        try {
            String query = "SELECT mid FROM contract_module WHERE cid=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, contractId );
            ResultSet rs = ps.executeQuery();
            while( rs.next() ) {
            	result.add( rs.getInt( 1 ) );
            }
            rs.close();
            ps.close();
        } catch( Exception e ) { e.printStackTrace(); }
        return result;
    }
    
    public void addContractModule(int contractId, int moduleId) {
        try {
            // INSERT IGNORE makes MySQL skip, without an error, a row that would break a unique
            // key, so re-adding an existing link is silent when such a key exists.
            String query = "INSERT IGNORE INTO contract_module SET cid=?, mid=?";
            PreparedStatement ps = con.prepareStatement( query );
            try {
            ps.setInt( 1, contractId );
            ps.setInt( 2, moduleId );
            ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch( Exception e ) { e.printStackTrace(); }
    }

    /**
     * Dispatches the ContractDeleteEvent, flagged as a module-only delete and given the module id
     * as a string, before the DELETE runs, so handlers still see the link in place. If event
     * processing throws, the catch skips the DELETE and the link stays.
     */
    public void deleteContractModule(int userId, int contractId, int moduleId) {
        try {
        	    ContractDeleteEvent cde = new ContractDeleteEvent(userId, contractId, false);
                cde.setOnlyModuleDelete(true);
                EventProcessor.getProcessor().processEvent(con, cde, String.valueOf(moduleId));
                
        	     String query = "DELETE FROM contract_module WHERE cid=? AND mid=?";
                PreparedStatement ps = con.prepareStatement( query );
                try {
                    ps.setInt( 1, contractId );
                    ps.setInt( 2, moduleId );
                    ps.executeUpdate();
                } finally {
                    ps.close();
                }

        } catch( Exception e ) { e.printStackTrace(); }
    }

    /**
     * A negative mid lists every service; zero or above filters by module id, which is appended as
     * an int literal rather than bound.
     */
    public List<Service> getServices(int mid) {
    	List<Service> result = new ArrayList();
		try {
			StringBuffer query = new StringBuffer( "SELECT * FROM service" );
	    	if( mid>=0 )
	    		query.append( " WHERE mid=" ).append( mid );
	    	PreparedStatement ps = con.prepareStatement( query.toString() );
	    	try {
	    	ResultSet rs = ps.executeQuery();
	    	while( rs.next() ) {
	    		Service service = getServiceFromRs( rs );
	    		result.add( service );
	    	}
	    	} finally {
	    		ps.close();
	    	}
		} catch( Exception ex ) { ex.printStackTrace(); }
		return result;
    }
    public Service getService(int id) {
    	Service result = null;
		try {
			String query = "SELECT * FROM service WHERE id=?";
	    	PreparedStatement ps = con.prepareStatement( query );
	    	ps.setInt( 1, id );
	    	ResultSet rs = ps.executeQuery();
	    	// Only the first row is read; result stays null when no service has this id.
	    	if( rs.next() ) {
	    		result = getServiceFromRs( rs );
	    	}
	    	ps.close();
		} catch( Exception e ) { e.printStackTrace(); }
		return result;
    }
    
    
    
    /**
     * Maps only the id, mid and title columns of the current row; the caller must already have
     * moved the cursor with next().
     */
    private Service getServiceFromRs(ResultSet rs) throws SQLException {
		Service service = new Service();
		service.setId( rs.getInt( "id" ) );
		service.setModuleId( rs.getInt( "mid" ) );
		service.setTitle( rs.getString( "title" ) );
    	return service;
    }
    
    /**
     * Builds a comma list of the module's service ids that always starts with -1, so it is never
     * empty: services 5 and 7 give "-1,5,7", and no services give just "-1". A negative mid takes
     * every service, as in getServices.
     */
    public String getSids(int mid) {
    	StringBuffer sids = new StringBuffer( "-1" );
    	List<Service> services = getServices( mid );
    	for( Service service: services ) {
    		sids.append( "," ).append( service.getId() );
    	}
    	return sids.toString();
    }
    
	/**
	 * Возвращает сервисы договора по модулю без учёта дат
	 * @param cid идентификатор договора
	 * @param mid идентификатор модуля
	 * @return список сервисов
	 */
	@Deprecated
    public List<Service> getContractService(int cid, int mid) {
    	// A null date drops the date filter, so links from any period count.
    	return getContractService( cid, mid, null );
    }

	@Deprecated
	public List<Service> getContractService(int cid, int mid, Calendar date) {
		// With a date, a link counts only if that day lies in its date1..date2 range, a NULL bound
		// being open; the same day is bound to both placeholders 3 and 4. DISTINCT keeps one row
		// per service when several links match, and the module id is copied from the argument, not
		// read.
		List<Service> result = new ArrayList();
		try {
			StringBuffer query = new StringBuffer( "SELECT distinct t1.sid, t2.title FROM " );
			query.append( "contract_service as t1, " ).append( "service as t2" );
			query.append( " WHERE  t1.cid=? AND t1.sid=t2.id AND t2.mid=?" );
	    	if( date!=null ) {
	    		query.append( " AND ( t1.date1 IS NULL OR t1.date1<=? )" );
	    		query.append( " AND ( t1.date2 IS NULL OR t1.date2>=? )" );
	    	}
	    	query.append( " ORDER BY t2.title" );
	    	PreparedStatement ps = con.prepareStatement( query.toString() );
	    	ps.setInt( 1, cid );
	    	ps.setInt( 2, mid );
	    	if( date!=null ) {
				ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date ) );
				ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( date ) );
	    	}
	    	ResultSet rs = ps.executeQuery();
	    	while( rs.next() ) {
	    		Service srv = new Service();
	    		srv.setId( rs.getInt( 1 ) );
	    		srv.setTitle( rs.getString( 2 ) );
	    		srv.setModuleId( mid );
	    		result.add( srv );
	    	}
	    	ps.close();
		} catch( Exception ex ) { ex.printStackTrace(); }
		return result;
	}
    
    /**
     * Runs a DELETE on the module table only; event types are removed separately by
     * deleteModuleEventTypes.
     */
    public void deleteModule(int id) {
    	try {
        	String query = "DELETE FROM module WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, id );
        	ps.executeUpdate();
        	ps.close();
    	} catch( Exception ex ) { ex.printStackTrace(); }
    }
    
    /**
     * Removes the script event types registered under the given module id.
     */
    public void deleteModuleEventTypes(int id) {
    	try {
        	String query = "DELETE FROM script_event_type WHERE mid=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, id );
        	ps.executeUpdate();
        	ps.close();
    	} catch( Exception ex ) { ex.printStackTrace(); }
    }
    
	public List<String> getInstalledModules() {
		List<String> result = new ArrayList();
		try {
			// Returns names of installed entries whose type is 'module' or 'plugin'; there is no
			// ORDER BY, so the order is whatever the database returns.
			String query = "SELECT name FROM installed_modules WHERE type IN ('module', 'plugin')";
	    	PreparedStatement ps = con.prepareStatement( query );
	    	ResultSet rs = ps.executeQuery();
	    	while( rs.next() )
	    		result.add( rs.getString( 1 ) );
	    	ps.close();
		} catch( Exception e) { e.printStackTrace(); }
		return result;
	}

	/**
	 * A null or empty types array applies no filter. Otherwise one placeholder is generated per
	 * type, e.g. {"module","plugin"} builds "IN ( ?, ? )", and the values are bound in array order
	 * starting at index 1.
	 */
	public List<BGInstalledModule> getInstalledModules(String[] types) {
        List<BGInstalledModule> result = new ArrayList();
        try {
    		int index = 1;
    		ResultSet rs = null;
    		PreparedStatement ps = null;
    		
    		StringBuilder query = new StringBuilder();
    		query.append( "SELECT " ).append( IMC );
    		query.append( " FROM " ).append( TABLE_INSTALLED_MODULES ).append( " AS i" );
    		if( types!=null && types.length>0 ) {
    			query.append( " WHERE i.type IN ( " );
    			for( int i=0; i<types.length; i++ ) {
    				if( i>0 )
    					query.append( ", " );
    				query.append( "?" );
    			}
    			query.append( " )" );
    		}

    		ps = con.prepareStatement( query.toString() );
    		if( types!=null && types.length>0 ) {
    			for( String type: types ) {
    				ps.setString( index++, type );
    			}
    		}
    		rs = ps.executeQuery();
    		while( rs.next() ) {
    			BGInstalledModule module = new BGInstalledModule();
    			
    			setBGInstalledModuleData( module, rs, "i." );
    			
    			result.add( module );
    		}
    		rs.close();
    		ps.close();
        } catch( Exception ex ) { ex.printStackTrace(); }
        return result;
    }

	/**
	 * nv is a column-label prefix such as "m.", prepended to every column read, so the caller's
	 * SELECT must expose the module columns under that prefix.
	 */
	private void setBGModuleData(BGModule result, ResultSet rs, String nv) throws SQLException {
		result.setId( rs.getInt( nv+"id" ) );
		result.setConfigId( rs.getInt( nv+"config_id" ) );
		result.setName( rs.getString( nv+"name" ) );
		result.setTitle( rs.getString( nv+"title" ) );
	}
	
	/**
	 * Reads the installed-module columns under the prefix nv, matching the IMC list when "i." is
	 * passed; NULL columns from an unmatched LEFT JOIN read as 0, false or null.
	 */
	private void setBGInstalledModuleData(BGInstalledModule result, ResultSet rs, String nv) throws SQLException {
		result.setId( rs.getInt( nv+"id" ) );
		result.setEnabled( rs.getBoolean( nv+"enabled" ) );
		result.setType( rs.getString( nv+"type" ) );
		result.setName( rs.getString( nv+"name" ) );
		result.setTitle( rs.getString( nv+"title" ) );
		result.setVersion( rs.getString( nv+"version" ) );
		result.setPackageClient( rs.getString( nv+"pack_client" ) );
		result.setPackageServer( rs.getString( nv+"pack_server" ) );
	}
}
