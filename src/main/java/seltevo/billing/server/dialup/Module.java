/*
 * Extends the call module for dialup by adding login limit rows and their condition rows to login
 * export and deletion, and by supplying a DialUpLoginManager. It also handles contract events. On
 * contract creation with an enabled addLogin pattern block, a check pass only reports login
 * availability, while a real pass creates a login with a generated password and then applies
 * limits, realm options, attributes and attribute sets from the pattern XML. On a non-check
 * contract close, open radius_pair_ip rows of the contract's logins get an end date. Every table
 * name carries the module id as a suffix.
 */
package seltevo.billing.server.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.Server;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.dialup.bean.DialUpLogin;
import seltevo.billing.server.dialup.bean.DialUpLoginManager;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.system.ContractCloseEvent;
import seltevo.billing.server.script.bean.event.system.ContractCreateEvent;
import seltevo.billing.server.util.PswdGen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class Module extends seltevo.billing.server.call.Module
{
    public String[] getPackages()
    {
        return new String[] { "seltevo.billing.server.dialup.action.", "seltevo.billing.server.call.action." };
    }

    @Override
    protected void addLoginOptions(XMLStreamWriter xml, String objectId, int mid) throws SQLException, XMLStreamException
    {
        super.addLoginOptions(xml, objectId, mid);

        // The "id" values of the login's limit rows are returned so that each limit's condition
        // rows can be written after it.
        List<String> ids = ServerUtils.addItemsFromRS(con, xml, "user_login_limit_" + mid, "lid", objectId, "id", false, null, null);

        for(String id : ids)
        {

            // Condition rows point back to their limit through llid, so they are selected once per
            // limit id.
            ServerUtils.addItemsFromRS(con, xml, "user_login_condition_" + mid, "llid", id, null, false, null, null);
        }

    }

    @Override
    protected void deleteLoginData(String objectId, int mid) throws SQLException
    {
        super.deleteLoginData(objectId, mid);

        // The limit ids are captured while those rows are deleted, so their condition rows can
        // still be found by llid afterwards.
        List<String> ids = ServerUtils.deleteRowsFromTable(con, "user_login_limit_" + mid, "lid", objectId, "id");

        for(String id : ids)
        {
            ServerUtils.deleteRowsFromTable(con, "user_login_condition_" + mid, "llid", id, null);
        }

    }

    /**
     * Override that gives callers a dialup-specific manager bound to the given connection and
     * module id.
     */
    protected LoginManager getLoginManager(Connection con, int mid) {
        return new DialUpLoginManager(con, mid);
    }

    @Override
    public void moduleAction(Connection con, int mid, Event event) throws Exception
    {
        if(event instanceof ContractCreateEvent)
        {
            ContractCreateEvent ccEvent = (ContractCreateEvent)event;

            Document dataDoc = ccEvent.getPattern().getData();

            // Matches only the dialup block whose mid equals this module id and whose addLogin has
            // enable=1. A null result means no login is created, and super.moduleAction is not
            // called for this event.
            Element addLogin = XMLUtils.selectElement(dataDoc, "data/modules/dialup[@mid="+mid+"]/addLogin[@enable=1]");

            if(addLogin != null)
            {
                DialUpLoginManager dlu = new DialUpLoginManager(con, mid);

                if(ccEvent.isCheck())
                {
                    // The availability check's result becomes the event's error. Further down, a
                    // null result is treated as "available".
                    ccEvent.setError(dlu.checkLoginAvailable(Server.getSetupData().getModuleSetup(mid)));
                }
                else
                {
                    try
                    {
                        // This setup supplies the password length and alphabet and is passed to
                        // addLogin. The availability check reads its setup through
                        // Server.getSetupData().
                        ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup(mid);
                        // If the check reports a problem during a real pass, no login is created
                        // and no error is raised.
                        if(dlu.checkLoginAvailable(Server.getSetupData().getModuleSetup(mid)) == null)
                        {
                            DialUpLogin login = new DialUpLogin();

                            login.setCid(ccEvent.getContractID());
                            login.setDate1(new Date());
                            login.setDate2(null);
                            // Status is true only when access parses to 0. A missing or unparsable
                            // access defaults to 1, giving false.
                            login.setStatus(Utils.parseInt(addLogin.getAttribute("access"), 1) == 0);
                            // A missing or unparsable session attribute defaults to a limit of 1.
                            login.setMaxSession(Utils.parseInt(addLogin.getAttribute("session"), 1));
                            login.setComment("");
                            login.setObjectId(0);

                            String pswd = PswdGen.generatePassword(moduleSetup.getPasswordLengthAuto(),moduleSetup.getPasswordChars());
                            login.setPswd(pswd);

                            // The returned login carries the id that every later limit, realm and
                            // attribute update is keyed by.
                            login = dlu.addLogin(login, moduleSetup);

                            for(Element service:XMLUtils.selectElements(addLogin,"limit/service"))
                            {
                                List<int[]> conds = new ArrayList<int[]>();
                                // Only direct children named "item" are read. Text and other nodes
                                // are skipped.
                                for (Node node = service.getFirstChild(); node != null; node = node.getNextSibling())
                                {
                                    if(node.getNodeType() == Node.ELEMENT_NODE && "item".equals(node.getNodeName()))
                                    {
                                        Element item = (Element)node;

                                        // Each condition is packed as hh, dw, dm, mm in slots 0 to
                                        // 3, the order updateLimitService receives them in.
                                        int[] c = new int[4];
                                        c[0] = Utils.parseInt(item.getAttribute("hh"));
                                        c[1] = Utils.parseInt(item.getAttribute("dw"));
                                        c[2] = Utils.parseInt(item.getAttribute("dm"));
                                        c[3] = Utils.parseInt(item.getAttribute("mm"));

                                        conds.add(c);
                                    }
                                }
                                // One limit is written per service element. Both dates are parsed
                                // with the dd.MM.yyyy pattern.
                                dlu.updateLimitService(
                                        login.getId(),
                                        service.getAttribute("sid"),
                                        Utils.parseInt(service.getAttribute("type")),
                                        service.getAttribute("param1"),
                                        service.getAttribute("param2"),
                                        TimeUtils.parseCalendar(service.getAttribute("date1"), "dd.MM.yyyy"),
                                        TimeUtils.parseCalendar(service.getAttribute("date2"), "dd.MM.yyyy"),
                                        service.getAttribute("comment"),
                                        Utils.parseInt(service.getAttribute("num")),
                                        conds);
                            }

                            for(Element realmOptions:XMLUtils.selectElements(addLogin,"attributes/realmOptions"))
                            {
                                // Each realmOptions element yields one update, with rp_mode parsed
                                // as an int and realm_group passed as text.
                                dlu.updateRealmOptions(login.getId(),Utils.parseInt(realmOptions.getAttribute("rp_mode")), realmOptions.getAttribute("realm_group"));
                            }

                            List<String[]> attributes = new ArrayList<String[]>();
                            for(Element attribute:XMLUtils.selectElements(addLogin,"attributes/table/data/attr"))
                            {
                                String[] attr = new String[3];
                                // Each attribute row is passed as name, value and realm, in that
                                // order.
                                attr[0] = attribute.getAttribute("attribute");
                                attr[1] = attribute.getAttribute("value");
                                attr[2] = attribute.getAttribute("realm");

                                attributes.add(attr);
                            }

                            // The update is made only when at least one attr element was found.
                            if(attributes.size() > 0)
                                dlu.updateAttributes(login.getId(), attributes);

                            List<String[]> attrSets = new ArrayList<String[]>();
                            for(Element attrSet:XMLUtils.selectElements(addLogin,"attributes/set_table/data/set"))
                            {
                                String[] set = new String[3];
                                // Each set entry holds the set id in slot 0 and the realm in slot
                                // 1.
                                set[0] = attrSet.getAttribute("setId");
                                set[1] = attrSet.getAttribute("realm");

                                attrSets.add(set);
                            }

                            // The update is made only when at least one set element was found.
                            if(attrSets.size() > 0)
                                dlu.updateAttributeSet(login.getId(), attrSets);

                        }
                    }
                    catch(Exception e)
                    {
                        // A failure here is printed and rethrown to the caller.
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        }
        else
        {
            // Events other than contract creation, including contract close, go to the call module
            // first. The close handling below then runs after it.
            super.moduleAction(con, mid, event);
        }

        if(event instanceof ContractCloseEvent)
        {
            ContractCloseEvent cEvent = (ContractCloseEvent)event;

            if(!cEvent.isCheck())
            {
                // Only pairs whose date2 is still null are closed, so pairs that already ended
                // keep their date. The pairs are matched through the ids of the contract's logins.
                String query = "UPDATE radius_pair_ip_"+mid+" SET date2=? WHERE id in "
                             + "( SELECT id from user_login_" + mid + " WHERE cid=?) AND date2 IS NULL";
                PreparedStatement ps = con.prepareStatement(query);
                try
                {
                    // The close event's date becomes the end date of every matched pair.
                    ps.setDate(1, TimeUtils.convertDateToSqlDate(cEvent.getDate()));
                    ps.setInt(2, cEvent.getContractId());
                    ps.executeUpdate();
                }
                finally
                {
                    // Closing in finally releases the statement even when the update throws.
                    ps.close();
                }
            }
        }
    }
}
