/*
 * Bean for an installed module record: id, enabled flag, type, name, title, version and client and
 * server package names. Besides plain accessors, it can build the module's server entry point by
 * reflection from the server package name.
 */
package seltevo.billing.server.service.bean;

import seltevo.billing.server.ApplicationModule;

import org.apache.log4j.Logger;

/**
 * Установленный модуль (строка таблицы installed_modules).
 */
public class BGInstalledModule
{
	private static final Logger log = Logger.getLogger(BGInstalledModule.class);

	private int id;
	private boolean enabled;
	private String type;
	private String name;
	private String title;
	private String version;
	private String packageClient;
	private String packageServer;

	public void setId(int id)
	{
		this.id = id;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getPackageClient()
	{
		return packageClient;
	}

	public void setPackageClient(String packageClient)
	{
		this.packageClient = packageClient;
	}

	public String getPackageServer()
	{
		return packageServer;
	}

	public void setPackageServer(String packageServer)
	{
		this.packageServer = packageServer;
	}

	/**
	 * Новый экземпляр класса модуля pack_server + ".Module" (init не вызывается);
	 * null, если серверного пакета нет или класс не создаётся.
	 */
	public ApplicationModule getModuleClass()
	{
		// A null, empty or whitespace-only server package means there is nothing to load, so no
		// class lookup is attempted.
		if(packageServer == null || packageServer.trim().length() == 0)
		{
			return null;
		}
		try
		{
			// The class name is the package plus ".Module", so "a.b" gives "a.b.Module". It needs
			// an accessible no-arg constructor and must be an ApplicationModule, and each call
			// creates a new instance.
			return (ApplicationModule)Class.forName(packageServer + ".Module").getDeclaredConstructor().newInstance();
		}
		catch(Throwable e)
		{
			// Catching Throwable also covers missing classes, linkage errors and failed casts;
			// every such failure is logged and reaches the caller only as null.
			log.error("Ошибка загрузки модуля " + packageServer, e);
			return null;
		}
	}
}
