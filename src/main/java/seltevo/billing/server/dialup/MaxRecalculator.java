/*
 * Runs MaxCalculator for one module instance and a set of contracts for the month of dt as a
 * background task. When an address is given, it mails the elapsed time afterwards.
 */
package seltevo.billing.server.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.util.MailMsg;

import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.Setup;

public class MaxRecalculator extends RunTask
{
	private int mid = -1;
	private Calendar dt;
	private String email;
	private String cids;
	
	public MaxRecalculator(int mid, Calendar dt, String email, String cids)
	{
		this.mid = mid;
		this.dt = dt;
		this.email = email;
		this.cids = cids;
	}
	
	@Override
	public String getDescription()
	{
		// Builds a calculator with the same settings only to reuse its description; it takes the
		// global Setup instead of the task's setup field.
		MaxCalculator calculator = new MaxCalculator();
		calculator.setExecutingTime(dt);
		calculator.initTask(Setup.getSetup(), 0, "mid="+mid);
		calculator.setCids(cids);
		return calculator.getDescription();
	}
	
	@Override
	public void executeTask() 
	{
		try
		{
			long start = System.currentTimeMillis();
			// Changes the caller's Calendar itself, so any later use of dt, including
			// getDescription, sees day 2.
			dt.set(Calendar.DAY_OF_MONTH, 2);
			
			MaxCalculator calculator = new MaxCalculator();
			calculator.setExecutingTime(dt);
			calculator.initTask(setup, 0, "mid="+mid);
			calculator.setCids(cids);
			calculator.startTask();
			
			long end = System.currentTimeMillis();
			// Mail goes out only with a non-null address; the elapsed milliseconds are converted
			// to whole seconds for formatting.
			if (email != null)
			{
				StringBuffer report = new StringBuffer("Обсчет максимальных трафиков завершен\n");				
				report.append("Время: ");
				report.append(TimeUtils.formatDeltaTime((end - start) / 1000));
	
				MailMsg msg = new MailMsg(setup);
				msg.sendMessage(
						email, 
						"Обсчет максимальных трафиков DialUP завершен",
						report.toString());
			}
		}
		catch(Exception ex)
		{
			// Any failure, including one inside the calculator or the mail send, is printed and no
			// report mail is sent.
			ex.printStackTrace();
		}
	}
}
