/*
 * Declares the operations the billing server calls on a pluggable module: setup with a JDBC
 * connection, startup against a JNDI context, per-contract XML serialization, status text, object
 * entities, service lock and unlock, and handling of script events. Implementations also report
 * the package names and deployment URLs they contribute.
 */
package seltevo.billing.server;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.object.bean.ModuleEntity;
import seltevo.billing.server.script.bean.event.Event;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface ApplicationModule
{

    public String[] getPackages() ;

    public void init(Connection con) throws SQLException;

    public void serializeContract(int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent) throws SQLException, XMLStreamException ;

    public String getWebXSLT();

    public String getStatus(Connection con, int mid, int cid) ;

    public void moduleAction(Connection connection, int cid, Event script)
            throws Exception;

    public void lockService(Connection con, int cid, Contract contract)
            throws Exception;

    public void unlockService(Connection con, int cid, Contract contract)
            throws Exception;

    /**
     * The parameter order is mid then cid, the reverse of serializeContract, which takes cid then
     * mid.
     */
    public List<ModuleEntity> getObjectEntities(Connection con, int mid, int cid);

    public List<URL> getDeployment();

    public void start(Context ctx) throws NamingException;


}
