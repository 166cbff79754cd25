/*
 * Checks the checkedModule request parameter with FileUtils.checkModuleName, which returns null
 * for a name that passes. Any other result marks the response root with status "error" and the
 * returned message.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.dialup.action.base.ActionBase;
import seltevo.billing.server.util.FileUtils;

import java.sql.SQLException;

public class ActionTemp extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        String moduleName = request.getParameter("checkedModule");
        String error = "";

        // When the parameter is missing, error keeps its initial "", so the root gets the error
        // status with an empty text node.
        if (moduleName == null || (error = FileUtils.getFileUtils().checkModuleName(moduleName)) != null)
        {
            rootNode.setAttribute("status", "error");
            rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(error));
        }
    }
}
