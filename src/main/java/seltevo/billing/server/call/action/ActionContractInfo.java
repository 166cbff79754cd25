/*
 * Fills the response with two lists for one contract in the current module, its logins from the
 * login manager and its services, after checking that both cid and mid are positive.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Логины и услуги договора cid в модуле.
 */
public class ActionContractInfo
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		if( cid <= 0 || mid <= 0 )
		{
			throw new BGIllegalArgumentException();
		}

		getLoginManager().loginsList( createElement( rootNode, "logins" ), cid );
		createElementServices( createElement( rootNode, "services" ), mid, cid );
	}
}
