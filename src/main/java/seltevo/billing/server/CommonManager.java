/*
 * Base class holding a caller-supplied JDBC connection for subclasses.
 */
package seltevo.billing.server;

import java.sql.Connection;

public class CommonManager
{
	protected Connection con;

	public CommonManager(Connection con)
	{
		this.con = con;
	}
}
