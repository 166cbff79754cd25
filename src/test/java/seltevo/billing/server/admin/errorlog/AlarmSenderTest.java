/*
 * Tests alarm mail against the running server's setup. Each test points alarm.mail at a test
 * address beforehand, restores the old value afterwards, and catches the outgoing mail with
 * MailCatcher. One test drives AlarmSender directly with chosen timestamps. The other runs
 * DatabaseCheckTask twice, first with the real setup and then with one whose database cannot be
 * reached.
 */
package seltevo.billing.server.admin.errorlog;

import static org.junit.Assert.assertEquals;

import seltevo.billing.server.Server;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.task.MailCatcher;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Тревоги: письмо на alarm.mail не чаще раза за интервал; проверка базы поднимает тревогу,
 * когда база недоступна.
 */
public class AlarmSenderTest extends ServerTestBase
{
	private Setup setup = Server.getSetupData();
	private String oldMail;

	@Before
	public void setMail()
	{
		oldMail = setup.get("alarm.mail", null);
		setup.set("alarm.mail", "k6-alarm@localhost");
	}

	@After
	public void restoreMail()
	{
		setup.set("alarm.mail", oldMail);
	}

	@Test
	public void alarmMailedOncePerInterval() throws Exception
	{
		try(MailCatcher mail = new MailCatcher(setup))
		{
			long time = System.currentTimeMillis();
			// With a 60000 ms interval, the alarm at time+1000 falls within a minute of the first
			// one and is expected to be skipped. The alarm at time+61000 is past the interval, so
			// two messages are expected.
			for(long t : new long[] { time, time + 1000, time + 61000 })
				if(AlarmSender.needAlarmSend("k6.test", t, 60000))
					AlarmSender.sendAlarm(new AlarmErrorMessage("k6.test", "k6 тревога", "текст"), t);
			mail.messages(2, 10000);
			// Once two mails have arrived, this extra wait gives any unexpected third mail time to
			// show up before the count is asserted.
			Thread.sleep(1000);
			List<MimeMessage> messages = mail.messages(2, 0);
			assertEquals(2, messages.size());
			assertEquals("k6 тревога", messages.get(1).getSubject());
			assertEquals("k6-alarm@localhost", messages.get(1).getAllRecipients()[0].toString());
		}
	}

	@Test
	public void databaseCheckRaisesAlarmWhenDatabaseUnreachable() throws Exception
	{
		DefaultServerSetup unreachable = new DefaultServerSetup();
		unreachable.set("db.driver", setup.get("db.driver", null));
		// Port 1 on localhost is used so that connections from this pool fail.
		unreachable.set("db.url", "jdbc:mariadb://localhost:1/billing");
		unreachable.initConnectionPool();
		try(MailCatcher mail = new MailCatcher(setup))
		{
			// The check against the working setup runs first and should raise nothing, so exactly
			// one mail is expected, from the unreachable setup.
			new DatabaseCheckTask().check(setup);
			new DatabaseCheckTask().check(unreachable);
			mail.messages(1, 10000);
			Thread.sleep(1000);
			List<MimeMessage> messages = mail.messages(1, 0);
			assertEquals(1, messages.size());
			assertEquals("Нет соединения с базой данных", messages.get(0).getSubject());
		}
	}
}
