package seltevo.billing.server.tariff.bean;

/**
 * Тип времени (таблица time_type): название и данные набора временных ограничений.
 */
public class TimeType
{
	private int id = -1;
	private String title;
	private String data;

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

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}
}
