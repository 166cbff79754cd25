/*
 * Fills in derived tables from contract services, running both steps from the constructor against
 * the given connection. First it adds the missing contract-to-module links for every module in
 * which a contract has a service. Then, for each module named npay, it checks that every contract
 * service for that module's services has a row in the module's own npay_service_object table.
 * Absent rows are inserted and rows lacking a service id are repaired. The standalone entry point
 * runs it once with the connection from the setup file.
 */
package seltevo.billing.server.contract;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Простая нормализация информации по услугам.
 */
public class ServiceNormalizer {

	private Connection con;

	public ServiceNormalizer( Connection con ) throws SQLException {
		this.con = con;

		fillContractModule();
		fillNpayServiceObject();
	}

	private void fillContractModule() throws SQLException {
		System.out.println( "Filling contract_module from contract_service.." );

		String query = null;
		PreparedStatement ps = null;

		query = "INSERT INTO contract_module (cid, mid) VALUES (?,?)";
		PreparedStatement psInsert = con.prepareStatement( query );

		// The left join with the is-null test keeps only pairs not yet linked, and DISTINCT stops
		// a contract with two services in one module from inserting the same pair twice.
		query = "SELECT DISTINCT contract_service.cid, service.mid FROM contract_service "
				+ "INNER JOIN service ON contract_service.sid=service.id "
				+ "LEFT JOIN contract_module ON service.mid=contract_module.mid "
				+ "AND contract_service.cid=contract_module.cid "
				+ "WHERE contract_module.cid is null ";

		ps = con.prepareStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() ) {
			psInsert.setInt( 1, rs.getInt( 1 ) );
			psInsert.setInt( 2, rs.getInt( 2 ) );
			psInsert.executeUpdate();
		}
		ps.close();
		psInsert.close();
	}

	private void fillNpayServiceObject() throws SQLException {
		System.out.println( "Filling npay_service_object_<mid> from contract_service.." );

		String query = null;
		PreparedStatement ps = null;

		Map<Integer, Set<Integer>> npayServices = new HashMap<Integer, Set<Integer>>();
		int lastMid = 0;
		Set<Integer> lastSet = null;
		// Sorting by module id lets the loop start a new set whenever the id changes. lastMid
		// starts at 0, so this relies on module ids being nonzero.
		query = "SELECT service.mid, service.id FROM service "
				+ "INNER JOIN module ON service.mid=module.id AND module.name='npay' "
				+ "ORDER BY mid";
		ps = con.prepareStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() ) {
			int mid = rs.getInt( 1 );
			int sid = rs.getInt( 2 );
			if( mid != lastMid ) {
				lastSet = new HashSet<Integer>();
				npayServices.put( mid, lastSet );
				lastMid = mid;

				System.out.println( "mid=" + mid );
			}
			lastSet.add( sid );
		}
		ps.close();

		for( Map.Entry<Integer, Set<Integer>> me : npayServices.entrySet() ) {
			int mid = me.getKey();
			// The module's service ids are joined into one string that is placed in the IN list of
			// the select below.
			String services = Utils.listToString( me.getValue() );

			if( Utils.notBlankString( services ) ) {
				String tableName = "npay_service_object_" + mid;

				query = "INSERT INTO " + tableName
						+ " (cid, sid, date1, date2, col, emid, eid, comment, csid) VALUES "
						+ " (?, ?, ?, ?, 1, ?, ?, ?, ?)";
				PreparedStatement psInsert = con.prepareStatement( query );

				query = "UPDATE " + tableName
						+ " SET cid=?, sid=?, date1=?, date2=?, emid=?, eid=?, comment=?"
						+ " WHERE id=?";
				PreparedStatement psUpdate = con.prepareStatement( query );

				// Each contract service of those services is joined to the object row that points
				// back to it through csid.
				query = "SELECT cs.cid, cs.sid, cs.date1, cs.date2, cs.comment, ";
				query += "nso.sid, nso.col, cs.emid, cs.eid, nso.id, cs.id ";
				query += "FROM contract_service AS cs ";
				query += "LEFT JOIN " + tableName + " AS nso ON cs.id=nso.csid ";
				query += "WHERE cs.sid IN (" + services + ")";

				ps = con.prepareStatement( query );
				rs = ps.executeQuery();
				while( rs.next() ) {
					int cid = rs.getInt( 1 );
					int sid = rs.getInt( 2 );
					java.util.Date date1 = rs.getDate( 3 );
					java.util.Date date2 = rs.getDate( 4 );
					String comment = rs.getString( 5 );

					int nsoSid = rs.getInt( 6 );
					Integer nsoCol = (Integer)rs.getObject( 7 );
					int emid = rs.getInt( 8 );
					int eid = rs.getInt( 9 );
					int nsoId = rs.getInt( 10 );
					int csId = rs.getInt( 11 );

					PreparedStatement psCorrect = null;
					// A null col means no linked row exists, since inserted rows always get col 1;
					// such a contract service gets a new row tied to it by csid.
					if( nsoCol == null ) {
						psCorrect = psInsert;
						psCorrect.setInt( 8, csId );
					} else if( nsoSid == 0 ) {
						// запись есть, но услуга в ней не указана
						psCorrect = psUpdate;
						// The eighth parameter differs: it is the object row id for the update but
						// the contract service id for the insert. Rows that have both col and a
						// service id are left alone.
						psCorrect.setInt( 8, nsoId );
					}
					if( psCorrect != null ) {
						// Parameters one to seven are shared by both statements and copy the
						// contract, service, dates, emid, eid and comment from the contract
						// service.
						psCorrect.setInt( 1, cid );
						psCorrect.setInt( 2, sid );
						psCorrect.setDate( 3, TimeUtils.convertDateToSqlDate( date1 ) );
						psCorrect.setDate( 4, TimeUtils.convertDateToSqlDate( date2 ) );
						psCorrect.setInt( 5, emid );
						psCorrect.setInt( 6, eid );
						psCorrect.setString( 7, comment );

						psCorrect.executeUpdate();
					}
				}
				ps.close();
				psInsert.close();
				psUpdate.close();
			}
		}
	}

	public static void main(String[] args) {
		Setup setup = new Setup( "data.data" );
		try {
			new ServiceNormalizer( setup.getDBConnection() );
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
}
