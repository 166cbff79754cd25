package ru.seltevo.bgbilling.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;

/**
 * Настройки из текста строк "ключ=значение". Пустые строки и строки,
 * начинающиеся с #, пропускаются; более поздняя строка перекрывает ранний ключ.
 */
public class DefaultSetup
	extends Preferences
{
	public DefaultSetup()
	{
		super( new HashMap<String, String>() );
	}

	protected DefaultSetup( Map<String, String> values )
	{
		super( values );
	}

	public DefaultSetup( String text, String lineDelimiter )
	{
		this();
		if( text == null )
		{
			return;
		}
		for( String line : text.split( Pattern.quote( lineDelimiter ) + "|\r?\n|\r" ) )
		{
			line = line.trim();
			int pos = line.indexOf( '=' );
			if( line.length() == 0 || line.startsWith( "#" ) || pos <= 0 )
			{
				continue;
			}
			values.put( line.substring( 0, pos ).trim(), line.substring( pos + 1 ).trim() );
		}
	}

	/**
	 * Объекты, заданные ключами prefix + N + "." + поле: по карте полей на каждый N,
	 * по возрастанию N.
	 */
	public List<Map<String, String>> parseObjects( String prefix )
	{
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for( ParameterMap object : subIndexed( prefix ).values() )
		{
			Map<String, String> fields = new HashMap<String, String>();
			for( Map.Entry<String, String> e : object.entrySet() )
			{
				fields.put( e.getKey(), e.getValue() );
			}
			result.add( fields );
		}
		return result;
	}
}
