package seltevo.billing.server;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Запускает сервер один раз в этом процессе (база из data/data.properties) и выполняет
 * действия оператора и страницы абонента по HTTP.
 */
public abstract class ServerTestBase
{
	private static boolean started = false;

	@BeforeClass
	public static synchronized void startServer() throws Exception
	{
		if(!started)
		{
			Server.start();
			started = true;
		}
	}

	/**
	 * Действие оператора admin (пароль из поставляемой строки user); params - пары имя, значение.
	 */
	protected static Document action(String module, String action, String... params) throws Exception
	{
		String[] all = new String[params.length + 8];
		String[] head = { "user", "admin", "pswd", "admin", "module", module, "action", action };
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(params, 0, all, head.length, params.length);
		return request(all);
	}

	/**
	 * Ответ со status="ok"; возвращает его корень.
	 */
	protected static Element ok(Document doc)
	{
		Element data = doc.getDocumentElement();
		assertEquals(data.getTextContent(), "ok", data.getAttribute("status"));
		return data;
	}

	/**
	 * Ответ со status="error"; возвращает текст ошибки.
	 */
	protected static String error(Document doc)
	{
		assertEquals("error", doc.getDocumentElement().getAttribute("status"));
		return doc.getDocumentElement().getTextContent();
	}

	/**
	 * Запрос к /bgbilling/executer с парами имя, значение; ответ - разобранный документ.
	 */
	protected static Document request(String... params) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection)url("executer", params).openConnection();
		try(InputStream in = con.getInputStream())
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	/**
	 * Страница абонента (path - webexecuter или pubexecuter) с cookie сессии из cookies; ответ - HTML.
	 */
	protected static String page(CookieManager cookies, String path, String... params) throws Exception
	{
		URL url = url(path, params);
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		List<String> cookie = cookies.get(url.toURI(), Collections.<String, List<String>>emptyMap()).get("Cookie");
		if(cookie != null && !cookie.isEmpty())
		{
			con.setRequestProperty("Cookie", String.join("; ", cookie));
		}
		try(InputStream in = con.getInputStream())
		{
			cookies.put(url.toURI(), con.getHeaderFields());
			return new String(Utils.readByBlock(in), "UTF-8");
		}
	}

	private static URL url(String path, String... params) throws Exception
	{
		StringBuilder url = new StringBuilder("http://localhost:");
		url.append(Server.getSetupData().getInt("http.port", 8080)).append("/bgbilling/").append(path).append("?");
		for(int i = 0; i + 1 < params.length; i += 2)
		{
			url.append(i > 0 ? "&" : "").append(URLEncoder.encode(params[i], "UTF-8"));
			url.append("=").append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return new URL(url.toString());
	}
}
