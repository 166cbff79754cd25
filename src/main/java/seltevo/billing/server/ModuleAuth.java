package seltevo.billing.server;

import java.sql.Connection;

/**
 * Авторизация абонента в веб-интерфейсе через модуль.
 */
public interface ModuleAuth
{
	/**
	 * Пользователь модуля с данным логином или null, если не найден.
	 */
	public ModuleUser findModuleUserByLogin(String login, int moduleId, int authMode, Connection con);
}
