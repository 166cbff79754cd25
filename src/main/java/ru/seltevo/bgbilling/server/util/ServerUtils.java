package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Вспомогательные функции работы с базой данных.
 */
public class ServerUtils
{
	private static final Logger logger = Logger.getLogger( ServerUtils.class );

	/**
	 * Имя помесячной таблицы модуля: prefix_mid_yyyyMM.
	 */
	public static String getModuleMonthTableName( String prefix, Date month, int mid )
	{
		return prefix + "_" + mid + "_" + new SimpleDateFormat( "yyyyMM" ).format( month );
	}

	/**
	 * Имя помесячной таблицы: prefix_yyyyMM.
	 */
	public static String getMonthTableName( String prefix, Date month )
	{
		return prefix + "_" + new SimpleDateFormat( "yyyyMM" ).format( month );
	}

	public static boolean tableExists( Connection con, String table )
	{
		return exists( con, "SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?", table, null );
	}

	public static boolean columnExist( Connection con, String table, String column )
	{
		return exists( con, "SELECT 1 FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND COLUMN_NAME=?", table, column );
	}

	private static boolean exists( Connection con, String query, String table, String column )
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( query );
			try
			{
				ps.setString( 1, table );
				if( column != null )
				{
					ps.setString( 2, column );
				}
				return ps.executeQuery().next();
			}
			finally
			{
				ps.close();
			}
		}
		catch( SQLException e )
		{
			logger.error( e.getMessage(), e );
			return false;
		}
	}

	public static void dropExistTable( Connection con, String table )
		throws SQLException
	{
		Statement st = con.createStatement();
		try
		{
			st.executeUpdate( "DROP TABLE IF EXISTS " + table );
		}
		finally
		{
			st.close();
		}
	}

	/**
	 * Возвращает соединения в пул; null пропускаются, одно и то же соединение закрывается один раз.
	 */
	public static void closeConnection( Connection... connections )
	{
		for( int i = 0; i < connections.length; i++ )
		{
			Connection con = connections[i];
			boolean closed = false;
			for( int j = 0; j < i; j++ )
			{
				closed |= connections[j] == con;
			}
			if( con != null && !closed )
			{
				try
				{
					con.close();
				}
				catch( SQLException e )
				{
					logger.error( e.getMessage(), e );
				}
			}
		}
	}

	/**
	 * Закрывает запрос или результат запроса; null пропускается, ошибка закрытия пишется в лог.
	 */
	public static void closeQuietly( AutoCloseable resource )
	{
		if( resource != null )
		{
			try
			{
				resource.close();
			}
			catch( Exception e )
			{
				logger.error( e.getMessage(), e );
			}
		}
	}

	/**
	 * Код, выданный последней вставкой на соединении этого запроса
	 * (запрос мог быть подготовлен и без RETURN_GENERATED_KEYS).
	 */
	public static int lastInsertId( Statement st )
		throws SQLException
	{
		return lastInsertId( st.getConnection() );
	}

	public static int lastInsertId( Connection con )
		throws SQLException
	{
		Statement st = con.createStatement();
		try
		{
			ResultSet rs = st.executeQuery( "SELECT LAST_INSERT_ID()" );
			return rs.next() ? rs.getInt( 1 ) : 0;
		}
		finally
		{
			st.close();
		}
	}

	/**
	 * Добавляет в parent по элементу с именем таблицы на каждую строку table, где keyColumn=keyValue;
	 * атрибуты - колонки строки (NULL опускаются). Возвращает значения returnColumn этих строк
	 * (пустой список, если returnColumn равен null). Отсутствующая таблица даёт пустой список.
	 * Последние три аргумента вызовы передают как false, null, null; они не используются.
	 */
	public static List<String> addItemsFromRS( Connection con, Element parent, String table, String keyColumn, String keyValue,
											   String returnColumn, boolean flag, String param1, String param2 )
		throws SQLException, XMLStreamException
	{
		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter( new DOMResult( parent ) );
		List<String> result = addItemsFromRS( con, xml, table, keyColumn, keyValue, returnColumn, flag, param1, param2 );
		xml.close();
		return result;
	}

	public static List<String> addItemsFromRS( Connection con, XMLStreamWriter xml, String table, String keyColumn, String keyValue,
											   String returnColumn, boolean flag, String param1, String param2 )
		throws SQLException, XMLStreamException
	{
		if( !tableExists( con, table ) )
		{
			return new ArrayList<String>();
		}
		PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + table + " WHERE " + keyColumn + "=?" );
		try
		{
			ps.setString( 1, keyValue );
			return writeRows( ps.executeQuery(), xml, table, returnColumn );
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Удаляет строки table, где keyColumn=keyValue, и возвращает их значения returnColumn
	 * (пустой список, если returnColumn равен null). Отсутствующая таблица даёт пустой список.
	 */
	public static List<String> deleteRowsFromTable( Connection con, String table, String keyColumn, String keyValue, String returnColumn )
		throws SQLException
	{
		List<String> result = new ArrayList<String>();
		if( !tableExists( con, table ) )
		{
			return result;
		}
		PreparedStatement ps;
		if( returnColumn != null )
		{
			ps = con.prepareStatement( "SELECT " + returnColumn + " FROM " + table + " WHERE " + keyColumn + "=?" );
			try
			{
				ps.setString( 1, keyValue );
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					if( rs.getString( 1 ) != null )
					{
						result.add( rs.getString( 1 ) );
					}
				}
			}
			finally
			{
				ps.close();
			}
		}
		ps = con.prepareStatement( "DELETE FROM " + table + " WHERE " + keyColumn + "=?" );
		try
		{
			ps.setString( 1, keyValue );
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
		return result;
	}

	/**
	 * По элементу elementName на каждую строку; атрибуты - колонки (NULL опускаются).
	 */
	public static void resultSetToXML( ResultSet rs, XMLStreamWriter xml, String elementName )
		throws SQLException, XMLStreamException
	{
		writeRows( rs, xml, elementName, null );
	}

	private static List<String> writeRows( ResultSet rs, XMLStreamWriter xml, String elementName, String returnColumn )
		throws SQLException, XMLStreamException
	{
		List<String> result = new ArrayList<String>();
		ResultSetMetaData md = rs.getMetaData();
		while( rs.next() )
		{
			xml.writeStartElement( elementName );
			for( int i = 1; i <= md.getColumnCount(); i++ )
			{
				String value = rs.getString( i );
				if( value != null )
				{
					xml.writeAttribute( md.getColumnLabel( i ), value );
				}
			}
			xml.writeEndElement();
			if( returnColumn != null && rs.getString( returnColumn ) != null )
			{
				result.add( rs.getString( returnColumn ) );
			}
		}
		return result;
	}

	/**
	 * Длительность сессии в виде ЧЧ:ММ:СС (часы не ограничены сутками).
	 */
	public static String formatSessionTime( int seconds )
	{
		return String.format( "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60 );
	}

	/**
	 * Время последнего изменения таблицы по данным сервера; null, если неизвестно.
	 */
	public static Calendar getLastModificationTime( Connection con, String table )
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT UPDATE_TIME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?" );
			try
			{
				ps.setString( 1, table );
				ResultSet rs = ps.executeQuery();
				Timestamp time = rs.next() ? rs.getTimestamp( 1 ) : null;
				if( time == null )
				{
					return null;
				}
				Calendar result = new GregorianCalendar();
				result.setTime( time );
				return result;
			}
			finally
			{
				ps.close();
			}
		}
		catch( SQLException e )
		{
			logger.error( e.getMessage(), e );
			return null;
		}
	}
}
