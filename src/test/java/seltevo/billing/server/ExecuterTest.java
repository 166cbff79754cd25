/*
 * Checks that the executer answers with status="error" in three cases: a wrong password, an
 * unknown action, and an action called without its mid parameter. Only the text of the first error
 * is compared.
 */
package seltevo.billing.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExecuterTest extends ServerTestBase
{
	@Test
	public void errors() throws Exception
	{
		assertEquals("Неверный логин или пароль", error(request("user", "admin", "pswd", "wrong", "module", "tariff", "action", "TreesWithModuleList", "mid", "1")));
		error(action("tariff", "NoSuchAction"));
		// BGIllegalArgumentException действия (нет mid)
		error(action("tariff", "TreesWithModuleList"));
	}
}
