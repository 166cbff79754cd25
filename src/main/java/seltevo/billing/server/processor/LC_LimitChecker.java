package seltevo.billing.server.processor;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.radius.RadiusSetup;

import java.sql.Connection;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Проверка допуска логина: число его сессий не больше разрешенного логину (0 - без ограничения).
 * Сессии логина считает процесс, в котором работает проверка. Лимиты логина
 * (user_login_limit_&lt;mid&gt;) здесь не проверяются.
 */
public abstract class LC_LimitChecker
{
    private static final Logger logger = Logger.getLogger(LC_LimitChecker.class);

    /** превышено число сессий логина */
    private static final int ERROR_SESSION_LIMIT = 21;

    /**
     * Число работающих сессий логина.
     */
    protected abstract int getLoginSessionsCount(int lid);

    public void init(RadiusSetup setup)
    {
        logger.info("Login limit checker for module " + setup.getModuleId());
    }

    /**
     * @param params time - время запроса, phone - номер доступа, from_phone - номер звонящего
     * @return null - доступ разрешен
     */
    public LoginError canComeIn(Connection con, Hashtable<String, Object> params, Login login)
    {
        int max = login.getMaxSession();
        if( max > 0 && getLoginSessionsCount(login.getId()) >= max )
        {
            logger.info("Login " + login.getId() + " has " + max + " sessions already");
            return new LoginError(ERROR_SESSION_LIMIT);
        }
        return null;
    }

    /**
     * Логин с открытой сессией (восстановленной после запуска).
     */
    public void registerLogin(Login login, Connection con)
    {
    }

    /**
     * Сессия логина закрыта.
     */
    public void unregisterLogin(int lid)
    {
    }
}
