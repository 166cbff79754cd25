/*
 * Plain bean for a service record: id, owning module id and title.
 */
package seltevo.billing.server.service.bean;

/**
 * Услуга модуля (строка таблицы service).
 */
public class Service
{
	private int id;
	private int moduleId;
	private String title;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setModuleId(int moduleId)
	{
		this.moduleId = moduleId;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
