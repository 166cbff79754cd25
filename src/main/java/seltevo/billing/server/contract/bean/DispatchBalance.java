/*
 * Mails a contract's monthly balance report as a user dispatch, storing its options as string
 * parameters of the base class. send first decides whether to mail at all. It then builds the
 * month's balance detail into an XML document through ActionContractBalanceAll, renders it with
 * the XSLT the action names and hands the HTML to sendMessage. Errors are logged, and the pooled
 * connection is returned in every case.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.MaskUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.ActionContractBalanceAll;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.util.MailMsg;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/** 
 * Пользовательская рассылка отчета о балансе договора за месяц.
 */
public class DispatchBalance extends UserDispatch
{
	public DispatchBalance()
	{
	}

	public void setBalanceLimit(Float value)
	{
		// A null limit removes the parameter, which getBalanceLimit then reports as null, meaning
		// no balance condition.
		if (value == null)
			dropParam("balance_limit");
		else
			setParam("balance_limit", value.toString());
	}

	public Float getBalanceLimit()
	{
		String bl = getParam("balance_limit", null);
		return (bl != null) ? new Float(Utils.parseFloat(bl, 0.0f)) : null;
	}

	public void setDaysOfWeek(long value)
	{
		setParam("dw", String.valueOf(value));
	}

	public long getDaysOfWeek()
	{
		return Utils.parseLong(getParam("dw", "1-7"), 0L);
	}
	
	@Override
	public void addInfo(Element elem)
	{
		super.addInfo(elem);
		elem.setAttribute("dw", new MaskUtils(1, 7).longToString(getDaysOfWeek())); 
		Float bl = getBalanceLimit();
		if (bl != null)
		{
			elem.setAttribute("balance_limit", bl.toString());
		}
	}

	@Override
	public void send(Logger log, Setup setup, Calendar time)
	{
		Connection con = null;
		try
		{
			boolean send = true;
			con = setup.getDBConnectionFromPool();
			int cid = getContractID();
			BalanceUtils cu = new BalanceUtils(con);
			Float balanceLimit = getBalanceLimit();
			if (balanceLimit != null)
			{
				// With a limit set, mail goes out only when the balance at time is below it; for
				// example, a balance of 50 with a limit of 100 passes, while 150 does not.
				send = cu.getBalance(time.getTime(), cid).floatValue() < balanceLimit;
			}
			// && skips needSend once send is false, whereas the day-of-week check on the next
			// lines runs every time.
			send = send && needSend(log, setup, time);
			long dw = getDaysOfWeek();
			send &= TimeUtils.checkMasks(time, 0, (int)dw, 0, 0);
			if (send)
			{
				MailMsg msg = new MailMsg(setup);
				Document doc = XMLUtils.newDocument();
				Element rootNode = doc.createElement("data");
				doc.appendChild(rootNode);
				// построение данных
				Calendar startMonth = (Calendar)time.clone();
				Calendar endMonth = (Calendar)time.clone();
				TimeUtils.clearCalendarHour(startMonth);
				startMonth.set(Calendar.DAY_OF_MONTH, 1);
				endMonth.add(Calendar.MONTH, 1);
				endMonth.set(Calendar.DAY_OF_MONTH, 1);
				endMonth.add(Calendar.DAY_OF_YEAR, -1);
				ActionContractBalanceAll action = new ActionContractBalanceAll();
				try
				{
					action.init(setup, rootNode, getContractID(), "contract", 0);
					action.balanceDetail(startMonth, endMonth);
					// трансляция данных
					String xsltPath = setup.getFolderPathParam("server.xslt", "http://127.0.0.1:8080/bgbilling/xsl/");            // от конфигурационного файла
					String xsltName = rootNode.getAttribute("xslt");
					// When the action sets no xslt attribute, nothing is mailed.
					if (xsltName.length() == 0)
					{
						System.err.println("DispatchBalance: XSLT name not found!!!");
					}
					else
					{
						String xslt = xsltPath + xsltName;
						StringWriter sw = new StringWriter();
						XMLUtils.xmlToHtml(doc, xslt, sw, setup.get("mail.encoding", "KOI8-R"));
						sendMessage(msg, sw.toString());
					}
				}
				catch (Exception e)
				{
					log.error(e.getMessage(), e);
				}
				finally
				{
					// Frees the action's own connection even when building the detail failed.
					action.freeConnection();
				}
			}
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}
}
