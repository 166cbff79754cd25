/*
 * Request-parameter error: a BGException whose only constructor always supplies one fixed message.
 */
package ru.seltevo.bgbilling.common;

import seltevo.billing.common.BGException;

/**
 * Неверные или отсутствующие параметры запроса.
 */
public class BGIllegalArgumentException
	extends BGException
{
	public BGIllegalArgumentException()
	{
		super( "Ошибка параметров запроса" );
	}
}
