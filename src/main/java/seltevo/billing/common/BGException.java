/*
 * Checked exception with the four standard constructors, each passing the message and cause
 * straight to Exception.
 */
package seltevo.billing.common;

/**
 * Ошибка биллинга; её текст показывается пользователю.
 */
public class BGException
	extends Exception
{
	public BGException()
	{
		super();
	}

	public BGException( String message )
	{
		super( message );
	}

	public BGException( Throwable cause )
	{
		super( cause );
	}

	public BGException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
