/*
 * Queues a detail-creation task for one chosen session by running the inherited createDetail
 * check-and-queue sequence.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;

import java.sql.SQLException;

public class ActionCreateDetail
	extends ActionCreateDetailBase
{
	@Override
	public void doAction()
		throws SQLException,
			BGException
	{
		createDetail();
	}

}
