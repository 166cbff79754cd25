/*
 * Looks up the caller's IP in a module-specific table and reports the result code found there.
 * When the matching row also names a positive contract id, it adds that contract's XML. The client
 * IP is resolved from the request headers through the setup, and the module id "mid" selects both
 * the table and the XSL stylesheet. If the module id is not purely numeric, or its table is
 * missing, code 0 is reported.
 */
package seltevo.billing.server.dialup.action.pub;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;

@ActionConType(2)
public class ActionRejectToAccept extends ActionBase
{
	/**
	 * Prefix of the per-module table; the module id is appended to it, so mid 3 gives
	 * dialup_reject_to_accept_3.
	 */
	private String tableName = "dialup_reject_to_accept_";

	@Override
	public void doAction() throws SQLException, BGException
	{
		String mid = request.getParameter("mid");
		String remoteAddr = ServletUtils.getIpFromHeader(request, setup);

		String xsl = "dialup_reject_to_accept_" + mid + ".xsl";
		rootNode.setAttribute("xslt", xsl);

		Element el_data = createElement(rootNode, "data");
		el_data.setAttribute("mid", mid);

		// These stay -1 when no row matches, so the reported code is "-1" and no contract XML is
		// added.
		int cid = -1;
		int code = -1;

		Connection con = setup.getDBTrashOrSlaveConnectionFromPool(tableName + mid);
		try
		{
			// The digit check runs before mid is concatenated into the SQL text.
			if (mid != null && mid.matches("\\d+") && ServerUtils.tableExists(con, tableName + mid))
			{
				String query = "SELECT * FROM "+tableName+mid+" WHERE ip=INET_ATON(?)";
				PreparedStatement ps = con.prepareStatement(query);
				ps.setString(1, remoteAddr);
				ResultSet rs = ps.executeQuery();
				if(rs.next())
				{
					cid = rs.getInt("cid");
					code = rs.getInt("code");
				}
				ps.close();
				el_data.setAttribute("code", String.valueOf(code));

				if(cid > 0)
				{
					try
					{
						XMLOutputFactory xof = XMLOutputFactory.newInstance();
						// The StAX writer appends directly under rootNode through a DOMResult. A
						// failure here is only logged, and the code attribute already set is kept.
						XMLStreamWriter xsw = xof.createXMLStreamWriter(new DOMResult(rootNode));
						new ContractUtils(con).addContractXML(cid,xsw,true);
					}
					catch (Exception e)
					{
						log.error(e.getMessage(),e);
					}
				}
			}
			else
				el_data.setAttribute("code", String.valueOf(0));
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}
}
