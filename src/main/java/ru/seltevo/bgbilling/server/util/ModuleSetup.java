package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import ru.seltevo.bgbilling.common.DefaultSetup;

/**
 * Настройки экземпляра модуля: строки "ключ=значение" из module_config,
 * на которую указывает module.config_id. Нет записи - настройки пусты.
 */
public class ModuleSetup
	extends DefaultSetup
{
	public ModuleSetup( Connection con, int mid )
		throws SQLException
	{
		super( loadConfig( con, mid ), "\n" );
	}

	protected ModuleSetup( Map<String, String> values )
	{
		super( values );
	}

	private static String loadConfig( Connection con, int mid )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "SELECT mc.config FROM module AS m INNER JOIN module_config AS mc ON mc.id=m.config_id WHERE m.id=?" );
		try
		{
			ps.setInt( 1, mid );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString( 1 ) : null;
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * Длина пароля, создаваемого для логина автоматически (ключ password.length.auto).
	 */
	public int getPasswordLengthAuto()
	{
		return getInt( "password.length.auto", 8 );
	}

	/**
	 * Символы такого пароля (ключ password.chars).
	 */
	public String getPasswordChars()
	{
		return get( "password.chars", "abcdefghijkmnpqrstuvwxyz23456789" );
	}
}
