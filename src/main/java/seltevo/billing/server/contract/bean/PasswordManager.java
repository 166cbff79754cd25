/*
 * Stores one-time passwords in contract_password_once, each row holding a contract title, the
 * password and an expiry timestamp dt. getOncePassword builds a random 32-character password, and
 * addPassword saves it. findContractTitle maps a password back to its contract, and the delete
 * methods remove rows by password or by contract. Lookups and deletes print and swallow errors,
 * while addPassword throws.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.server.CommonManager;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class PasswordManager extends CommonManager
{
	/**
	 * Shared by all instances as the source for every password character.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public PasswordManager(Connection con)
	{
		super(con);
	}

	public String findContractTitle(String passwordOnce)
	{
		String contractTitle = null;

		if (passwordOnce != null)
		{
			ResultSet resultSet = null;
			PreparedStatement ps = null;

			try
			{
				int index = 1;

				String query = null;

				query = "SELECT contract_title FROM contract_password_once WHERE password=?";

				ps = con.prepareStatement(query.toString());
				ps.setString(index++, passwordOnce);

				resultSet = ps.executeQuery();

				// If several rows share the password, the title of the last row read wins; null
				// means no match or an error.
				while (resultSet.next())
				{
					contractTitle = resultSet.getString(1);
				}

				resultSet.close();
				ps.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				ServerUtils.closeQuietly(resultSet);
				ServerUtils.closeQuietly(ps);
			}
		}

		return contractTitle;
	}

	public void addPassword(String contractTitle, long passwordExpireHour, String password)
	{
		if (contractTitle!=null && password!=null)
		{
			PreparedStatement ps = null;

			try
			{
				int index = 1;

				String query = null;

				Date now = new Date();

				query = "INSERT INTO contract_password_once SET dt=?, contract_title=?, password=?";

				ps = con.prepareStatement(query);

				// The expiry is now plus passwordExpireHour hours, computed in long; for example,
				// 24 adds 24*60*60*1000 = 86,400,000 ms.
				ps.setTimestamp(index++, new Timestamp(now.getTime() + passwordExpireHour*60*60*1000 ));
				ps.setString(index++, contractTitle);
				ps.setString(index++, password);

				ps.executeUpdate();

				ps.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Unlike the other methods, a failed insert reaches the caller, so the caller
				// knows the password was not saved.
				throw new IllegalStateException("One-time password could not be stored", ex);
			}
			finally
			{
				ServerUtils.closeQuietly(ps);
			}
		}
	}

	public void deleteContractTitle(String passwordOnce)
	{
		if (passwordOnce != null)
		{
			PreparedStatement ps = null;

			try
			{
				int index = 1;

				String query = null;

				query = "DELETE FROM contract_password_once WHERE password=?";

				ps = con.prepareStatement(query.toString());
				ps.setString(index++, passwordOnce);

				ps.executeUpdate();

				ps.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				ServerUtils.closeQuietly(ps);
			}
		}
	}

	public void deleteByContract(String contractTitle)
	{
		if (contractTitle != null)
		{
			PreparedStatement ps = null;

			try
			{
				int index = 1;

				String query = null;

				query = "DELETE FROM contract_password_once WHERE contract_title=?";

				ps = con.prepareStatement(query.toString());

				ps.setString(index++, contractTitle);

				ps.executeUpdate();

				ps.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				ServerUtils.closeQuietly(ps);
			}
		}
	}

	public String getOncePassword(String charArray)
	{
		StringBuilder builder = new StringBuilder();

		int l = charArray.length();

		for (int i = 0; i < 32; ++i)
		{
			// l * nextDouble() lies in [0, l), so the cast gives an index from 0 to l-1 with equal
			// chance; for "ab", a draw below 0.5 picks 'a'. An empty charArray makes charAt(0)
			// throw.
			builder.append(charArray.charAt((int)(l * RANDOM.nextDouble())));
		}

		return builder.toString();
	}
}
