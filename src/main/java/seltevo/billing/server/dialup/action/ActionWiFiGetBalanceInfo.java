/*
 * Returns the latest balance of the contract that owns a given login, in the value attribute of a
 * balance element. The login is looked up for the current date, and its contract id replaces cid.
 * The newest contract_balance row by year and month then gives summa1 + summa2 - summa3 - summa4.
 * Any failure sets status "error" with the exception message, and value stays 0 unless a row was
 * read before the failure.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.dialup.bean.DialUpLogin;
import seltevo.billing.server.dialup.bean.DialUpLoginManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionWiFiGetBalanceInfo extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        // The status starts empty and is switched to "error" only in the catch block.
        rootNode.setAttribute("status", "");

        // The element is created before the lookup, so it is present in the response even when an
        // error occurs.
        Element balance = createElement(rootNode, "balance");

        float   value = 0;
        try
        {
            String login = request.getParameter("userLogin");
            if ( Utils.isEmptyString(login))
            {
                // This runtime exception is caught below and turned into the error status with its
                // message.
                throw new RuntimeException("empty userLogin!!!");
            }
            DialUpLogin loginDial = new DialUpLoginManager(con, mid).findLogin(login, new Date());
            if ( loginDial!=null ){
                // Overwrites the action's cid field with the login's contract for the rest of this
                // request.
                cid = loginDial.getCid();
            } else {
                throw new RuntimeException("userLogin not found!!!");
            }


            String cids = String.valueOf(cid);
            Contract contract = new ContractManager(con).getContractByID(cid);
            if (contract.getSuperId() == Contract.IS_SUPER) {
                cids += ","+contract.getDependSubList();
            }
            String query = "SELECT  summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE  cid="+cid
                    + " ORDER BY yy desc, mm desc LIMIT 1";

            PreparedStatement ps = con.prepareStatement(query);
            try
            {
            ResultSet rs = ps.executeQuery();
            // ORDER BY with LIMIT 1 yields at most one row; when the contract has no rows, value
            // stays 0.
            while (rs.next())
            {
                value = rs.getFloat(1);
            }
            rs.close();
            }
            finally
            {
                ps.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            rootNode.setAttribute("status", "error");
            rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(e.getLocalizedMessage()));
        }
        // The float is written by string concatenation, so for example 125.5 becomes "125.5".
        balance.setAttribute("value", value+"");

    }

}
