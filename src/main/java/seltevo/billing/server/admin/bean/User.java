/*
 * Mutable bean for one billing operator account: login, name, contact and description text, the
 * stored password string, a look-and-feel name, status, contract group settings, permitted
 * contract pids, a date, a bound contract pid and cid, a title and a config text. Each accessor
 * reads or writes a single field directly, without validation or derived values.
 */
package seltevo.billing.server.admin.bean;

import java.util.Calendar;
import java.util.List;

/**
 * Пользователь (оператор) биллинга, строка таблицы user. Статус 0 - активен.
 */
public class User
{
	private int id;
	private String login;
	private String name;
	private String email;
	private String description;
	private String password;
	private String laf;
	/**
	 * Starts at 0, which the class comment marks as active, so a freshly built User counts as
	 * active until setStatus changes it.
	 */
	private int status;
	/**
	 * A long read and written as is; nothing in this class splits it into separate groups.
	 */
	private long contractGroups;
	private int contractGroupsMode;
	/**
	 * Null until set; the setter keeps the caller's own list object, so later changes to that list
	 * show through the getter, and changes made through the getter reach the caller's list.
	 */
	private List<Integer> permittedContractPids;
	/**
	 * The Calendar is kept by reference, so mutating the passed instance afterwards changes this
	 * field too.
	 */
	private Calendar date;
	private int contractPid;
	private int contractCid;
	private String title;
	private String config;

	/**
	 * Named getID rather than getId, so tools that derive property names from getters see the
	 * property as ID.
	 */
	public int getID()
	{
		return id;
	}

	public void setID(int id)
	{
		this.id = id;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getLaf()
	{
		return laf;
	}

	public void setLaf(String laf)
	{
		this.laf = laf;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public long getContractGroups()
	{
		return contractGroups;
	}

	public void setContractGroups(long contractGroups)
	{
		this.contractGroups = contractGroups;
	}

	public int getContractGroupsMode()
	{
		return contractGroupsMode;
	}

	public void setContractGroupsMode(int contractGroupsMode)
	{
		this.contractGroupsMode = contractGroupsMode;
	}

	public List<Integer> getPermittedContractPids()
	{
		return permittedContractPids;
	}

	public void setPermittedContractPids(List<Integer> permittedContractPids)
	{
		this.permittedContractPids = permittedContractPids;
	}

	public void setDate(Calendar date)
	{
		this.date = date;
	}

	public int getContractPid()
	{
		return contractPid;
	}

	public void setContractPid(int contractPid)
	{
		this.contractPid = contractPid;
	}

	public int getContractCid()
	{
		return contractCid;
	}

	public void setContractCid(int contractCid)
	{
		this.contractCid = contractCid;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getConfig()
	{
		return config;
	}

	public void setConfig(String config)
	{
		this.config = config;
	}
}
