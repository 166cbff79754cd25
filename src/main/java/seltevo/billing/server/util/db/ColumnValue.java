package seltevo.billing.server.util.db;

/**
 * Значение колонки для {@link TableCopier}: значение-параметр (value = true)
 * или SQL-выражение (value = false).
 */
public class ColumnValue
{
	private boolean value;
	private Object data;

	public ColumnValue( boolean value, Object data )
	{
		this.value = value;
		this.data = data;
	}

	public boolean isValue()
	{
		return value;
	}

	public Object getData()
	{
		return data;
	}
}
