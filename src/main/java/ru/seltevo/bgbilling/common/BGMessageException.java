package ru.seltevo.bgbilling.common;

import seltevo.billing.common.BGException;

/**
 * Ошибка, текст которой показывается пользователю как есть.
 */
public class BGMessageException
	extends BGException
{
	public BGMessageException( String message )
	{
		super( message );
	}
}
