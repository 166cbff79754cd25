/*
 * Mutable tree node for a phone code, holding the code string, a destination id, a start and an
 * end level, and a list of child nodes.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Узел дерева телефонных кодов: код целиком, направление и уровни вложенности.
 * Корень дерева кода не имеет.
 */
public class GeographicCode
{
	private String code;
	private int destinationId;
	private int startLevel;
	private int endLevel;
	/**
	 * Created empty and returned by reference from getChildren, so callers build the tree by
	 * adding to this list directly; it has no setter.
	 */
	private List<GeographicCode> children = new ArrayList<GeographicCode>();

	public String getCode()
	{
		return code;
	}

	public void setCode( String code )
	{
		this.code = code;
	}

	public int getDestinationId()
	{
		return destinationId;
	}

	public void setDestinationId( int destinationId )
	{
		this.destinationId = destinationId;
	}

	public int getStartLevel()
	{
		return startLevel;
	}

	public void setStartLevel( int startLevel )
	{
		this.startLevel = startLevel;
	}

	public int getEndLevel()
	{
		return endLevel;
	}

	public void setEndLevel( int endLevel )
	{
		this.endLevel = endLevel;
	}

	public List<GeographicCode> getChildren()
	{
		return children;
	}
}
