package ru.seltevo.common;

import java.util.Map;

/**
 * Настройки "ключ=значение".
 */
public class Preferences
	extends ParameterMap
{
	protected Preferences( Map<String, String> values )
	{
		super( values );
	}

	/**
	 * Все параметры с ключами, начинающимися на prefix (префикс из ключей убран);
	 * пустая карта, если таких нет.
	 */
	public Map<String, String> getHashValuesWithPrefix( String prefix )
	{
		return withPrefix( prefix );
	}
}
