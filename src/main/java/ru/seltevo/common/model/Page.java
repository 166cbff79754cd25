package ru.seltevo.common.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Параметры постраничной выборки. Размер 0 - без разбиения на страницы.
 * Страницы нумеруются с 0.
 */
public class Page
{
	private int pageIndex;
	private int pageSize;
	private int recordCount;

	public Page()
	{
	}

	public Page( int pageIndex, int pageSize )
	{
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public int getPageFirstRecordNumber()
	{
		return pageIndex * pageSize;
	}

	/**
	 * " LIMIT first, size" для добавления в конец запроса.
	 */
	public String getLimit()
	{
		return " LIMIT " + getPageFirstRecordNumber() + ", " + pageSize;
	}

	public void setRecordCount( int recordCount )
	{
		this.recordCount = recordCount;
	}

	/**
	 * Берёт общее число строк предыдущего запроса с SQL_CALC_FOUND_ROWS на том же соединении.
	 */
	public void processFoundRows( Connection con )
		throws SQLException
	{
		try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT FOUND_ROWS()" ) )
		{
			if( rs.next() )
			{
				setRecordCount( rs.getInt( 1 ) );
			}
		}
	}
}
