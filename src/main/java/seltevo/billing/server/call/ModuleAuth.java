/*
 * Looks up a subscriber by a module login number or, if the text is not an integer, by a login
 * alias, and returns the stored password, contract id and contract title for the caller to
 * compare. Only logins whose dates include today count, and the first matching row is used. Blank
 * input, a module id of 0 or less, no match or a failed query give null.
 */
package seltevo.billing.server.call;

import seltevo.billing.server.ModuleUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.common.Utils;

/**
 * Вход абонента в веб-интерфейс по логину модуля: номер логина или его алиас, действующие
 * на текущую дату; пароль - пароль логина.
 */
public class ModuleAuth
	implements seltevo.billing.server.ModuleAuth
{
	@Override
	public ModuleUser findModuleUserByLogin( String login, int moduleId, int authMode, Connection con )
	{
		ModuleUser moduleUser = null;
		if( Utils.isBlankString( login ) || moduleId <= 0 )
		{
			return null;
		}
		try
		{
			String loginTable = "user_login_" + moduleId;
			String query;
			// Text that parses as an int, such as 12345, is taken as a login number, and text such
			// as ivan goes through the alias table. Input equal to Integer.MIN_VALUE is treated as
			// an alias, because that value is the parse fallback.
			if( Utils.parseInt( login, Integer.MIN_VALUE ) != Integer.MIN_VALUE )
			{
				query = "SELECT login.pswd, login.cid, contract.title FROM " + loginTable + " AS login"
					+ " INNER JOIN contract ON contract.id=login.cid"
					+ " WHERE login.login=?";
			}
			else
			{
				query = "SELECT login.pswd, login.cid, contract.title FROM user_alias_" + moduleId + " AS alias"
					+ " INNER JOIN " + loginTable + " AS login ON login.id=alias.login_id"
					+ " INNER JOIN contract ON contract.id=login.cid"
					+ " WHERE alias.login_alias=?";
			}
			query += " AND (login.date1 IS NULL OR login.date1<=CURDATE()) AND (login.date2 IS NULL OR login.date2>=CURDATE()) LIMIT 1";

			PreparedStatement ps = con.prepareStatement( query );
			try
			{
				// Only the query value is trimmed; setLogin keeps the text as it was passed.
				ps.setString( 1, login.trim() );
				ResultSet rs = ps.executeQuery();
				if( rs.next() )
				{
					moduleUser = new ModuleUser();
					moduleUser.setLogin( login );
					moduleUser.setPassword( rs.getString( 1 ) );
					moduleUser.setContractId( rs.getInt( 2 ) );
					moduleUser.setContractTitle( rs.getString( 3 ) );
				}
			}
			finally
			{
				ps.close();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return moduleUser;
	}
}
