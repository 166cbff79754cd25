/*
 * Lists the mailed reports the current module offers: it loads the class named
 * seltevo.billing.server.<module>.MailReport and keeps each fixed report code for which that class
 * returns a title.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.call.MailReport;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Отчеты модуля, отправляемые по почте: коды и названия из MailReport модуля.
 */
public class ActionReportsList
	extends ActionBase
{
	/**
	 * Only these codes are asked about, so a report under any other code never appears in the
	 * list.
	 */
	private static final String[] REPORTS = { "sessions_report", "amounts_report" };

	@Override
	public void doAction()
		throws SQLException, BGException
	{
		MailReport report = Utils.newInstance( "seltevo.billing.server." + module + ".MailReport", MailReport.class );
		// A null instance stops the action with an error naming the module.
		if( report == null )
		{
			throw new BGException( "Нет отчетов модуля " + module );
		}

		Element reports = createElement( rootNode, "reports" );
		for( String id : REPORTS )
		{
			String title = report.getReportTitle( id );
			if( title != null )
			{
				addListItem( reports, id, title );
			}
		}
	}
}
