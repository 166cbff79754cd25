package seltevo.billing.server;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.admin.bean.UserManager;
import seltevo.billing.server.script.bean.event.ActionAfterEvent;
import seltevo.billing.server.script.bean.event.ActionBeforeEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.service.bean.BGModule;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Выполнение действий операторов: параметры module (или mid), action, user, pswd, cid и
 * параметры действия; ответ - документ data в XML (UTF-8) со status="ok" или "error".
 */
public class Executer extends HttpServlet
{
	private static final Logger log = Logger.getLogger(Executer.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		execute(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		execute(request, response);
	}

	private void execute(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		request.setCharacterEncoding("UTF-8");

		Document doc = XMLUtils.newDocument();
		Element rootNode = doc.createElement("data");
		doc.appendChild(rootNode);

		try
		{
			int userID = checkUser(request.getParameter("user"), request.getParameter("pswd"));
			runAction(request, rootNode, userID);
			if(!"error".equals(rootNode.getAttribute("status")))
			{
				rootNode.setAttribute("status", "ok");
			}
		}
		catch(BGException | SQLException e)
		{
			setError(rootNode, e.getMessage());
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			setError(rootNode, e.toString());
		}

		response.setContentType("text/xml; charset=UTF-8");
		try
		{
			XMLUtils.serialize(doc, response.getOutputStream(), "UTF-8");
		}
		catch(TransformerException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Проверяет оператора по таблице user (пароль как есть, статус 0 - активен); возвращает его код.
	 */
	private int checkUser(String login, String pswd) throws BGException
	{
		Connection con = Server.getSetupData().getDBConnectionFromPool();
		try
		{
			User user = new UserManager(con).getUserByLogin(login);
			if(user == null || pswd == null || !pswd.equals(user.getPassword()))
			{
				throw new BGException("Неверный логин или пароль");
			}
			if(user.getStatus() != 0)
			{
				throw new BGException("Пользователь заблокирован");
			}
			return user.getID();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	private void runAction(HttpServletRequest request, Element rootNode, int userID)
		throws Exception
	{
		Setup setup = Server.getSetupData();
		String moduleName = request.getParameter("module");
		int mid = Utils.parseInt(request.getParameter("mid"), 0);
		String actionName = request.getParameter("action");

		ApplicationModule moduleInstance = null;
		if(Utils.isBlankString(moduleName))
		{
			BGModule module = Server.getModule(mid);
			if(module == null)
			{
				throw new BGException("Модуль не найден: mid=" + mid);
			}
			moduleName = module.getName();
			moduleInstance = Server.getModuleInstance(mid);
		}
		else
		{
			moduleInstance = Server.getKernelModule(moduleName);
			if(moduleInstance == null)
			{
				BGModule module = mid > 0 ? Server.getModule(mid) : Server.getModule(moduleName);
				if(module != null && moduleName.equals(module.getName()))
				{
					mid = module.getId();
					moduleInstance = Server.getModuleInstance(mid);
				}
			}
		}

		Class<? extends ActionBase> actionClass = findActionClass(moduleName, moduleInstance, "", actionName);
		if(actionClass == null)
		{
			throw new BGException("Действие не найдено: " + moduleName + "." + actionName);
		}

		ActionBase action = actionClass.getDeclaredConstructor().newInstance();
		action.request = request;
		action.userID = userID;
		action.init(setup, rootNode, Utils.parseInt(request.getParameter("cid"), 0), moduleName, mid);
		try
		{
			ActionBeforeEvent before = new ActionBeforeEvent(request, moduleName, actionName, action.cid, userID);
			EventProcessor.getProcessor().processEvent(action.con, before);
			if(before.getError() != null)
			{
				throw new BGException(before.getError());
			}
			if(before.isDoAction())
			{
				action.doAction();
				ActionAfterEvent after = new ActionAfterEvent(moduleName, actionName, action.cid, userID);
				after.setRootNode(rootNode);
				EventProcessor.getProcessor().processEvent(action.con, after);
			}
		}
		finally
		{
			action.freeConnection();
		}
	}

	/**
	 * Класс действия: пакеты модуля (getPackages()), затем seltevo.billing.server.<module>.action.,
	 * затем ru.seltevo.bgbilling.modules.<module>.server.action.; sub - подпакет ("", "web.", "pub.").
	 */
	static Class<? extends ActionBase> findActionClass(String module, ApplicationModule moduleInstance, String sub, String action)
	{
		if(Utils.isBlankString(module) || Utils.isBlankString(action))
		{
			return null;
		}

		List<String> packages = new ArrayList<String>();
		String[] modulePackages = moduleInstance != null ? moduleInstance.getPackages() : null;
		if(modulePackages != null)
		{
			for(String pack : modulePackages)
			{
				packages.add(pack);
			}
		}
		packages.add("seltevo.billing.server." + module + ".action.");
		packages.add("ru.seltevo.bgbilling.modules." + module + ".server.action.");

		ClassLoader loader = Executer.class.getClassLoader();
		for(String pack : packages)
		{
			try
			{
				Class<?> c = Class.forName(pack + sub + "Action" + action, false, loader);
				if(ActionBase.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()))
				{
					return c.asSubclass(ActionBase.class);
				}
			}
			catch(ClassNotFoundException | LinkageError e)
			{
				// нет в этом пакете
			}
		}
		return null;
	}

	private void setError(Element rootNode, String message)
	{
		rootNode.setAttribute("status", "error");
		rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(message == null ? "" : message));
	}
}
