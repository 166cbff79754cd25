/*
 * Base for modules' mailed reports: init stores the settings and must run first, since both
 * helpers read them. getSessions builds an XML document of one login's sessions over a date range,
 * and sendXHTMLReport turns a document into HTML through an XSLT file and mails it. getReportTitle
 * here answers null for every code, which callers take as no such report. Both helpers catch and
 * log their own errors, so a failure gives a partial document or no mail instead of an exception.
 */
package seltevo.billing.server.call;

import seltevo.billing.server.call.bean.ReportUtils;
import seltevo.billing.server.util.MailMsg;
import seltevo.billing.server.util.MonthPeriod;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

/**
 * Отчеты модуля логинов, отправляемые по почте.
 */
public class MailReport
{
	private static final Logger log = Logger.getLogger( MailReport.class );

	protected Setup setup;

	public void init( Setup setup )
	{
		this.setup = setup;
	}

	/**
	 * Название отчета по его коду; null - отчета с таким кодом нет.
	 */
	public String getReportTitle( String id )
	{
		return null;
	}

	/**
	 * Сессии логина lid модуля mid с from по to (по месяцам) в документе data/sessions;
	 * параметры отчета - атрибуты data.
	 */
	protected Document getSessions( int mid, int lid, Calendar from, Calendar to, Map<String, String> params )
	{
		Document doc = XMLUtils.newDocument();
		Element rootNode = doc.createElement( "data" );
		doc.appendChild( rootNode );
		if( params != null )
		{
			for( Map.Entry<String, String> param : params.entrySet() )
			{
				rootNode.setAttribute( param.getKey(), param.getValue() );
			}
		}
		Element sessions = doc.createElement( "sessions" );
		rootNode.appendChild( sessions );

		Connection con = setup.getDBConnectionFromPool();
		try
		{
			// ReportUtils is picked by the module's name from the module table; a module without a
			// row passes an empty name. When it returns null the document keeps an empty sessions
			// element.
			ReportUtils ru = ReportUtils.getReportUtils( getModuleName( con, mid ), con, mid, setup.getModuleSetup( mid ) );
			if( ru == null )
			{
				return doc;
			}
			// The clone is moved to the first day of from's month and stepped one month per pass,
			// leaving the caller's from unchanged.
			Calendar month = (Calendar)from.clone();
			month.set( Calendar.DAY_OF_MONTH, 1 );
			while( !month.after( to ) )
			{
				// Only the first and last months are cut to the requested days. Example: from the
				// 15th of one month to the 10th of the month after next gives three periods: the
				// 15th to month end, the whole middle month, then the 1st to the 10th.
				boolean first = month.get( Calendar.YEAR ) == from.get( Calendar.YEAR ) && month.get( Calendar.MONTH ) == from.get( Calendar.MONTH );
				boolean last = month.get( Calendar.YEAR ) == to.get( Calendar.YEAR ) && month.get( Calendar.MONTH ) == to.get( Calendar.MONTH );
				MonthPeriod per = new MonthPeriod();
				// Calendar months count from 0, so 1 is added for MonthPeriod.
				per.setData( month.get( Calendar.YEAR ), month.get( Calendar.MONTH ) + 1,
					first ? from.get( Calendar.DAY_OF_MONTH ) : 1,
					last ? to.get( Calendar.DAY_OF_MONTH ) : month.getActualMaximum( Calendar.DAY_OF_MONTH ) );
				ru.addSessions( sessions, Collections.singletonList( lid ), per, false, null, "*", null );
				month.add( Calendar.MONTH, 1 );
			}
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
		}
		finally
		{
			// The pooled connection is returned in every case, including the early return and
			// after an exception.
			ServerUtils.closeConnection( con );
		}
		return doc;
	}

	/**
	 * Отправляет документ, преобразованный шаблоном (его имя - настройка xslSettingKey, папка
	 * шаблонов - server.xslt), письмом в HTML.
	 */
	protected void sendXHTMLReport( Document doc, String xslSettingKey, String subject, String email )
	{
		String xslt = setup.get( xslSettingKey, null );
		// Without a template setting nothing is sent; only an error is logged.
		if( xslt == null )
		{
			log.error( "Не задан шаблон отчета: " + xslSettingKey );
			return;
		}
		try
		{
			StringWriter sw = new StringWriter();
			// The template path is the server.xslt folder followed by the file name;
			// mail.encoding, UTF-8 by default, is passed along for the output.
			XMLUtils.xmlToHtml( doc, setup.getFolderPathParam( "server.xslt", "" ) + xslt, sw, setup.get( "mail.encoding", "UTF-8" ) );
			new MailMsg( setup ).sendMessageEx( email, subject, sw.toString(), "text/html" );
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
		}
	}

	private String getModuleName( Connection con, int mid )
		throws Exception
	{
		PreparedStatement ps = con.prepareStatement( "SELECT name FROM module WHERE id=?" );
		try
		{
			ps.setInt( 1, mid );
			ResultSet rs = ps.executeQuery();
			// An unknown module id gives an empty name instead of null.
			return rs.next() ? rs.getString( 1 ) : "";
		}
		finally
		{
			ps.close();
		}
	}
}
