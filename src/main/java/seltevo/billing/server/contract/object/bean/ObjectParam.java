/*
 * Mutable holder for one contract object parameter definition: id, title, value type id, comment
 * and a history flag, all read and written with no checks.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Параметр объектов договора (строка object_param); typeId - тип значения параметра.
 */
public class ObjectParam
{
	private int id;
	private String title;
	/**
	 * ObjectManager.addObjectParams reads values from four tables (text, date, list and address),
	 * so this id tells which of them holds the value.
	 */
	private int typeId;
	private String comment;
	private boolean history;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public boolean isHistory()
	{
		return history;
	}

	public void setHistory( boolean history )
	{
		this.history = history;
	}
}
