/*
 * Serializable bean holding one int identifier, which is 0 until setId is called.
 */
package ru.seltevo.common.model;

import java.io.Serializable;

/**
 * Объект с целочисленным идентификатором.
 */
public class Id
	implements Serializable
{
	private int id;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}
}
