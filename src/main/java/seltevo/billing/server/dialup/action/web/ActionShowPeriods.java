/*
 * Lists the calculation periods of contract cid in module mid, for XSLT output or as a request
 * attribute. doAction loads the list first, and the renderers then read the field it filled.
 */
package seltevo.billing.server.dialup.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.dialup.bean.CalculatePeriod;
import seltevo.billing.server.dialup.bean.CalculatePeriodManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

public class ActionShowPeriods extends ActionBase
{
	private List<CalculatePeriod> periodList = null;
	
	public void doAction() throws SQLException, BGException
	{
		// Both ids must be positive; otherwise a parameter error is set and setData is never
		// reached, so periodList stays null.
		if(cid > 0 && mid > 0)
		{
			CalculatePeriodManager man = new CalculatePeriodManager(con, mid);
			periodList = man.getPeriodList(cid);
		}
		else
		{
			setWebParamsError();
			return;
		}

		setData();
	}
	
	protected void setDataForXslt()
	{
		boolean secondCalculatePeriod = moduleSetup.getBoolean("second.calculate.period", false);
		
		Element el_periods = createElement(rootNode, "periods");
		
		Element el_period = null;
		for(CalculatePeriod period : periodList)
		{
			el_period = createElement(el_periods, "row");
			el_period.setAttribute("id", String.valueOf(period.getId()));
			el_period.setAttribute("cid", String.valueOf(period.getCid()));
			// With second.calculate.period enabled, start and end are shown to the second as
			// dd.MM.yyyy HH:mm:ss; otherwise TimeUtils.formatDate is used.
			if (secondCalculatePeriod)
			{
				el_period.setAttribute("start",TimeUtils.format(period.getStart(), "dd.MM.yyyy HH:mm:ss"));
				el_period.setAttribute("end",TimeUtils.format(period.getEnd(), "dd.MM.yyyy HH:mm:ss"));
			}
			else
			{
				el_period.setAttribute("start",TimeUtils.formatDate(period.getStart()));
				el_period.setAttribute("end",TimeUtils.formatDate(period.getEnd()));
			}
		}		
	}
	
	protected void setDataToRequest()
	{
		// The loaded list is passed to the request map unchanged.
		dataMap.put("periodList", periodList);
	}
}
