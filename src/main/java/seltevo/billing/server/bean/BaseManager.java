package seltevo.billing.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Базовый класс менеджеров с соединением и (возможно null) настройками сервера.
 */
public class BaseManager
	extends ru.seltevo.bgbilling.kernel.base.server.bean.BaseManager
{
	protected DefaultServerSetup setup;

	public BaseManager( Connection con, DefaultServerSetup setup )
	{
		super( con );
		this.setup = setup;
	}
}
