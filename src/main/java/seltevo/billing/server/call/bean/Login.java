/*
 * A data holder for one login row, passed between LoginManager and actions such as updateLogin. It
 * has no logic; each field has a plain getter and setter.
 */
package seltevo.billing.server.call.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Логин модуля (строка user_login_<mid>). Новый логин имеет id <= 0; status true - доступ разрешен
 * (хранится как 0); date2 = null - без даты окончания.
 */
public class Login
	implements Serializable
{
	/**
	 * updateLogin uses this value to choose between adding a new login and updating a stored one.
	 */
	private int id;
	private int cid;
	/**
	 * When an existing login is saved, updateLogin copies this number from the stored row, so it
	 * cannot be changed through an update.
	 */
	private int login;
	/**
	 * If this is blank on a new login, it is replaced by a generated password; on an existing
	 * login, blank keeps the stored password.
	 */
	private String pswd;
	private boolean status;
	private int maxSession;
	/**
	 * date1, date2 and status are the values sent in LoginChangedEvent after a save.
	 */
	private Date date1;
	private Date date2;
	private String comment;
	private int objectId;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getCid()
	{
		return cid;
	}

	public void setCid( int cid )
	{
		this.cid = cid;
	}

	public int getLogin()
	{
		return login;
	}

	public void setLogin( int login )
	{
		this.login = login;
	}

	public String getPswd()
	{
		return pswd;
	}

	public void setPswd( String pswd )
	{
		this.pswd = pswd;
	}

	public boolean getStatus()
	{
		return status;
	}

	public void setStatus( boolean status )
	{
		this.status = status;
	}

	public int getMaxSession()
	{
		return maxSession;
	}

	public void setMaxSession( int maxSession )
	{
		this.maxSession = maxSession;
	}

	public Date getDate1()
	{
		return date1;
	}

	public void setDate1( Date date1 )
	{
		this.date1 = date1;
	}

	public Date getDate2()
	{
		return date2;
	}

	public void setDate2( Date date2 )
	{
		this.date2 = date2;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public void setObjectId( int objectId )
	{
		this.objectId = objectId;
	}
}
