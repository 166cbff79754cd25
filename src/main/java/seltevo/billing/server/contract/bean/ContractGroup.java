package seltevo.billing.server.contract.bean;

/**
 * Группа договоров (строка contract_group); id - номер бита в contract.gr.
 */
public class ContractGroup
{
	private int id;
	private String title;
	private boolean enabled;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}
}
