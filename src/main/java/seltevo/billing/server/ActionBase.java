/*
 * Base class for server actions. init must run first: it sets the setup, response root, module and
 * ids, and it takes a database connection. Then doAction does the work, and freeConnection must
 * follow to return the connection. Subclasses read request parameters through getters that fall
 * back to defaults when there is no request. They build response elements in rootNode's document
 * and report results through setData or the error setters.
 */
package seltevo.billing.server;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Базовый класс действий сервера. Ответ строится под корневым элементом data документа.
 */
public abstract class ActionBase
{
	protected Connection con;
	protected Element rootNode;
	protected int mid;
	protected int cid;
	protected Setup setup;
	protected ModuleSetup moduleSetup;
	protected HttpServletRequest request;
	/**
	 * getClass() gives the concrete subclass, so each action logs under its own category.
	 */
	protected Logger log = Logger.getLogger(getClass());
	protected Map<String, Object> dataMap = new HashMap<String, Object>();
	protected int userID;
	protected String module;

	public abstract void doAction() throws SQLException, BGException;

	/**
	 * Подготовка действия; соединение берётся по @ActionConType и возвращается freeConnection().
	 */
	public void init(Setup setup, Element rootNode, int cid, String module, int mid)
	{
		this.setup = setup;
		this.rootNode = rootNode;
		this.cid = cid;
		this.module = module;
		this.mid = mid;
		// Looked up once, when init runs, by the module id mid.
		this.moduleSetup = setup.getModuleSetup(mid);

		// Only an annotation value of 2 selects the slave pool; no annotation, or any other value,
		// uses the main pool.
		ActionConType conType = getClass().getAnnotation(ActionConType.class);
		if(conType != null && conType.value() == 2)
		{
			con = setup.getDBSlaveConnectionFromPool();
		}
		else
		{
			con = setup.getDBConnectionFromPool();
		}
	}

	public void freeConnection()
	{
		ServerUtils.closeConnection(con);
		// Cleared so the action no longer refers to the connection after it has been returned.
		con = null;
	}

	protected String getParameter(String name)
	{
		// Без запроса (рассылки) параметров нет.
		return request == null ? null : request.getParameter(name);
	}

	protected String getParameter(String name, String def)
	{
		String value = getParameter(name);
		// An empty parameter is returned as it is; only an absent one gives def.
		return value == null ? def : value;
	}

	protected int getIntParameter(String name, int def)
	{
		return Utils.parseInt(getParameter(name), def);
	}

	protected long getLongParameter(String name, long def)
	{
		return Utils.parseLong(getParameter(name), def);
	}

	protected Date getDateParameter(String name)
	{
		// Expects day.month.year; a missing, empty or impossible date gives null, because
		// parseDate is strict.
		return TimeUtils.parseDate(getParameter(name), "dd.MM.yyyy");
	}

	protected Calendar getDate(String name, Calendar def)
	{
		Calendar result = TimeUtils.parseCalendar(getParameter(name), "dd.MM.yyyy");
		// Unlike getDateParameter, a failed or missing value falls back to def.
		return result == null ? def : result;
	}

	/**
	 * Элемент документа ответа; при parent == null не присоединяется.
	 */
	protected Element createElement(Element parent, String name)
	{
		// Created from rootNode's document so it can be attached anywhere in the response; init
		// must have set rootNode before this is called.
		Element element = rootNode.getOwnerDocument().createElement(name);
		if(parent != null)
		{
			parent.appendChild(element);
		}
		return element;
	}

	protected void addListItem(Element list, String id, String title)
	{
		// Appends to list an item element that carries id and title attributes.
		Element item = createElement(list, "item");
		item.setAttribute("id", id);
		item.setAttribute("title", title);
	}

	protected String formatDate(Date date)
	{
		return TimeUtils.formatDate(date);
	}

	protected String formatFullDate(Date date)
	{
		return TimeUtils.formatFullDate(date);
	}

	protected boolean isBlankString(String value)
	{
		return Utils.isBlankString(value);
	}

	protected boolean isDateCheckingEnabled(String actionName)
	{
		return setup.isDateCheckingEnabled(actionName, mid);
	}

	protected boolean checkDatesByClosedDate(Date oldDate, Date newDate)
	{
		return setup.checkDatesByClosedDate(oldDate, newDate);
	}

	/**
	 * Вывод данных веб-действия: в документ ответа для XSLT, а без документа - в dataMap.
	 */
	protected void setData()
	{
		// Both branches do nothing by default, so a subclass overrides the one it needs.
		if(rootNode != null)
		{
			setDataForXslt();
		}
		else
		{
			setDataToRequest();
		}
	}

	protected void setDataForXslt()
	{
	}

	protected void setDataToRequest()
	{
	}

	protected void setWebParamsError()
	{
		setWebErrorMessage("Ошибка параметров запроса");
	}

	protected void setWebErrorMessage(String message)
	{
		// Needs a non-null rootNode; the message goes in as a text child after any content the
		// root already has.
		rootNode.setAttribute("status", "error");
		rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(message));
	}
}
