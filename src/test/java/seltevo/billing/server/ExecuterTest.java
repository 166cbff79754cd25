package seltevo.billing.server;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.Test;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ExecuterTest extends ServerTestBase
{
	@Test
	public void tariffTreesOfModule() throws Exception
	{
		Connection con = Server.getSetupData().getDBConnectionFromPool();
		int tpid = 0, treeId = 0;
		try
		{
			Statement st = con.createStatement();
			st.executeUpdate("INSERT INTO tariff_plan (title) VALUES ('Тариф s3')");
			tpid = ServerUtils.lastInsertId(st);
			st.executeUpdate("INSERT INTO tariff_tree (parent_tree) VALUES (0)");
			treeId = ServerUtils.lastInsertId(st);
			PreparedStatement ps = con.prepareStatement("INSERT INTO tariff_tree_link (tpid, tree_id) VALUES (?, ?)");
			ps.setInt(1, tpid);
			ps.setInt(2, treeId);
			ps.executeUpdate();
			ps = con.prepareStatement("INSERT INTO module_tariff_tree (tree_id, mid) VALUES (?, 1)");
			ps.setInt(1, treeId);
			ps.executeUpdate();

			Element data = action("tariff", "TreesWithModuleList", "mid", "1").getDocumentElement();
			assertEquals("ok", data.getAttribute("status"));
			Element item = (Element)data.getElementsByTagName("item").item(0);
			assertEquals(String.valueOf(treeId), item.getAttribute("id"));
			assertEquals("Тариф s3", item.getAttribute("title"));
		}
		finally
		{
			String[] deletes = { "DELETE FROM module_tariff_tree WHERE tree_id=?", "DELETE FROM tariff_tree_link WHERE tree_id=?",
				"DELETE FROM tariff_tree WHERE id=?", "DELETE FROM tariff_plan WHERE id=?" };
			for(int i = 0; i < deletes.length; i++)
			{
				PreparedStatement ps = con.prepareStatement(deletes[i]);
				ps.setInt(1, i < 3 ? treeId : tpid);
				ps.executeUpdate();
				ps.close();
			}
			ServerUtils.closeConnection(con);
		}
	}

	@Test
	public void errors() throws Exception
	{
		Element data = request("user", "admin", "pswd", "wrong", "module", "tariff", "action", "TreesWithModuleList", "mid", "1").getDocumentElement();
		assertEquals("error", data.getAttribute("status"));
		assertEquals("Неверный логин или пароль", data.getTextContent());

		data = action("tariff", "NoSuchAction").getDocumentElement();
		assertEquals("error", data.getAttribute("status"));

		// BGIllegalArgumentException действия (нет mid)
		data = action("tariff", "TreesWithModuleList").getDocumentElement();
		assertEquals("error", data.getAttribute("status"));
	}
}
