package seltevo.billing.server.util;

import java.security.SecureRandom;

/**
 * Генератор паролей.
 */
public class PswdGen
{
	private static final SecureRandom random = new SecureRandom();

	/**
	 * @param length длина пароля
	 * @param chars символы, из которых составляется пароль
	 */
	public static String generatePassword( int length, String chars )
	{
		StringBuilder result = new StringBuilder( length );
		for( int i = 0; i < length; i++ )
		{
			result.append( chars.charAt( random.nextInt( chars.length() ) ) );
		}
		return result.toString();
	}
}
