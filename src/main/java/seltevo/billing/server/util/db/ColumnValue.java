package seltevo.billing.server.util.db;

/**
 * Значение колонки для {@link TableCopier}; передаётся в запрос параметром.
 */
public class ColumnValue
{
	private Object data;

	/**
	 * @param value вызовы передают true: data - значение, а не SQL-выражение
	 */
	public ColumnValue( boolean value, Object data )
	{
		this.data = data;
	}

	public Object getData()
	{
		return data;
	}
}
