/*
 * Looks up a script library by title and returns it as a Function holding its id, title and code,
 * using the connection held by BaseManager. An unknown title or an SQL error raises BGException.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.server.script.bean.Function;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.base.server.bean.BaseManager;

/**
 * Библиотеки скриптов (таблица script_library).
 */
public class ScriptLibraryManager
	extends BaseManager
{
	public ScriptLibraryManager( Connection con )
	{
		super( con );
	}

	public Function getByName( String name )
		throws BGException
	{
		try
		{
			// If several rows share the title, only the first row returned is used.
			PreparedStatement ps = con.prepareStatement( "SELECT id, title, code FROM script_library WHERE title=?" );
			try
			{
				ps.setString( 1, name );
				ResultSet rs = ps.executeQuery();
				if( !rs.next() )
				{
					throw new BGException( "Библиотека скриптов не найдена: " + name );
				}
				Function result = new Function();
				result.setId( rs.getInt( "id" ) );
				result.setTitle( rs.getString( "title" ) );
				result.setScript( rs.getString( "code" ) );
				return result;
			}
			finally
			{
				// Closing the statement also closes its ResultSet, which runs on the found,
				// not-found and error paths.
				ps.close();
			}
		}
		catch( SQLException e )
		{
			// SQL errors reach the caller as BGException, like the not-found case.
			throw new BGException( e );
		}
	}
}
