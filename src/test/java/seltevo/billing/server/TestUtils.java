package seltevo.billing.server;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.dialup.bean.DialUpSession;

/**
 * Общее для тестов: запросы к базе, ожидание условия, настройки без запуска сервера.
 */
public class TestUtils
{
	/**
	 * Общие настройки процесса (сервера, если он запущен); если их нет - новые из data/data.properties.
	 */
	public static Setup setup()
	{
		return Setup.getSetup() != null ? Setup.getSetup() : new Setup("data.data");
	}

	/**
	 * Запрос изменения с параметрами; для INSERT возвращает новый id.
	 */
	public static int execute(Connection con, String query, Object... params) throws SQLException
	{
		try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
		{
			for(int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	/**
	 * Удаляет строки where из каждой таблицы tables.
	 */
	public static void delete(Connection con, String where, String... tables) throws SQLException
	{
		for(String table : tables)
			execute(con, "DELETE FROM " + table + " WHERE " + where);
	}

	/**
	 * Первое значение первой строки ответа или null.
	 */
	public static String value(Connection con, String query, Object... params) throws SQLException
	{
		try(PreparedStatement ps = con.prepareStatement(query))
		{
			for(int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static int intValue(Connection con, String query, Object... params) throws SQLException
	{
		return Integer.parseInt(value(con, query, params));
	}

	/**
	 * Ждет условия не дольше seconds секунд; возвращает его последнее значение.
	 */
	public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception
	{
		for(long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100))
		{
			if(condition.call())
				return true;
		}
		return condition.call();
	}

	/**
	 * Создает таблицы сессий модуля Dial-Up (mid 1) за месяц month; возвращает имя таблицы сессий.
	 */
	public static String sessionTable(Connection con, DefaultServerSetup setup, Calendar month)
	{
		DialUpSession session = new DialUpSession();
		session.setMid(1);
		session.setStartTime(month);
		session.checkAndCreateTables(con, setup);
		return ServerUtils.getModuleMonthTableName("log_session", month.getTime(), 1);
	}

	/**
	 * Отдельный процесс java с путем классов тестов, выполняющий main класса main.
	 */
	public static ProcessBuilder javaProcess(Class<?> main, String... args)
	{
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command);
	}

	/**
	 * События шины, записанные в billing_event_bus после строки afterId.
	 */
	public static List<Object> busEvents(Connection con, int afterId) throws Exception
	{
		List<Object> events = new ArrayList<Object>();
		try(PreparedStatement ps = con.prepareStatement("SELECT event FROM billing_event_bus WHERE id>?"))
		{
			ps.setInt(1, afterId);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
				events.add(new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1))).readObject());
		}
		return events;
	}
}
