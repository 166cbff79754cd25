package seltevo.billing.common;

/**
 * Ошибка разбора данных или проверки правил менеджера.
 */
public class BaseException
	extends Exception
{
	public BaseException( String message )
	{
		super( message );
	}
}
