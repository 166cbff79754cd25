/*
 * Keeps RADIUS attributes in insertion order and allows several with the same vendor and number.
 * It also builds such sets from configuration text through the dictionary. Lookups scan the list
 * in order and match both vendor and type, and setAttribute replaces every match and appends the
 * new attribute at the end. Sets built from configuration can be merged by id, and the merged set
 * shares the same attribute objects.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.ParameterMap;

/**
 * Упорядоченный набор атрибутов RADIUS.
 */
public class RadiusAttributeSet
{
	protected final List<RadiusAttribute> attributes = new ArrayList<RadiusAttribute>();

	/**
	 * Наборы из параметров prefix + N + ".id" и prefix + N + "." + key (строка "Имя=значение;Имя=значение"), по id набора.
	 */
	public static Map<Integer, RadiusAttributeSet> newRadiusAttributeSetMap( ParameterMap conf, String prefix, String key )
	{
		Map<Integer, RadiusAttributeSet> result = new HashMap<Integer, RadiusAttributeSet>();
		for( ParameterMap params : conf.subIndexed( prefix ).values() )
		{
			// Entries without a positive id are skipped, and for a repeated id the set that comes
			// last in iteration is kept.
			int id = params.getInt( "id", 0 );
			if( id > 0 )
			{
				result.put( id, newRadiusAttributeSet( params.get( key, null ) ) );
			}
		}
		return result;
	}

	/**
	 * Набор из строки "Имя=значение;Имя=значение"; атрибуты, которых нет в словаре, пропускаются.
	 */
	public static RadiusAttributeSet newRadiusAttributeSet( String attributes )
	{
		RadiusAttributeSet result = new RadiusAttributeSet();
		if( attributes != null )
		{
			// For example, "A=1;B=x" gives two attributes if both names are in the dictionary, and
			// fewer otherwise. Empty pairs and pairs without a name, such as "=x", are skipped.
			// The name is trimmed, and the value is passed on as it is.
			for( String pair : attributes.split( ";" ) )
			{
				int pos = pair.indexOf( '=' );
				if( pos > 0 )
				{
					RadiusAttribute attribute = RadiusDictionary.newRadiusAttribute( pair.substring( 0, pos ).trim(), pair.substring( pos + 1 ) );
					if( attribute != null )
					{
						result.addAttribute( attribute );
					}
				}
			}
		}
		return result;
	}

	/**
	 * Объединение наборов с кодами ids.
	 */
	public static RadiusAttributeSet newRadiusAttributeSet( Map<Integer, RadiusAttributeSet> map, Set<Integer> ids )
	{
		RadiusAttributeSet result = new RadiusAttributeSet();
		// Attributes are appended in the order in which ids are iterated. Ids with no set are
		// ignored, and duplicates across sets are all kept.
		for( Integer id : ids )
		{
			RadiusAttributeSet set = map.get( id );
			if( set != null )
			{
				result.addAttributes( set );
			}
		}
		return result;
	}

	public void addAttribute( RadiusAttribute attribute )
	{
		attributes.add( attribute );
	}

	public void addAttributes( RadiusAttributeSet set )
	{
		attributes.addAll( set.attributes );
	}

	/**
	 * Первый атрибут с этим вендором и номером или null.
	 */
	public RadiusAttribute getAttribute( int vendor, int type )
	{
		for( RadiusAttribute attribute : attributes )
		{
			if( attribute.vendor == vendor && attribute.type == type )
			{
				return attribute;
			}
		}
		return null;
	}

	/**
	 * Все атрибуты с этим вендором и номером, null - нет ни одного.
	 */
	public List<RadiusAttribute> getAttributes( int vendor, int type )
	{
		// Returns null rather than an empty list when nothing matches, and callers test for null.
		List<RadiusAttribute> result = null;
		for( RadiusAttribute attribute : attributes )
		{
			if( attribute.vendor == vendor && attribute.type == type )
			{
				if( result == null )
				{
					result = new ArrayList<RadiusAttribute>();
				}
				result.add( attribute );
			}
		}
		return result;
	}

	/**
	 * Заменяет атрибуты с теми же вендором и номером.
	 */
	public void setAttribute( RadiusAttribute attribute )
	{
		// The replacement moves to the end of the order.
		removeAttributes( attribute.vendor, attribute.type );
		attributes.add( attribute );
	}

	public void removeAttributes( int vendor, int type )
	{
		for( Iterator<RadiusAttribute> it = attributes.iterator(); it.hasNext(); )
		{
			RadiusAttribute attribute = it.next();
			if( attribute.vendor == vendor && attribute.type == type )
			{
				it.remove();
			}
		}
	}

	/**
	 * Целое значение (у адреса - 32 бита адреса).
	 */
	public Integer getIntAttribute( int vendor, int type, Integer def )
	{
		RadiusAttribute attribute = getAttribute( vendor, type );
		// An IP address attribute also counts and returns its 32 address bits. A string attribute
		// returns def even if its text is a number.
		return attribute instanceof RadiusAttribute.RadiusAttributeInteger ? ((RadiusAttribute.RadiusAttributeInteger)attribute).getValue() : def;
	}

	public void setIntAttribute( int vendor, int type, int value )
	{
		setAttribute( new RadiusAttribute.RadiusAttributeInteger( vendor, type, value ) );
	}

	/**
	 * Текстовое значение; у нетекстового атрибута - его запись (число, адрес).
	 */
	public String getStringAttribute( int vendor, int type, String def )
	{
		RadiusAttribute attribute = getAttribute( vendor, type );
		if( attribute instanceof RadiusAttribute.RadiusAttributeString )
		{
			// String attributes are decoded here as UTF-8 text, even octets ones that toString
			// would show in hex.
			return ((RadiusAttribute.RadiusAttributeString)attribute).getValue();
		}
		return attribute != null ? attribute.toString() : def;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for( RadiusAttribute attribute : attributes )
		{
			RadiusDictionary.RadiusAttributeInfo info = RadiusDictionary.findAttributeInfo( attribute.vendor, attribute.type );
			sb.append( "\n  " );
			if( info != null )
			{
				sb.append( info.name );
			}
			else
			{
				sb.append( "Attr-" );
				// An attribute missing from the dictionary prints as Attr-type, or as
				// Attr-26.vendor.type when it is vendor-specific.
				if( attribute.vendor > 0 )
				{
					sb.append( "26." ).append( attribute.vendor ).append( '.' );
				}
				sb.append( attribute.type );
			}
			sb.append( " = " ).append( attribute );
		}
		return sb.toString();
	}
}
