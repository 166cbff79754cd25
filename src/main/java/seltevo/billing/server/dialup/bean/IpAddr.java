/*
 * One static address of a login: the address as a long, a realm and an optional pair of dates. It
 * is built from its parts or by parsing a colon-separated token, where parseDate turns blank dates
 * into null and rejects bad ones with BaseException.
 */
package seltevo.billing.server.dialup.bean;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Статический адрес логина (строка radius_pair_ip_<mid>): адрес, realm и период действия
 * (null - без ограничения).
 */
public class IpAddr
	implements Serializable
{
	public long ipAddr;
	public String realm;
	public Date date1;
	public Date date2;

	public IpAddr( long ipAddr, String realm, Date date1, Date date2 )
	{
		this.ipAddr = ipAddr;
		this.realm = realm;
		this.date1 = date1;
		this.date2 = date2;
	}

	/**
	 * Адрес из строки вида "адрес[:realm[:дата1[:дата2]]]", даты dd.MM.yyyy, пустая дата - без
	 * ограничения; например "10.0.0.5:vpn:01.03.2024:".
	 */
	public IpAddr( String token )
		throws BaseException
	{
		// Limit -1 keeps trailing empty fields, so a token ending in ':' still yields an empty
		// last part, which becomes a null date2.
		String[] parts = token.trim().split( ":", -1 );
		if( parts.length > 4 )
		{
			throw new BaseException( "Неверная запись адреса: " + token );
		}
		// -1 is passed as the fallback for text that does not parse, and the check below turns it
		// into an error.
		ipAddr = IPUtils.convertStringIPtoLong( parts[0], -1L );
		if( ipAddr < 0 )
		{
			throw new BaseException( "Неверный IP адрес: " + parts[0].trim() );
		}
		// A bare address gets an empty realm, not null.
		realm = parts.length > 1 ? parts[1].trim() : "";
		date1 = parseDate( parts.length > 2 ? parts[2] : null );
		date2 = parseDate( parts.length > 3 ? parts[3] : null );
		// Equal dates pass; only an end strictly before the start is rejected.
		if( date1 != null && date2 != null && date2.before( date1 ) )
		{
			throw new BaseException( "Дата окончания раньше даты начала: " + token );
		}
	}

	private static Date parseDate( String value )
		throws BaseException
	{
		if( value == null || value.trim().length() == 0 )
		{
			return null;
		}
		// Parsing is left to TimeUtils; a null result counts as an invalid date.
		Date result = TimeUtils.parseDate( value.trim(), "dd.MM.yyyy" );
		if( result == null )
		{
			throw new BaseException( "Неверная дата: " + value.trim() );
		}
		return result;
	}
}
