/*
 * Supplies do-nothing defaults for every ApplicationModule method except getPackages, so a
 * concrete module overrides only what it needs. init stores the connection in a shared field that
 * deleteContractServices later reuses.
 */
package seltevo.billing.server;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.contract.object.bean.ModuleEntity;
import seltevo.billing.server.script.bean.event.Event;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public abstract class ModuleBase implements ApplicationModule
{
    /**
     * Null until init runs; deleteContractServices builds its manager on this field, so init must
     * be called first.
     */
    protected Connection con = null;

    protected String query = null;

    public ModuleBase()
    {
    }

    public String getWebXSLT()
    {
        return "main.xsl";
    }

    public void init(Connection con) throws SQLException
    {
        this.con = con;
    }

    public void serializeContract(int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent) throws SQLException, XMLStreamException
    {

    }

    /**
     * Subclasses use this to remove a table by name through ServerUtils; because it is final, it
     * cannot be redefined.
     */
    protected final void dropExistTable(Connection con, String tableName) throws SQLException
    {
        ServerUtils.dropExistTable(con, tableName);
    }

    public String getStatus(Connection con, int mid, int cid)
    {
        // Returns an empty string, not null, when a module reports no status.
        return "";
    }

    public void moduleAction(Connection con, int cid, Event script) throws Exception
    {
    }

    public List<ModuleEntity> getObjectEntities(Connection con, int moduleId, int objectId)
    {
        // The default returns null rather than an empty list, unlike getDeployment, so callers
        // must check for null.
        return null;
    }

    public void lockService(Connection con, int cid, Contract contract) throws Exception
    {
    }

    public void unlockService(Connection con, int cid, Contract contract) throws Exception
    {
    }

    @Override
    public List<URL> getDeployment()
    {
        return Collections.emptyList();
    }

    @Override
    public void start(Context ctx) throws NamingException {
    }

    /**
     * Removes the service records for contract cid in module mid using the connection stored by
     * init, not one passed by the caller.
     */
    public void deleteContractServices(int cid, int mid) {
        ContractServiceManager csm = new ContractServiceManager(con);
        csm.deleteContractService(cid, mid);
    }
    

}
