package ru.seltevo.bgbilling.kernel.base.server.bean;

import java.sql.Connection;

/**
 * Базовый класс менеджеров, работающих через соединение с базой.
 */
public class BaseManager
{
	protected Connection con;

	public BaseManager( Connection con )
	{
		this.con = con;
	}
}
