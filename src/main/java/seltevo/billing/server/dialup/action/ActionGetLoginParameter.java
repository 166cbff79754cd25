/*
 * Lists the parameters of one dial-up login as parameters/data/row elements, one row per
 * parameter. Each row gives the type, name, title, value and list value loaded by
 * DialUpLoginParameterManager for the given module and login.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.dialup.bean.DialUpLoginParameter;
import seltevo.billing.server.dialup.bean.DialUpLoginParameterManager;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

public class ActionGetLoginParameter
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // This local mid comes from the request parameter and hides the base class field for the
        // rest of the method.
        int mid = getIntParameter("mid", -1);
        int lid = getIntParameter("lid", -1);

        // Negative or missing ids end the action silently with an empty response; zero passes.
        if (mid < 0 || lid < 0)
            return;

        DialUpLoginParameterManager paramUtils = new DialUpLoginParameterManager(con, mid, moduleSetup);
        Map<String, DialUpLoginParameter> parameters = paramUtils.getLoginParameter(lid);

        Element params = createElement(rootNode, "parameters");
        Element data = createElement(params, "data");
        // Rows come out in the iteration order of the map returned by the manager.
        for (DialUpLoginParameter parameter : parameters.values())
        {
            Element row = createElement(data, "row");

            row.setAttribute("type", String.valueOf(parameter.getType()));
            row.setAttribute("name", parameter.getName());
            row.setAttribute("title", parameter.getTitle());
            row.setAttribute("value", parameter.getValue());
            row.setAttribute("listValue", parameter.getListValue());
        }
    }
}
