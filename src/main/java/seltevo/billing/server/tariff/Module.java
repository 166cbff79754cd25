/*
 * Tariff module entry point, a ModuleBase subclass that declares no packages.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ModuleBase;

/**
 * Класс загрузки модуля.
 */
public class Module extends ModuleBase
{
	@Override
	public String[] getPackages()
	{
		// Null here means no package names are supplied, not an empty array.
		return null;
	}
}
