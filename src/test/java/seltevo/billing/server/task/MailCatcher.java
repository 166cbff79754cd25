/*
 * Starts a local aiosmtpd SMTP server as a child process on a free port and points the given
 * setup's "mail.smtp.port" at it. A daemon thread copies every line the process prints into a
 * shared list. messages() re-parses that list on each poll, turning the text between the printed
 * start and end markers into MimeMessage objects. close() restores the previous port value and
 * stops the process.
 */
package seltevo.billing.server.task;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * aiosmtpd (Debian) на свободном порту; письма берутся из того, что он печатает.
 */
public class MailCatcher
	implements AutoCloseable
{
	private final Process process;
	/**
	 * Copy-on-write, so parse() can iterate safely while the reader thread is still appending.
	 */
	private final List<String> lines = new CopyOnWriteArrayList<String>();
	private final DefaultServerSetup setup;
	private final String oldPort;

	public MailCatcher(DefaultServerSetup setup)
		throws Exception
	{
		int port;
		// Binds port 0 to get a free port from the OS, then closes the socket so the child process
		// can bind that port.
		try(ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		ProcessBuilder builder = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "localhost:" + port).redirectErrorStream(true);
		// Unbuffered Python output makes each line reach the reader as soon as it is printed.
		builder.environment().put("PYTHONUNBUFFERED", "1");
		process = builder.start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try
			{
				for(String line; (line = out.readLine()) != null; )
					lines.add(line);
			}
			catch(Exception e)
			{}
		});
		reader.setDaemon(true);
		reader.start();
		// Polls until the server accepts a connection, 100 ms apart; after 102 failed tries (about
		// 10 s) the last exception is thrown.
		for(int i = 0; ; i++)
		{
			try(Socket socket = new Socket("localhost", port))
			{
				break;
			}
			catch(Exception e)
			{
				if(i > 100)
					throw e;
				Thread.sleep(100);
			}
		}
		this.setup = setup;
		// Kept so close() can put the earlier value back.
		oldPort = setup.get("mail.smtp.port", null);
		setup.set("mail.smtp.port", String.valueOf(port));
	}

	/**
	 * Полученные письма (ждет до timeout мс, пока их не станет хотя бы count).
	 */
	public List<MimeMessage> messages(int count, long timeout)
		throws Exception
	{
		// Polls every 100 ms; returns early once count messages are found, or whatever has arrived
		// when timeout runs out.
		for(long end = System.currentTimeMillis() + timeout; parse().size() < count && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		return parse();
	}

	private List<MimeMessage> parse()
		throws Exception
	{
		List<MimeMessage> result = new ArrayList<MimeMessage>();
		StringBuilder message = null;
		for(String line : lines)
		{
			// A start marker without a matching end marker is dropped, and an end marker with no
			// open message is skipped.
			if(line.startsWith("---------- MESSAGE FOLLOWS"))
				message = new StringBuilder();
			else if(line.startsWith("------------ END MESSAGE") && message != null)
			{
				// An empty Session is enough here, since it is only used to parse the captured
				// text.
				result.add(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(message.toString().getBytes(StandardCharsets.UTF_8))));
				message = null;
			}
			else if(message != null)
				message.append(line).append("\r\n");
		}
		return result;
	}

	@Override
	public void close()
	{
		setup.set("mail.smtp.port", oldPort);
		process.destroy();
	}
}
