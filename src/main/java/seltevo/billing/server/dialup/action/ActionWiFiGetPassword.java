/*
 * Emails a subscriber the dial-up logins and passwords of every contract whose email parameter
 * holds the entered address. Contracts are found by email, and each contract's active logins and
 * aliases are collected as login/password pairs. A WiFiGetLoginsOnEmailEvent is then passed to
 * EventProcessor so a handler can supply the message text and subject. Built-in defaults fill
 * either one if left empty, and MailMsg sends the letter as plain text. Validation failures are
 * thrown as BGMessageException rather than returned.
 */
package seltevo.billing.server.dialup.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.util.MailMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.dialup.server.wifi.event.WiFiGetLoginsOnEmailEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

/**
 * Цель: выдача пароля абоненту на E-mail
 *
 */
public class ActionWiFiGetPassword extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {

        rootNode.setAttribute("status", "");
        // Validation, lookup and mail failures leave doAction as exceptions thrown inside
        // sendPasswords.
        String error = sendPasswords(request, mid);
        if (error != null)
        {
            rootNode.setAttribute("status", "error");
            rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(error));
        }
    }

    private String sendPasswords(HttpServletRequest request, final int mid) throws BGException
    {
        String email = request.getParameter("wifi.email");
        String error = null;

        if (error == null)
        {
            // email должен быть задан
            if (Utils.isBlankString(email))
            {
                throw new BGMessageException(" Вы должны ввести email1 ");
            }
        }

        // Several contracts may share the address; when none match, a message meant for the
        // subscriber stops the sending.
        List<Integer> cids = getCidsByEmail(email);
        if (cids.size() == 0)
        {
            throw new BGMessageException(" Ваш email не найден ");
        }

        List<Pair<String, String>> loginPasswords = new ArrayList<Pair<String, String>>();

        // Pairs from all matched contracts go into one list, so a single letter covers every
        // contract.
        for (Integer cid : cids)
        {
            loginPasswords.addAll(getUserPasswords(mid, cid));
        }

        WiFiGetLoginsOnEmailEvent event = new WiFiGetLoginsOnEmailEvent(loginPasswords, mid, -1, -1, userID);
        try
        {
            // The handler's text and subject are read from this same event object once the request
            // returns.
            EventProcessor.getInstance().request(event);
        }
        catch (BGException e)
        {
            // A handler failure is rewrapped with a message about obtaining the letter text and
            // stops the sending.
            throw new BGException("Ошибка получения текста письма из скрипта.", e);
        }

        String text = event.getEmailText();
        String subject = event.getEmailSubject();

        // Empty text from the handler falls back to the list built by getText, and an empty
        // subject falls back to a fixed one.
        if (Utils.isEmptyString(text))
        {
            text = getText(loginPasswords);
        }
        if (Utils.isEmptyString(subject))
        {
            subject = "пароли к WiFi ";
        }
        MailMsg msg = new MailMsg(setup);
        // The letter goes to the address as the subscriber typed it, not to the stored parameter
        // value.
        msg.sendMessageEx(email, subject, text, "text/plain");
        return null;
    }

    /**
     * Builds a greeting followed by one block per pair, each framed by two separator lines. For
     * example, the pair (user1, secret) yields "  login:user1" and "  password:secret"; an empty
     * list gives only the two greeting lines.
     */
    private String getText(List<Pair<String, String>> loginPasswords)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(" Здравствуйте \n");
        buf.append(" Вот ваш список логинов и паролей:  \n");
        for (Pair<String, String> pair : loginPasswords)
        {
            buf.append("######################################################\n");
            buf.append("  login:" + pair.getFirst() + "\n");
            buf.append("  password:" + pair.getSecond() + "\n");
            buf.append("######################################################\n");
        }
        return buf.toString();
    }

    /**
     * Finds contracts whose email parameter, with the id read from mail.contract.param.code
     * (default -1), contains the address. Only contracts where a whole stored address matches are
     * kept.
     */
    private List<Integer> getCidsByEmail(String email) throws BGException
    {
        List<Integer> result = new ArrayList<Integer>();
        try
        {
            log.debug("getting email  for email=" + email);
            int emailParamId = this.moduleSetup.getInt("mail.contract.param.code", -1);

            String query = "SELECT contract.id, mail.email FROM contract "
                    + " LEFT JOIN  contract_parameter_type_3 as mail ON contract.id=mail.cid "
                    + " WHERE  mail.pid=? AND mail.email like ? ";

            // спецсимволы LIKE во введённом адресе сравниваются буквально
            String escaped = email.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, emailParamId);
            ps.setString(2, '%' + escaped + '%');
            ResultSet rs = ps.executeQuery();

            while (rs.next())
            {
                // введённый адрес должен совпадать с одним из адресов договора целиком
                if (containsAddress(rs.getString(2), email))
                {
                    result.add(rs.getInt(1));
                }
            }
            rs.close();
            ps.close();
            return result;
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    private static boolean containsAddress(String stored, String email)
    {
        if (stored == null)
        {
            return false;
        }
        String address = email.trim();
        for (String part : stored.split("[,;\\s<>]+"))
        {
            // An empty first piece, produced when the stored value begins with a separator, is
            // skipped so it cannot match.
            if (part.length() > 0 && part.equalsIgnoreCase(address))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects (login, password) pairs for one contract from user_login_<mid>: first the logins
     * themselves, then each alias of those logins with its login's password. Both queries keep
     * only rows whose date1 to date2 range covers now, with a null bound treated as open.
     */
    private List<Pair<String, String>> getUserPasswords(int mid, int cid) throws BGException
    {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        try
        {
            log.debug("getting alias  for mid=" + mid + ";cid=" + cid);

            String query = "SELECT * FROM user_login_" + mid + " WHERE cid=? "
                    + "AND ( isNull(date1) OR date1<=now() ) "
                    + "AND ( isNull(date2) OR date2>=now() )";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();

            while (rs.next())
            {
                Pair<String, String> pair = new Pair<String, String>(
                        rs.getString("login"),
                        rs.getString("pswd"));
                result.add(pair);
            }
            rs.close();
            ps.close();

            // The login.cid condition in WHERE keeps only aliases that have a matching login row,
            // despite the LEFT JOIN.
            query = "SELECT alias.login_alias, login.*  FROM  user_alias_" + mid + " as alias"
                    + " LEFT JOIN user_login_" + mid + " as login "
                    + " ON alias.login_id=login.id"
                    + " WHERE login.cid =?  "
                    + " AND " + "( isNull(date1) OR date1<=now() ) "
                    + "AND ( isNull(date2) OR date2>=now() )";

            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            rs = ps.executeQuery();
            while (rs.next())
            {
                Pair<String, String> pair = new Pair<String, String>(
                        rs.getString("login_alias"),
                        rs.getString("pswd"));
                result.add(pair);
            }
            rs.close();
            ps.close();
            return result;
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }
}
