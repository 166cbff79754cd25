package seltevo.billing.server;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.w3c.dom.Document;

import seltevo.billing.server.script.bean.event.EventProcessor;

/**
 * Запускает сервер один раз в этом процессе (база из data/data.properties) и выполняет
 * действия оператора по HTTP.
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
		// события модулям рассылает обработчик сервера, даже если другой тест его подменял
		EventProcessor.initProcessor(Server.getSetupData(), false, new ModuleEventProcessor());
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
	 * Запрос к /bgbilling/executer с парами имя, значение; ответ - разобранный документ.
	 */
	protected static Document request(String... params) throws Exception
	{
		StringBuilder url = new StringBuilder("http://localhost:");
		url.append(Server.getSetupData().getInt("http.port", 8080)).append("/bgbilling/executer?");
		for(int i = 0; i + 1 < params.length; i += 2)
		{
			url.append(i > 0 ? "&" : "").append(URLEncoder.encode(params[i], "UTF-8"));
			url.append("=").append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection)new URL(url.toString()).openConnection();
		try(InputStream in = con.getInputStream())
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}
}
