package seltevo.billing.common;

/**
 * Разбор параметров рассылки (строки "ключ=значение", по одной на строку).
 */
public class CommonDispatchUtils
{
	/**
	 * Код логина из параметра lid, или "", если его нет.
	 */
	public static String getParametLID( String params )
	{
		if( params != null )
		{
			for( String line : params.split( "\r?\n" ) )
			{
				int pos = line.indexOf( '=' );
				if( pos > 0 && "lid".equals( line.substring( 0, pos ).trim() ) )
				{
					return line.substring( pos + 1 ).trim();
				}
			}
		}
		return "";
	}
}
