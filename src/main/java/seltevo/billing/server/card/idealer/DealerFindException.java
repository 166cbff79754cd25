package seltevo.billing.server.card.idealer;

/**
 * Ошибка поиска или проверки учетной записи дилера; code - код ошибки из DealerUtils.
 */
public class DealerFindException
	extends Exception
{
	private final String code;

	public DealerFindException( String code, String message )
	{
		super( message );
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
