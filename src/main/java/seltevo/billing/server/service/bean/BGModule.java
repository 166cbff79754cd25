/*
 * Bean for a module instance: id, config id, name and title, linked to its BGInstalledModule
 * through baseModule, which stays null until setBaseModule is called.
 */
package seltevo.billing.server.service.bean;

/**
 * Экземпляр модуля (строка таблицы module) и его установленный модуль.
 */
public class BGModule
{
	private int id;
	private int configId;
	private String name;
	private String title;
	private BGInstalledModule baseModule;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setConfigId(int configId)
	{
		this.configId = configId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public BGInstalledModule getBaseModule()
	{
		return baseModule;
	}

	public void setBaseModule(BGInstalledModule baseModule)
	{
		this.baseModule = baseModule;
	}
}
