/*
 * Sends mail through JavaMail, using the SMTP host, port and sender address from the server setup.
 * Both sendMessage overloads choose text/html or text/plain from the body and hand off to
 * sendMessageEx. sendMessageEx builds a MimeMessage on a new Session for each message and sends it
 * with Transport.send. It turns a MessagingException into a BGException.
 */
package seltevo.billing.server.util;

import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import seltevo.billing.common.BGException;

/**
 * Отправка почтовых сообщений через SMTP-сервер из настроек
 * (mail.smtp.host, mail.smtp.port, mail.from, mail.encoding).
 */
public class MailMsg
{
	private static final Logger logger = Logger.getLogger( MailMsg.class );

	private DefaultServerSetup setup;

	public MailMsg( DefaultServerSetup setup )
	{
		this.setup = setup;
	}

	/**
	 * Отправляет сообщение на адрес (или список адресов через запятую).
	 */
	public void sendMessage( String to, String subject, String text )
		throws BGException
	{
		sendMessageEx( to, subject, text, getContentType( text ) );
	}

	/**
	 * Отправляет одно сообщение всем адресам из списка.
	 */
	public void sendMessage( Collection<String> to, String subject, String text )
		throws BGException
	{
		// Recipients are joined with commas so that InternetAddress.parse in sendMessageEx splits
		// them back into separate addresses.
		sendMessageEx( String.join( ",", to ), subject, text, getContentType( text ) );
	}

	/**
	 * Отправляет сообщение с заданным типом содержимого (например, "text/plain").
	 */
	public void sendMessageEx( String to, String subject, String text, String contentType )
		throws BGException
	{
		// This encoding is KOI8-R unless mail.encoding is set, and it is used for both the subject
		// and the content charset.
		String encoding = setup.get( "mail.encoding", "KOI8-R" );
		try
		{
			MimeMessage message = new MimeMessage( getSession() );
			// With no argument, setFrom takes the sender from the session's mail.from property,
			// which getSession copies from the setup.
			message.setFrom();
			message.setRecipients( Message.RecipientType.TO, InternetAddress.parse( to ) );
			message.setSubject( subject, encoding );
			message.setContent( text, contentType + "; charset=" + encoding );
			message.setSentDate( new Date() );
			Transport.send( message );
			logger.debug( "Отправлено письмо на " + to + ": " + subject );
		}
		catch( MessagingException e )
		{
			throw new BGException( "Ошибка отправки письма на " + to + ": " + e.getMessage(), e );
		}
	}

	private Session getSession()
	{
		Properties props = new Properties();
		for( String key : new String[] { "mail.smtp.host", "mail.smtp.port", "mail.from" } )
		{
			// Keys that are not set in the setup are left out of the properties, so the session
			// uses JavaMail's own defaults for them.
			String value = setup.get( key, null );
			if( value != null )
			{
				props.put( key, value );
			}
		}
		return Session.getInstance( props );
	}

	// Отчёты приходят простым текстом, рассылки - HTML после XSLT.
	private static String getContentType( String text )
	{
		// A body whose first non-blank character is '<' counts as HTML, while null or any other
		// text is sent as plain text.
		return text != null && text.trim().startsWith( "<" ) ? "text/html" : "text/plain";
	}
}
