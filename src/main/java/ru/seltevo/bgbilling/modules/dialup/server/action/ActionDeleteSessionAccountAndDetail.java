/*
 * Deletes one session's account and detail records for a given month, then updates the contract
 * account for that month. It reads the session from parameter "id" and the month from "date1", and
 * rejects the request before any database work if either is unusable.
 */
package ru.seltevo.bgbilling.modules.dialup.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.dialup.bean.DialUpSessionUtils;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeleteSessionAccountAndDetail extends ActionBase
{
	@Override
	public void doAction() throws BGException
	{
		int sessionId = getIntParameter( "id", -1 );
        Date month = getDateParameter( "date1" );
		
		// A missing "id" takes the default -1, so it fails here just like an id of 0 or a negative
		// id.
		if( sessionId<=0 || month==null )
			throw new BGIllegalArgumentException();
		
		DialUpSessionUtils manager = new DialUpSessionUtils( con, mid );
		manager.deleteSessionAccountAndDetailById( sessionId, month );
		// Runs only if the delete returned normally; an exception there skips this step. The Date
		// is converted to a Calendar for this call.
		manager.setContractAccountFromSessionAccount( TimeUtils.convertDateToCalendar( month ), cid );
	}
}
