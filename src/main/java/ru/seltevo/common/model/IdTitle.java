/*
 * Adds a title to Id; the no-argument constructor leaves id 0 and the title null.
 */
package ru.seltevo.common.model;

/**
 * Объект с идентификатором и названием.
 */
public class IdTitle
	extends Id
{
	private String title;

	public IdTitle()
	{
	}

	public IdTitle( int id, String title )
	{
		setId( id );
		this.title = title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}
}
