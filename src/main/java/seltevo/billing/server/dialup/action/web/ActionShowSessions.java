/*
 * Runs the inherited session action first. Then, only when the request parameter createDetail
 * equals "1", it tries to build the detail. On success it adds a createDetail element with
 * created="1".
 */
package seltevo.billing.server.dialup.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.dialup.action.ActionCreateDetailBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionShowSessions extends ActionCreateDetailBase
{

	@Override
	public void doAction() throws SQLException, BGException
	{
		super.doAction();

		String createDetail = getParameter("createDetail");
		if (createDetail != null && "1".equals(createDetail))
		{
			try {
				boolean isCreated = createDetail();

				if (isCreated)
				{
					Element el_createDetail = createElement(rootNode, "createDetail");
					el_createDetail.setAttribute("created", "1");
				}
			} catch (BGException e)
			{
				// A BGException from building the detail becomes a web error message instead of
				// failing the action.
				setWebErrorMessage(e.getMessage());
			}
		}
	}
}
