package ru.seltevo.common.util;

import ru.seltevo.common.Utils;

/**
 * Подстановка макросов; значение каждого макроса даёт подкласс.
 */
public abstract class MacrosFormat
{
	/**
	 * Значение макроса с именем macros и аргументами args.
	 */
	protected abstract Object invoke( String macros, Object[] args );

	/**
	 * Аргумент index как число, или def, если его нет или он не число.
	 */
	protected int getInt( Object[] args, int index, int def )
	{
		if( args == null || index < 0 || index >= args.length || args[index] == null )
		{
			return def;
		}
		if( args[index] instanceof Number )
		{
			return ((Number)args[index]).intValue();
		}
		return Utils.parseInt( args[index].toString(), def );
	}
}
