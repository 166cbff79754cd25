package seltevo.billing.common;

import ru.seltevo.bgbilling.common.DefaultSetup;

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
		return new DefaultSetup( params, "\n" ).get( "lid", "" );
	}
}
