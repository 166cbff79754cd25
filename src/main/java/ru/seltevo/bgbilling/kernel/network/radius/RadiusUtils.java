/*
 * Writes RADIUS requests into a per-module, per-month log table and creates the table on first
 * use. Authentication requests are inserted with result -1 and lr 0, and the returned row id is
 * later passed to setLogResult to record the outcome. Accounting requests are inserted with result
 * 0 and lr pointing to that authentication row. Each method takes its own pooled connection, logs
 * and swallows any failure, and closes the connection in finally.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Журнал запросов RADIUS - помесячная таблица log_radius_&lt;mid&gt;_&lt;yyyyMM&gt;: запросы авторизации
 * с результатом и привязанные к ним (lr) запросы учета.
 */
public class RadiusUtils
{
	private static final Logger logger = Logger.getLogger( RadiusUtils.class );

	/**
	 * Resolves the month table name and has setup create the table with this layout if it is
	 * missing, so callers never need it to exist beforehand.
	 */
	private static String getLogTable( RadiusSetup setup, int mid, Date month, Connection con )
		throws Exception
	{
		String table = ServerUtils.getModuleMonthTableName( "log_radius", month, mid );
		setup.checkAndCreatePeriodicTableName( con, table, "CREATE TABLE " + table + " ("
			+ " id INT NOT NULL AUTO_INCREMENT,"
			+ " lr INT NOT NULL,"
			+ " dt DATETIME NOT NULL,"
			+ " code TINYINT NOT NULL,"
			+ " result INT NOT NULL,"
			+ " packet TEXT NOT NULL,"
			+ " PRIMARY KEY (id), KEY lr (lr) )" );
		return table;
	}

	/**
	 * Запись запроса учета, относящегося к сессии, авторизованной запросом requestLogRecordId;
	 * таблица - месяца начала сессии.
	 */
	public static void addToLog( RadiusSetup setup, int mid, RadiusPacket request, Date sessionStart, int requestLogRecordId )
	{
		// Uses the session start month rather than now, so a session's accounting rows go into the
		// same month table as its start.
		insert( setup, mid, sessionStart, requestLogRecordId, 0, request );
	}

	/**
	 * Запись запроса авторизации (результат пока -1), возвращает ее код или 0.
	 */
	static int addAuthenticationToLog( RadiusSetup setup, int mid, RadiusPacket request )
	{
		return insert( setup, mid, new Date(), 0, -1, request );
	}

	/**
	 * Результат авторизации: 0 - принят, иначе код отказа.
	 */
	static void setLogResult( RadiusSetup setup, int mid, int logRecordId, int result )
	{
		// 0 is what insert returns after a failure, so a failed insert makes this a no-op.
		if( logRecordId <= 0 )
		{
			return;
		}
		// Targets the current month's table, as addAuthenticationToLog does when it inserts the
		// row.
		String table = ServerUtils.getModuleMonthTableName( "log_radius", new Date(), mid );
		Connection con = setup.getDBTrashOrMasterConnectionFromPool( table );
		try
		{
			PreparedStatement ps = con.prepareStatement( "UPDATE " + getLogTable( setup, mid, new Date(), con ) + " SET result=? WHERE id=?" );
			ps.setInt( 1, result );
			ps.setInt( 2, logRecordId );
			ps.executeUpdate();
			ps.close();
		}
		catch( Exception e )
		{
			logger.error( e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	private static int insert( RadiusSetup setup, int mid, Date month, int lr, int result, RadiusPacket request )
	{
		// Stays 0 if anything throws, which callers treat as no record.
		int id = 0;
		String table = ServerUtils.getModuleMonthTableName( "log_radius", month, mid );
		Connection con = setup.getDBTrashOrMasterConnectionFromPool( table );
		try
		{
			PreparedStatement ps = con.prepareStatement( "INSERT INTO " + getLogTable( setup, mid, month, con ) + " (lr, dt, code, result, packet) VALUES (?, ?, ?, ?, ?)" );
			ps.setInt( 1, lr );
			ps.setTimestamp( 2, new Timestamp( System.currentTimeMillis() ) );
			ps.setInt( 3, request.getCode() );
			ps.setInt( 4, result );
			ps.setString( 5, request.toString() );
			ps.executeUpdate();
			id = ServerUtils.lastInsertId( ps );
			ps.close();
		}
		catch( Exception e )
		{
			logger.error( e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		return id;
	}
}
