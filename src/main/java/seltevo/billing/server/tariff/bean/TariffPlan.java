package seltevo.billing.server.tariff.bean;

/**
 * Тарифный план (таблица tariff_plan).
 */
public class TariffPlan
{
	private int id = -1;
	private String title;
	/** план используется (actual=1) */
	private boolean used;
	/** маска групп договоров, которым доступен план (0 - всем) */
	private long filterGroups;
	/** тип лица договора плюс один (0 - любой) */
	private int filterFace;
	/** шаблон (LIKE) названия договора */
	private String filterMask;

	public int getID()
	{
		return id;
	}

	public void setID( int id )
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

	public boolean isUsed()
	{
		return used;
	}

	public void setUsed( boolean used )
	{
		this.used = used;
	}

	public long getFilterGroups()
	{
		return filterGroups;
	}

	public void setFilterGroups( long filterGroups )
	{
		this.filterGroups = filterGroups;
	}

	public int getFilterFace()
	{
		return filterFace;
	}

	public void setFilterFace( int filterFace )
	{
		this.filterFace = filterFace;
	}

	public String getFilterMask()
	{
		return filterMask;
	}

	public void setFilterMask( String filterMask )
	{
		this.filterMask = filterMask;
	}
}
