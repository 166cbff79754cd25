package ru.seltevo.bgbilling.server.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Вспомогательные функции для запросов HTTP.
 */
public class ServletUtils
{
	/**
	 * Адрес клиента: если в настройках задан заголовок web.ip.header (например, X-Forwarded-For
	 * за прокси) и он есть в запросе - первый адрес из него, иначе адрес соединения.
	 */
	public static String getIpFromHeader( HttpServletRequest request, Setup setup )
	{
		String header = setup.get( "web.ip.header", null );
		String value = header != null ? request.getHeader( header ) : null;
		if( value != null )
		{
			int pos = value.indexOf( ',' );
			value = ( pos < 0 ? value : value.substring( 0, pos ) ).trim();
			if( value.length() > 0 )
			{
				return value;
			}
		}
		return request.getRemoteAddr();
	}
}
