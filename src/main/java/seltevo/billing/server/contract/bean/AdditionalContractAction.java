package seltevo.billing.server.contract.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Дополнительное действие над договором, которое скрипт добавил в GetAdditionalActionListEvent.
 */
public class AdditionalContractAction
	extends IdTitle
{
	public AdditionalContractAction( int id, String title )
	{
		super( id, title );
	}
}
