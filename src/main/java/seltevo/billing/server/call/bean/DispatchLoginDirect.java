/*
 * Mail dispatch for one login. On allowed weekdays it loads the module's ActionLoginDirect by
 * class name and has it fill an XML document for the current calendar month and that login. The
 * document is turned into HTML with the XSLT the action names, and the result is mailed. The
 * weekday mask and login id are kept as the string parameters dw and lid.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.common.MaskUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.action.ActionLoginDirect;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.util.MailMsg;
import seltevo.billing.server.util.MonthPeriod;

import java.io.StringWriter;
import java.util.Calendar;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Рассылка сообщений о поступившей информации о направлении логина.
 */
public class DispatchLoginDirect extends UserDispatch
{
    public void setDaysOfWeek(long value)
    {
	    setParam("dw", String.valueOf(value));
    }

    public long getDaysOfWeek()
    {
	    return Utils.parseLong(getParam("dw", "1-7"), 0L);
    }

    public void setLoginID(int value)
    {
	    setParam("lid", String.valueOf(value));
    }

    public int getLoginID()
    {
	    return Utils.parseInt(getParam("lid", ""), -1);
    }

    @Override
    public void addInfo(Element elem)
    {
	    super.addInfo(elem);
	    // Renders the stored mask as text over the day range 1 to 7.
	    elem.setAttribute("dw", new MaskUtils(1, 7).longToString(getDaysOfWeek()));
	    elem.setAttribute("lid", String.valueOf(getLoginID()));
    }

    @Override
    public void send(Logger log, Setup setup, Calendar time)
    {
	    try
	    {
		    boolean send = true;

		    long dw = getDaysOfWeek();
		    send &= TimeUtils.checkMasks(time, 0, (int)dw, 0, 0);

		    // needSend is evaluated only when the weekday check passed.
		    send = send && needSend(log, setup, time);

		    if(send)
		    {
			    MailMsg msg = new MailMsg(setup);

			    // formatting
			    Document doc = XMLUtils.newDocument();
			    Element rootNode = doc.createElement("data");
			    doc.appendChild(rootNode);
			    ActionLoginDirect action = null;
			    MonthPeriod per = new MonthPeriod();
			    // The period spans the whole month of time. Calendar months count from 0, hence
			    // the +1, and the last day comes from getActualMaximum, e.g. 30 for a 30-day
			    // month.
			    per.setData(time.get(Calendar.YEAR),
					time.get(Calendar.MONTH) + 1,
					1,
					time.getActualMaximum(Calendar.DAY_OF_MONTH));
			    try
			    {
				    // Module name forms the package, e.g. module "x" gives
				    // seltevo.billing.server.x.action.ActionLoginDirect.
				    String classPath = new StringBuilder("seltevo.billing.server.")
					.append(dispatchReference.getModule())
					.append(".action.ActionLoginDirect")
					.toString();
				    // A module without this class, or any later failure, is logged by the inner
				    // catch, and no mail goes out.
				    action = Utils.newInstance(classPath, ActionLoginDirect.class);
				    action.init(setup,
						rootNode,
						getContractID(),
						dispatchReference.getModule(),
						dispatchReference.getModuleID());

				    action.direct(per, Collections.singletonList(getLoginID()));

				    String xsltPath = setup.getFolderPathParam("server.xslt", "http://127.0.0.1:8080/bgbilling/xsl/");
				    // The action is expected to set the xslt attribute on the root; if it is
				    // empty, a line goes to stderr and nothing is sent.
				    String xsltName = rootNode.getAttribute("xslt");
				    if(xsltName.length() == 0)
				    {
					    System.err.println("DispatchLoginSessions: XSLT name not found!!!");
				    }
				    else
				    {
					    // Path and name are joined with no separator, so server.xslt must end with
					    // one.
					    String xslt = new StringBuilder(String.valueOf(xsltPath)).append(xsltName).toString();
					    StringWriter sw = new StringWriter();
					    XMLUtils.xmlToHtml(doc,
							       xslt,
							       sw,
							       setup.get("mail.encoding", "KOI8-R"));
					    sendMessage(msg, sw.toString());
				    }
			    }
			    catch(Exception e)
			    {
				    log.error(e.getMessage(), e);
			    }
			    finally
			    {
				    if(action != null)
				    {
					    // Runs whenever the action was created, even if init or the report failed.
					    action.freeConnection();
				    }
			    }
		    }
	    }
	    catch(Exception ex)
	    {
		    log.error(ex.getMessage(), ex);
	    }
    }
}
