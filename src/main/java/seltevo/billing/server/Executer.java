/*
 * Servlet that runs named actions for three kinds of callers, chosen by the sub prefix given at
 * construction: operators get an XML data document, while subscriber-cabinet and public callers
 * get HTML rendered from that document through an XSLT stylesheet. For operators, execute checks
 * the login against the user table, then runAction resolves the module, finds the action class by
 * reflection through findActionClass and runs it between a before and an after event. For web
 * callers, executeWeb first runs webLogin, which signs in or out through signIn and keeps the
 * contract in the HTTP session, and only then runs the action. Failures on every path go through
 * setError, which marks the root with status error and appends the message text.
 */
package seltevo.billing.server;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.admin.bean.UserManager;
import seltevo.billing.server.script.bean.event.ActionAfterEvent;
import seltevo.billing.server.script.bean.event.ActionBeforeEvent;
import seltevo.billing.server.script.bean.event.ContractWebLoginEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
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
 * Для личного кабинета (sub "web.") и открытых страниц (sub "pub.") ответ - HTML по XSLT.
 */
public class Executer extends HttpServlet
{
	private static final Logger log = Logger.getLogger(Executer.class);

	/** Подпакет действий: "" - операторы, "web." - абоненты, "pub." - без входа. */
	private final String sub;

	public Executer()
	{
		this("");
	}

	public Executer(String sub)
	{
		this.sub = sub;
	}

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

