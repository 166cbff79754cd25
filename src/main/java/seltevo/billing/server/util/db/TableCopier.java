package seltevo.billing.server.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Копирование записей внутри таблицы с заменой значений отдельных колонок.
 */
public class TableCopier
{
	private Connection con;

	public TableCopier( Connection con )
	{
		this.con = con;
	}

	/**
	 * Копирует в ту же таблицу все записи, подходящие под условие where. Колонки из values
	 * получают заданные значения, автоинкрементная колонка (если не задана) - новое значение.
	 * @return новый автоинкрементный id (первой скопированной записи) или 0
	 */
	public int copyRecord( String table, String where, Map<String, ColumnValue> values )
		throws SQLException
	{
		StringBuilder columns = new StringBuilder();
		StringBuilder select = new StringBuilder();
		List<Object> params = new ArrayList<Object>();

		Statement st = con.createStatement();
		ResultSet rs;
		try
		{
		rs = st.executeQuery( "SELECT * FROM " + table + " LIMIT 0" );
		ResultSetMetaData md = rs.getMetaData();
		for( int i = 1; i <= md.getColumnCount(); i++ )
		{
			String column = md.getColumnName( i );
			ColumnValue value = values.get( column );
			if( value == null && md.isAutoIncrement( i ) )
			{
				continue;
			}
			if( columns.length() > 0 )
			{
				columns.append( ", " );
				select.append( ", " );
			}
			columns.append( "`" ).append( column ).append( "`" );
			if( value == null )
			{
				select.append( "`" ).append( column ).append( "`" );
			}
			else
			{
				select.append( "?" );
				params.add( value.getData() );
			}
		}
		rs.close();
		}
		finally
		{
			st.close();
		}

		String query = "INSERT INTO " + table + " (" + columns + ") SELECT " + select + " FROM " + table + " WHERE " + where;
		PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
		try
		{
		for( int i = 0; i < params.size(); i++ )
		{
			ps.setObject( i + 1, params.get( i ) );
		}
		ps.executeUpdate();
		int result = 0;
		rs = ps.getGeneratedKeys();
		if( rs.next() )
		{
			result = rs.getInt( 1 );
		}
		rs.close();
		return result;
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Устанавливает колонке значение value в записях, подходящих под условие where.
	 */
	public void updateColumn( String table, String column, String value, String where )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "UPDATE " + table + " SET `" + column + "`=? WHERE " + where );
		try
		{
			ps.setString( 1, value );
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}
}
