/*
 * Mutable holder pairing a login parameter from the module settings (type, name, title) with its
 * value for one login; listValue is kept apart from value.
 */
package seltevo.billing.server.dialup.bean;

/**
 * Параметр логина из настроек модуля (login.parameter.<i>.*) со значением для логина.
 */
public class DialUpLoginParameter
{
	/**
	 * Numeric kind taken from the settings; this class does not interpret it.
	 */
	private int type;
	private String name;
	private String title;
	private String value;
	private String listValue;

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public String getListValue()
	{
		return listValue;
	}

	public void setListValue( String listValue )
	{
		this.listValue = listValue;
	}
}
