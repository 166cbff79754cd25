package seltevo.billing.server.util;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Объект настроек, который строит и хранит Setup.getConfig (по одному на модуль и класс).
 */
public abstract class Config
{
	protected Config( int mid, ModuleSetup moduleSetup, Setup serverSetup )
	{
	}
}
