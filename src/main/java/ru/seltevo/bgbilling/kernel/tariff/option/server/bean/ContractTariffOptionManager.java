/*
 * Reads a contract's tariff options with their titles. Both public methods share getOptions, which
 * appends a condition fragment and binds the same time to each placeholder after the cid.
 * getContractOptionList returns the options valid at that time. The realtime variant drops the
 * lower bound, so options starting later are included, and wraps them in ContractTariffOptionList.
 * Rows come ordered by time_from.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;

/**
 * Опции тарифа, подключенные договору (contract_tariff_option, названия - tariff_option).
 */
public class ContractTariffOptionManager
{
	private Connection con;

	public ContractTariffOptionManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Опции, действующие в момент time.
	 */
	public List<ContractTariffOption> getContractOptionList( int cid, Date time )
		throws SQLException
	{
		// Both placeholders receive time; at 12:00 an option ending at 12:00 is excluded, because
		// time_to must be later, while one starting at 12:00 is included.
		return getOptions( cid, time, "cto.time_from<=? AND (cto.time_to IS NULL OR cto.time_to>?)", 2 );
	}

	/**
	 * Опции, действующие в момент time или позднее, - для тарификации сессии, начатой в time.
	 */
	public ContractTariffOptionList getContractRealtimeTariffOptionList( int cid, Date time )
		throws SQLException
	{
		// Only the end bound applies, so an option starting tomorrow is included and
		// ContractTariffOptionList decides per moment.
		return new ContractTariffOptionList( getOptions( cid, time, "(cto.time_to IS NULL OR cto.time_to>?)", 1 ) );
	}

	/**
	 * timeParams must equal the number of placeholders in condition, or the statement fails; time
	 * must be non-null because time.getTime() is called.
	 */
	private List<ContractTariffOption> getOptions( int cid, Date time, String condition, int timeParams )
		throws SQLException
	{
		List<ContractTariffOption> result = new ArrayList<ContractTariffOption>();
		String query = "SELECT cto.*, opt.title FROM contract_tariff_option AS cto"
			+ " LEFT JOIN tariff_option AS opt ON opt.id=cto.option_id"
			+ " WHERE cto.cid=? AND " + condition + " ORDER BY cto.time_from";
		PreparedStatement ps = con.prepareStatement( query );
		try
		{
		ps.setInt( 1, cid );
		for( int i = 0; i < timeParams; i++ )
		{
			// Index 1 is the cid, so the time parameters start at index 2.
			ps.setTimestamp( i + 2, new Timestamp( time.getTime() ) );
		}
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			ContractTariffOption option = new ContractTariffOption();
			option.setId( rs.getInt( "id" ) );
			option.setOptionId( rs.getInt( "option_id" ) );
			option.setOptionTitle( rs.getString( "title" ) );
			option.setActivatedTime( rs.getTimestamp( "activated_time" ) );
			option.setDeactivatedTime( rs.getTimestamp( "deactivated_time" ) );
			option.setTimeFrom( rs.getTimestamp( "time_from" ) );
			option.setTimeTo( rs.getTimestamp( "time_to" ) );
			option.setSumma( rs.getBigDecimal( "summa" ) );
			result.add( option );
		}
		}
		finally
		{
			// Closing the statement also closes its ResultSet, even when reading a row fails.
			ps.close();
		}
		return result;
	}
}
