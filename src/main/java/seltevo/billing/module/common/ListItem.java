/*
 * Mutable list entry: a title plus named attributes in a LinkedHashMap, which keeps insertion
 * order; setting a name again replaces its value but keeps its position.
 */
package seltevo.billing.module.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Элемент списка: заголовок и атрибуты.
 */
public class ListItem
{
	private String title;
	private Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public ListItem( String title )
	{
		this.title = title;
	}

	public void setAttribute( String name, Object value )
	{
		attributes.put( name, value );
	}
}
