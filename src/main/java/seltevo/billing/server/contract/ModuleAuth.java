/*
 * Finds the contract that a web login belongs to and returns it as a module user carrying the
 * contract id and stored password. Mode 1 treats the login as the contract title. Mode 2 matches
 * the login against a contract text parameter whose id comes from the global setup.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.ModuleUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * модуль авторизации
 */
public class ModuleAuth
	implements seltevo.billing.server.ModuleAuth
{

    @Override
    public ModuleUser findModuleUserByLogin(String login, int moduleId, int authMode, Connection con)
    {
        ModuleUser moduleUser = null;
        // A null or blank login, or a negative module id, returns null without touching the
        // database; so does any auth mode other than 1 or 2.
        if (login != null && login.trim().length() > 0 && moduleId > -1)
        {
            String query = null;
            try
            {
                // логин - номер договора
                if (authMode == 1)
                {
                    query = "SELECT id, pswd FROM contract WHERE title=? LIMIT 1";
                }
                // логин - текстовый параметр договора
                else if (authMode == 2)
                {
                    Integer pid = Setup.getSetup().getInt("web.auth.contract.text.parameter", 0);
                    // With the parameter id missing or not positive, no query is built and the
                    // result is null.
                    if(pid > 0)
                    {
                        query = "SELECT id, pswd FROM contract "+
                                " LEFT JOIN contract_parameter_type_1 as param "+
                                " ON param.cid = contract.id "+
                                " AND param.pid = "+pid+
                                " WHERE param.val=?"+
                                " LIMIT 1 ";
                    }
                }
                if (query != null)
                {
                    ResultSet rs = null;
                    PreparedStatement ps = null;
                    try
                    {
                    ps = con.prepareStatement(query);
                    ps.setString(1, login);
                    rs = ps.executeQuery();
                    // LIMIT 1 means at most one user is built, and no match leaves null. The
                    // contract title is set to the login in both modes.
                    while (rs.next())
                    {
                        moduleUser = new ModuleUser();
                        moduleUser.setLogin(login);
                        moduleUser.setPassword(rs.getString(2));
                        moduleUser.setContractId(rs.getInt(1));
                        moduleUser.setContractTitle(login);
                    }
                    }
                    finally
                    {
                        if (rs != null) rs.close();
                        if (ps != null) ps.close();
                    }
                }
            }
            catch (Exception e)
            {
                // Errors are printed, and the method returns whatever was built before the error,
                // normally null.
                e.printStackTrace();
            }
        }
        return moduleUser;
    }

}
