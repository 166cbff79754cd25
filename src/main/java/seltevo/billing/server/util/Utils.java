package seltevo.billing.server.util;

import java.util.Date;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class Utils
{
	/**
	 * То же, что {@link ServerUtils#getModuleMonthTableName(String, Date, int)}.
	 */
	public static String getModuleMonthTableName( String prefix, Date month, int mid )
	{
		return ServerUtils.getModuleMonthTableName( prefix, month, mid );
	}
}
