package seltevo.billing.server.card.idealer;

/**
 * Ошибка поиска или проверки учетной записи дилера; code - код ошибки из DealerUtils.
 */
public class DealerFindException
	extends Exception
{
	public DealerFindException( String code, String message )
	{
		super( message );
	}
}
