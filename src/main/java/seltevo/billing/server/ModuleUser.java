/*
 * Value holder filled by a ModuleAuth lookup; Executer compares its password with the request and,
 * on success, puts its contract code and title into the session.
 */
package seltevo.billing.server;

/**
 * Пользователь модуля, найденный при входе абонента в веб-интерфейс.
 */
public class ModuleUser
{
	private String login;
	private String password;
	private int contractId;
	private String contractTitle;

	public void setLogin(String login)
	{
		this.login = login;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Becomes the session cid after a successful sign-in.
	 */
	public int getContractId()
	{
		return contractId;
	}

	public void setContractId(int contractId)
	{
		this.contractId = contractId;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle(String contractTitle)
	{
		this.contractTitle = contractTitle;
	}
}
