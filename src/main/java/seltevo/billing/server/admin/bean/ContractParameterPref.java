/*
 * Plain mutable description of one contract parameter: id, numeric type code, sort position,
 * title, script text and a history flag, each read and written by its own getter and setter with
 * no checks.
 */
package seltevo.billing.server.admin.bean;

/**
 * Описание параметра договора (строка contract_parameters_pref); type - тип параметра (pt).
 */
public class ContractParameterPref
{
	private int id;
	private int type;
	private int sort;
	private String title;
	private String script;
	/**
	 * False until setHistory is called; read through isHistory, not getHistory.
	 */
	private boolean history;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public int getSort()
	{
		return sort;
	}

	public void setSort( int sort )
	{
		this.sort = sort;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getScript()
	{
		return script;
	}

	public void setScript( String script )
	{
		this.script = script;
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
