/*
 * Sends a debt warning by e-mail to contracts whose balance already sits below the limit they
 * would have after a pending limit change. initTask reads the e-mail parameter id, subject and
 * stylesheet path, and refuses to start without a positive parameter id. executeTask walks the
 * full list of limit change tasks on the slave connection. It compares each contract's balance at
 * the operating time with its limit minus the task's amount, and for matches looks for an address
 * in the contract's e-mail parameter. sendEmail renders the contract title, balance and task date
 * to HTML through the stylesheet and mails it.
 */
package seltevo.billing.server.contract;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractEmailParamValue;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.LimitChangeTask;
import seltevo.billing.server.contract.bean.LimitManager;
import seltevo.billing.server.task.TaskBase;
import seltevo.billing.server.util.MailMsg;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Задача отправки сообщений должникам.
 */
public class DebtMailSender
	extends TaskBase
{

	/**
	 * Contract parameter id that holds the e-mail address; it must be positive for the task to
	 * run.
	 */
	private int pid = 0;
	private String xsltPath = null;
	private String subject = "Сообщение о задолженности";

	public String getDescription()
	{
		return defaultDescription + "Задача отправки сообщений должникам.";
	}

	@Override
	protected boolean initTask()
	{
		boolean result = true;
		// The stylesheet location is the configured folder, or the local default, with the file
		// name appended.
		xsltPath = setup.getFolderPathParam("server.xslt", "http://127.0.0.1:8080/bgbilling/xsl/")+"debt_mail.xsl";
		pid = taskSetup.getInt("email.pid", -1);
		if (pid <= 0) {
			result = false;
			log.error("Param pid not found!");
		}
		subject = taskSetup.get("email.subject", subject);
		return result;
	}

	@Override
	protected void executeTask()
	{
		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = null;
		try {
			conSlave = setup.getDBSlaveConnectionFromPool();
			BalanceUtils bu = new BalanceUtils(conSlave);
			ContractManager cm = new ContractManager(conSlave);
			LimitManager moveTaskManager = new LimitManager(conSlave);
			ContractParameterManager cpm = new ContractParameterManager(conSlave);


			List<LimitChangeTask> tasks = moveTaskManager.getFullTaskList();
			Contract contract;
			BigDecimal limitAfterTaskDo;
			BigDecimal balance;

			for(LimitChangeTask task:tasks) {
				contract = cm.getContractByID(task.getContractId());
				if(contract == null) {
					log.error("Contract "+task.getContractId()+" not found!");
					continue;
				}
				// With a limit of -100 and a task amount of 50 the threshold is -150: a balance of
				// -200 is below it and triggers a message, while -120 is not.
				limitAfterTaskDo = contract.getBalanceLimit().subtract(task.getSubSumm());
				balance = bu.getBalance(getOperatingTime().getTime(), contract.getID());
				if(balance.compareTo(limitAfterTaskDo) < 0)
				{
					String email = cpm.getStringParam(contract.getID(), pid);
					// The e-mail parameter is consulted only when the text value read for the same
					// parameter id is blank.
					if(Utils.isBlankString(email)) {

						ContractEmailParamValue mail = cpm.getEmailParam(contract.getID(), pid);
						if(mail != null) {
							if(Utils.notBlankString(mail.getEmail())) {
								log.info("Sending "+contract.getTitle()+" on "+mail.getEmail());
								sendEmail(contract, balance, task, mail);
								// After a send, or when the stored address is blank, the loop
								// moves straight on to the next task.
								continue;
							}
							log.debug("Contract " + contract.getTitle()+ " not email found");
							continue;
						}
						log.debug("Contract "+contract.getTitle()+" not email found");
					}
				}
			}
		}
		catch(Exception e) {
			log.error(e.getMessage(), e);
		}
        finally {
        	ServerUtils.closeConnection(con, conSlave);
		}
	}

	private void sendEmail(Contract contract, BigDecimal balance, LimitChangeTask task, ContractEmailParamValue email)
	{
		try {

			Document doc = XMLUtils.newDocument();
            Element data = doc.createElement("data");
            doc.appendChild(data);

            Element contractEl = XMLUtils.newElement(data, "contract");
            contractEl.setAttribute("title", contract.getTitle());
            contractEl.setAttribute("balance", Utils.formatBigDecimalSumm(balance));

            Element taskEl = XMLUtils.newElement(data, "task");
            taskEl.setAttribute("date", TimeUtils.formatDate(task.getDate()));

            StringWriter sw = new StringWriter();

			// The transformed HTML is written into the string buffer in windows-1251 encoding and
			// becomes the message body.
			XMLUtils.xmlToHtml(doc, xsltPath, sw, "windows-1251");

			MailMsg msg = new MailMsg(setup);
			msg.sendMessage(email.getEmailVector(), subject, sw.toString());

		}
		catch (Exception e) {
            // Failures are only printed, so one failed message does not stop the loop over the
            // remaining tasks.
            e.printStackTrace();
		}
	}
}