	/**
	 * Any non-empty sub goes to the HTML path; with the empty prefix the reply is an XML document
	 * even when the request fails.
	 */
	private void execute(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Must come before any getParameter call, because the servlet container decodes parameters
		// with the encoding set at the first read.
		request.setCharacterEncoding("UTF-8");
		if(sub.length() > 0)
		{
			executeWeb(request, response);
			return;
		}

		Document doc = XMLUtils.newDocument();
		Element rootNode = doc.createElement("data");
		doc.appendChild(rootNode);

		try
		{
			// The operator is checked first; a bad login throws BGException, so no action runs and
			// the reply carries status error.
			int userID = checkUser(request.getParameter("user"), request.getParameter("pswd"));
			runAction(request, rootNode, userID, Utils.parseInt(request.getParameter("cid"), 0));
			// An action may set status error itself without throwing; that value is kept, and only
			// a status not already error is set to ok.
			if(!"error".equals(rootNode.getAttribute("status")))
			{
				rootNode.setAttribute("status", "ok");
			}
		}
		catch(BGException | SQLException e)
		{
			// Expected failures report only their message, while any other exception is logged
			// with its stack trace and reported through toString, which adds the exception class.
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
			// Wrapping keeps the servlet signature, which allows only IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Страница абонента или открытая страница. Вход в кабинет: login, pswd, mid (0 - по договору,
	 * auth_mode), logout - выход; договор хранится в сессии. Ответ - HTML по шаблону server.xslt
	 * из атрибута xslt корня, иначе getWebXSLT() модуля.
	 */
	private void executeWeb(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		Setup setup = Server.getSetupData();
		Document doc = XMLUtils.newDocument();
		Element rootNode = doc.createElement("data");
		doc.appendChild(rootNode);
		// The requested module, mid and action are copied onto the root so the stylesheet can see
		// what was asked.
		rootNode.setAttribute("module", Utils.maskNull(request.getParameter("module")));
		rootNode.setAttribute("mid", Utils.maskNull(request.getParameter("mid")));
		rootNode.setAttribute("action", Utils.maskNull(request.getParameter("action")));

		// Default stylesheet; replaced by the module's getWebXSLT() when an action ran, and both
		// give way to a non-empty xslt attribute on the root.
		String xslt = "main.xsl";
		try
		{
			// Stays 0 on public pages; on web pages it is the session contract returned by
			// webLogin.
			int cid = 0;
			if("web.".equals(sub))
			{
				cid = webLogin(request, rootNode);
			}
			// An action runs only on public pages or for a signed-in subscriber, and only when
			// action is given; a web request without a session contract gets just the login form.
			if(("pub.".equals(sub) || cid > 0) && !Utils.isBlankString(request.getParameter("action")))
			{
				// Passes -1 as the operator code, since web callers are not checked against the
				// user table.
				ApplicationModule moduleInstance = runAction(request, rootNode, -1, cid);
				if(moduleInstance != null)
				{
					xslt = moduleInstance.getWebXSLT();
				}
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

		// Read after the catch blocks, so an xslt attribute written by an action applies even when
		// a later step failed.
		if(rootNode.getAttribute("xslt").length() > 0)
		{
			xslt = rootNode.getAttribute("xslt");
		}
		// HTML is rendered into memory first, so a TransformerException becomes an IOException
		// before any body is written.
		StringWriter html = new StringWriter();
		try
		{
			// Stylesheet location is the server.xslt folder setting (the second argument is the
			// fallback passed to it) followed by the chosen file name.
			XMLUtils.xmlToHtml(doc, setup.getFolderPathParam("server.xslt", "http://127.0.0.1:8080/bgbilling/xsl/") + xslt, html, "UTF-8");
		}
		catch(TransformerException e)
		{
			log.error(e.getMessage(), e);
			throw new IOException(e);
		}
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write(html.toString());
	}

	/**
	 * Вход и выход абонента; возвращает договор сессии (0 - вход не выполнен). Для вошедшего
	 * в корень пишутся cid, contract и меню (menu) из WebMenu модулей договора, иначе модули для
	 * формы входа (modules).
	 */
	private int webLogin(HttpServletRequest request, Element rootNode)
	{
		Setup setup = Server.getSetupData();
		HttpSession session = request.getSession();
		// Because of the else-if, logout wins when both logout and login are present.
		if(request.getParameter("logout") != null)
		{
			session.removeAttribute("cid");
		}
		else if(request.getParameter("login") != null)
		{
			// The old contract is dropped before checking, so a failed attempt leaves the session
			// signed out; the failure is shown as an error and the page is still rendered.
			session.removeAttribute("cid");
			try
			{
				signIn(request, session);
			}
			catch(BGException e)
			{
				setError(rootNode, e.getMessage());
			}
		}

		// The contract lives in the session, so it stays across requests until logout or a new
		// login attempt.
		Integer cid = (Integer)session.getAttribute("cid");
		if(cid == null)
		{
			// When nobody is signed in, every entry of the module map is listed so the login form
			// can offer a choice of mid.
			Element modules = XMLUtils.newElement(rootNode, "modules");
			for(BGModule module : Server.getModules())
			{
				Element item = XMLUtils.newElement(modules, "item");
				item.setAttribute("id", String.valueOf(module.getId()));
				item.setAttribute("title", module.getTitle());
			}
			return 0;
		}

		rootNode.setAttribute("cid", String.valueOf(cid));
		rootNode.setAttribute("contract", String.valueOf(session.getAttribute("contract")));
		Element menu = XMLUtils.newElement(rootNode, "menu");
		// The pooled connection is returned in finally, even if a menu class fails.
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			for(BGModule module : new ModuleAndServiceManager(con).getContractModules(cid))
			{
				// The menu class is looked up by name in the module's server package; a null
				// result skips that module.
				WebMenuBase webMenu = Utils.newInstance(module.getBaseModule().getPackageServer() + ".WebMenu", WebMenuBase.class);
				if(webMenu == null)
				{
					continue;
				}
				webMenu.moduleSetup = setup.getModuleSetup(module.getId());
				webMenu.addItems();
				// Each menu item array is read as action, title and module, while the mid
				// attribute comes from the loop's module.
				for(String[] menuItem : webMenu.items)
				{
					Element item = XMLUtils.newElement(menu, "item");
					item.setAttribute("action", menuItem[0]);
					item.setAttribute("title", menuItem[1]);
					item.setAttribute("module", menuItem[2]);
					item.setAttribute("mid", String.valueOf(module.getId()));
				}
			}
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		return cid;
	}

	/**
	 * Вход: пользователь из <pack_server>.ModuleAuth модуля mid (0 - модуль договоров), сверка
	 * пароля, событие ContractWebLoginEvent; договор запоминается в сессии.
	 */
	private void signIn(HttpServletRequest request, HttpSession session) throws BGException
	{
		Setup setup = Server.getSetupData();
		int mid = Utils.parseInt(request.getParameter("mid"), 0);
		// A mid above 0 selects that module instance; any other value, including 0, selects the
		// kernel module named contract.
		ApplicationModule moduleInstance = mid > 0 ? Server.getModuleInstance(mid) : Server.getKernelModule("contract");
		// ModuleAuth is looked up in the module class's own package; a missing module and a
		// missing ModuleAuth both end in the same not-found error.
		ModuleAuth auth = moduleInstance == null ? null
			: Utils.newInstance(moduleInstance.getClass().getPackage().getName() + ".ModuleAuth", ModuleAuth.class);
		if(auth == null)
		{
			throw new BGException("Модуль не найден: mid=" + mid);
		}

		ModuleUser user = null;
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			// The connection is held only for the lookup; the password check runs after it is
			// returned.
			user = auth.findModuleUserByLogin(request.getParameter("login"), mid, Utils.parseInt(request.getParameter("auth_mode"), 1), con);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		String pswd = request.getParameter("pswd");
		// Unknown login, blank password and wrong password all raise the same message, so the
		// reply does not tell which check failed.
		if(user == null || Utils.isBlankString(pswd) || !pswd.equals(user.getPassword()))
		{
			throw new BGException("Неверный логин или пароль");
		}
		// The login event fires before the session is changed, so if it throws, no contract is
		// stored.
		ru.seltevo.bgbilling.kernel.event.EventProcessor.getInstance().request(new ContractWebLoginEvent(request, user.getContractId()));
		// changeSessionId gives the session a new id and keeps its attributes; the contract is
		// stored after that.
		request.changeSessionId();
		session.setAttribute("cid", user.getContractId());
		session.setAttribute("contract", user.getContractTitle());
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
			// A null password fails the same way as a wrong one.
			if(user == null || pswd == null || !pswd.equals(user.getPassword()))
			{
				throw new BGException("Неверный логин или пароль");
			}
			// Status is checked only after the password matches, so the blocked message appears
			// only for correct credentials.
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

	/**
	 * Выполняет действие подпакета sub; возвращает экземпляр модуля действия (или null).
	 */
	private ApplicationModule runAction(HttpServletRequest request, Element rootNode, int userID, int cid)
		throws Exception
	{
		Setup setup = Server.getSetupData();
		String moduleName = request.getParameter("module");
		int mid = Utils.parseInt(request.getParameter("mid"), 0);
		String actionName = request.getParameter("action");

		ApplicationModule moduleInstance = null;
		// Without a module name the module is found by mid alone and an unknown mid fails at once;
		// e.g. mid=5 takes the name and instance registered under 5.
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
			// A name is first tried as a kernel module; otherwise mid (if above 0) or the name
			// picks an entry, accepted only when its name matches, so mid=3 naming a different
			// module leaves moduleInstance null.
			moduleInstance = Server.getKernelModule(moduleName);
			if(moduleInstance == null)
			{
				BGModule module = mid > 0 ? Server.getModule(mid) : Server.getModule(moduleName);
				if(module != null && moduleName.equals(module.getName()))
				{
					// mid is replaced by the resolved entry's code, so init and the events get it.
					mid = module.getId();
					moduleInstance = Server.getModuleInstance(mid);
				}
			}
		}

		// A null moduleInstance still allows the lookup in the two fixed package patterns.
		Class<? extends ActionBase> actionClass = findActionClass(moduleName, moduleInstance, sub, actionName);
		if(actionClass == null)
		{
			throw new BGException("Действие не найдено: " + moduleName + "." + actionName);
		}

		// A new action object is made per request through its no-argument constructor.
		ActionBase action = actionClass.getDeclaredConstructor().newInstance();
		// request and userID are set before init, so init can already use them.
		action.request = request;
		action.userID = userID;
		action.init(setup, rootNode, cid, moduleName, mid);
		try
		{
			// The before-event can stop the request by setting an error, which becomes a
			// BGException, or skip the action through isDoAction without an error.
			ActionBeforeEvent before = new ActionBeforeEvent(request, moduleName, actionName, action.cid, userID);
			EventProcessor.getProcessor().processEvent(action.con, before);
			if(before.getError() != null)
			{
				throw new BGException(before.getError());
			}
			if(before.isDoAction())
			{
				action.doAction();
				// The after-event fires only when the action ran and did not throw, and gets the
				// root so handlers can add to the reply.
				ActionAfterEvent after = new ActionAfterEvent(moduleName, actionName, action.cid, userID);
				after.setRootNode(rootNode);
				EventProcessor.getProcessor().processEvent(action.con, after);
			}
		}
		finally
		{
			// The action's connection is freed whatever happens, including a skipped or failed
			// action.
			action.freeConnection();
		}
		// Returned even when the action was skipped; executeWeb uses it only to pick the
		// stylesheet.
		return moduleInstance;
	}

	/**
	 * Класс действия: пакеты модуля (getPackages()), затем seltevo.billing.server.<module>.action.,
	 * затем ru.seltevo.bgbilling.modules.<module>.server.action.; sub - подпакет ("", "web.", "pub.").
	 */
	private static Class<? extends ActionBase> findActionClass(String module, ApplicationModule moduleInstance, String sub, String action)
	{
		// Blank names give null, which runAction turns into a not-found error.
		if(Utils.isBlankString(module) || Utils.isBlankString(action))
		{
			return null;
		}

		// List order sets precedence: a class in a module's own package hides one with the same
		// name in the fixed packages.
		List<String> packages = new ArrayList<String>();
		String[] modulePackages = moduleInstance != null ? moduleInstance.getPackages() : null;
		if(modulePackages != null)
		{
			packages.addAll(Arrays.asList(modulePackages));
		}
		packages.add("seltevo.billing.server." + module + ".action.");
		packages.add("ru.seltevo.bgbilling.modules." + module + ".server.action.");

		ClassLoader loader = Executer.class.getClassLoader();
		for(String pack : packages)
		{
			try
			{
				// Name is package + sub + "Action" + action, e.g. module inet, sub "web." and
				// action Login give seltevo.billing.server.inet.action.web.ActionLogin; false
				// loads it without running static initialisers.
				Class<?> c = Class.forName(pack + sub + "Action" + action, false, loader);
				// Classes that are not ActionBase subclasses or are abstract are skipped and the
				// search goes on to the next package.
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
		// Each call appends another text node, so two errors on one request are joined in the
		// text; a null message adds empty text.
		rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(message == null ? "" : message));
	}
}
