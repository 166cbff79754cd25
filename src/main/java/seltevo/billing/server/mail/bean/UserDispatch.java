/*
 * Base class for a contract's mail dispatch. getDispatchList reads every user_dispatch row,
 * creates the subclass named in the row, and fills its id, contract, module reference, title,
 * address and key=value parameters. A subclass send decides what to mail. It calls needSend to
 * claim today's slot in the database and then sendMessage to deliver to the stored address.
 * Parameters live in an insertion-ordered map: setParams parses the stored text into it and
 * getParams writes it back in the same line format.
 */
package seltevo.billing.server.mail.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Рассылка договора (таблица user_dispatch): класс рассылки, адрес, тема письма и
 * параметры - строки ключ=значение. Отправляется не чаще раза в день.
 */
public abstract class UserDispatch
{
	/**
	 * Shared by all instances; sendMessage and getDispatchList log through it, while needSend logs
	 * through the caller's logger.
	 */
	private static final Logger logger = Logger.getLogger(UserDispatch.class);

	/** Модуль, данные которого рассылаются. */
	protected DispatchReference dispatchReference;

	private int id;
	private int cid;
	private String title;
	private String email;
	/**
	 * Insertion order is kept, so getParams writes keys in the order they were read or first set.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();

	public int getContractID()
	{
		return cid;
	}

	public String getParam(String key, String def)
	{
		String value = params.get(key);
		// A stored value is returned as is even when empty; only an absent key falls back to def.
		return value != null ? value : def;
	}

	public void setParam(String key, String value)
	{
		params.put(key, value);
	}

	public void dropParam(String key)
	{
		params.remove(key);
	}

	/**
	 * Параметры из строк ключ=значение.
	 */
	public void setParams(String text)
	{
		// Entries are put over the existing map, so parsed keys overwrite earlier values and keys
		// missing from text are kept.
		for (Map.Entry<String, String> e : new DefaultSetup(text, "\n").entrySet())
		{
			params.put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Дни недели рассылки dw из значений 1 - 7 (1 - понедельник); ни одного - каждый день.
	 */
	public void setDaysOfWeek(String[] days)
	{
		// Bit n stands for day n, so bit 0 is never set; days {"1","3"} give 2|8 = 10. Unparsable
		// or out-of-range entries are skipped.
		long dw = 0;
		for (int i = 0; days != null && i < days.length; i++)
		{
			int day = Utils.parseInt(days[i], 0);
			if (day >= 1 && day <= 7)
			{
				dw |= 1L << day;
			}
		}
		// Stored as a decimal string even when zero, replacing any earlier dw.
		setParam("dw", String.valueOf(dw));
	}

	public String getParams()
	{
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet())
		{
			// Map {dw=10, x=a} becomes "dw=10\nx=a\n", so every line, including the last, ends
			// with a newline.
			result.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return result.toString();
	}

	public void addInfo(Element elem)
	{
		elem.setAttribute("id", String.valueOf(id));
		elem.setAttribute("title", title);
		elem.setAttribute("email", email);
	}

	public abstract void send(Logger log, Setup setup, Calendar time);

	/**
	 * Отмечает отправку за день time; false, если за этот день рассылка уже отправлялась.
	 */
	public boolean needSend(Logger log, Setup setup, Calendar time)
	{
		boolean result = false;
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			// The check and the mark are one statement, so for a given day only the first call
			// changes the row and gets true.
			PreparedStatement ps = con.prepareStatement("UPDATE user_dispatch SET last_send=? WHERE id=? AND (last_send IS NULL OR last_send<?)");
			ps.setDate(1, TimeUtils.convertCalendarToSqlDate(time));
			ps.setInt(2, id);
			ps.setDate(3, TimeUtils.convertCalendarToSqlDate(time));
			// A row already marked for this date, or a missing id, gives zero updated rows and
			// false.
			result = ps.executeUpdate() > 0;
			ps.close();
		}
		catch (SQLException e)
		{
			// A database error is logged and the method answers false, so no mail goes out.
			log.error(e.getMessage(), e);
		}
		finally
		{
			// The pooled connection is returned whether the update succeeded or failed.
			ServerUtils.closeConnection(con);
		}
		return result;
	}

	public void sendMessage(MailMsg msg, String body)
		throws BGException
	{
		// BGException from the mailer propagates, and in that case the success line is not logged.
		msg.sendMessage(email, title, body);
		logger.info("Dispatch " + id + " sent to " + email);
	}

	/**
	 * Все рассылки; строки с неизвестным классом пропускаются.
	 */
	public static List<UserDispatch> getDispatchList(Connection con)
		throws SQLException
	{
		List<UserDispatch> result = new ArrayList<UserDispatch>();
		PreparedStatement ps = con.prepareStatement("SELECT ud.id, ud.cid, ud.mid, module.name, ud.class_name, ud.title, ud.email, ud.params " +
			"FROM user_dispatch AS ud LEFT JOIN module ON module.id=ud.mid");
		try
		{
			ResultSet rs = ps.executeQuery();
			try
			{
				while (rs.next())
				{
					// The class name comes from the row; a null result skips the row, so one bad
					// class name does not stop the rest.
					UserDispatch dispatch = Utils.newInstance(rs.getString(5), UserDispatch.class);
					if (dispatch == null)
					{
						logger.error("Dispatch " + rs.getInt(1) + ": class not found " + rs.getString(5));
						continue;
					}
					// Private fields are set directly because the loader lives in the same class.
					dispatch.id = rs.getInt(1);
					dispatch.cid = rs.getInt(2);
					dispatch.dispatchReference = new DispatchReference(rs.getString(4), rs.getInt(3));
					dispatch.title = rs.getString(6);
					dispatch.email = rs.getString(7);
					dispatch.setParams(rs.getString(8));
					result.add(dispatch);
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}
		return result;
	}

	/**
	 * Модуль рассылки: имя (module.name) и код экземпляра.
	 */
	public static class DispatchReference
	{
		private final String module;
		private final int moduleID;

		public DispatchReference(String module, int moduleID)
		{
			this.module = module;
			this.moduleID = moduleID;
		}

		public String getModule()
		{
			return module;
		}

		public int getModuleID()
		{
			return moduleID;
		}
	}
}
