package seltevo.billing.server.admin.errorlog.bean;

/**
 * Сообщение о тревоге: ключ (вид тревоги), тема и текст письма.
 */
public class AlarmErrorMessage
{
	private final String key;
	private final String subject;
	private final String message;

	public AlarmErrorMessage(String key, String subject, String message)
	{
		this.key = key;
		this.subject = subject;
		this.message = message;
	}

	public String getKey()
	{
		return key;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getMessage()
	{
		return message;
	}
}
