/*
 * Wraps a string-keyed settings map and reads typed values from it, returning the caller's default
 * when a key is missing or its text does not parse. withPrefix is the shared step: sub and
 * subIndexed both start from the copy it builds with the prefix cut off. subIndexed then splits
 * each remaining key at its first dot into a group number and a field name.
 */
package ru.seltevo.common;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Набор параметров "ключ=значение".
 */
public class ParameterMap
{
	protected final Map<String, String> values;

	/**
	 * The map is kept as given, not copied, so later writes by a subclass through values are seen
	 * by every reader.
	 */
	protected ParameterMap( Map<String, String> values )
	{
		this.values = values;
	}

	public String get( String key, String def )
	{
		String value = values.get( key );
		return value != null ? value : def;
	}

	public int getInt( String key, int def )
	{
		return Utils.parseInt( values.get( key ), def );
	}

	public long getLong( String key, long def )
	{
		return Utils.parseLong( values.get( key ), def );
	}

	public BigDecimal getBigDecimal( String key, BigDecimal def )
	{
		return Utils.parseBigDecimal( values.get( key ), def );
	}

	public boolean getBoolean( String key, boolean def )
	{
		return Utils.parseBoolean( values.get( key ), def );
	}

	/**
	 * Параметры, ключи которых начинаются с prefix; префикс из ключей убран.
	 */
	public ParameterMap sub( String prefix )
	{
		return new ParameterMap( withPrefix( prefix ) );
	}

	/**
	 * Группы параметров prefix + N[.поле] по номеру N (по возрастанию);
	 * значение самого ключа prefix + N хранится в группе под ключом "".
	 */
	public Map<Integer, ParameterMap> subIndexed( String prefix )
	{
		Map<Integer, ParameterMap> result = new TreeMap<Integer, ParameterMap>();
		for( Map.Entry<String, String> e : withPrefix( prefix ).entrySet() )
		{
			String rest = e.getKey();
			// Example with prefix "port." and key "port.3.speed": rest is "3.speed", number is "3"
			// and field is "speed"; the key "port.3" gives field "".
			int pos = rest.indexOf( '.' );
			String number = pos < 0 ? rest : rest.substring( 0, pos );
			String field = pos < 0 ? "" : rest.substring( pos + 1 );
			int index;
			try
			{
				index = Integer.parseInt( number );
			}
			catch( NumberFormatException ex )
			{
				// Keys whose part before the dot is not an integer, such as "port.max", are
				// skipped.
				continue;
			}
			ParameterMap group = result.get( index );
			if( group == null )
			{
				group = new ParameterMap( new HashMap<String, String>() );
				result.put( index, group );
			}
			// Keys "port.3.x" and "port.03.x" both land in group 3 under field "x"; which value
			// stays depends on HashMap iteration order.
			group.values.put( field, e.getValue() );
		}
		return result;
	}

	public Set<Map.Entry<String, String>> entrySet()
	{
		// Read-only view, so callers cannot change settings through it.
		return Collections.unmodifiableMap( values ).entrySet();
	}

	protected Map<String, String> withPrefix( String prefix )
	{
		Map<String, String> result = new HashMap<String, String>();
		for( Map.Entry<String, String> e : values.entrySet() )
		{
			// An empty prefix matches every key and gives a full copy.
			if( e.getKey().startsWith( prefix ) )
			{
				result.put( e.getKey().substring( prefix.length() ), e.getValue() );
			}
		}
		return result;
	}
}
