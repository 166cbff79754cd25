/*
 * Dial-up flavour of the inherited mail report: it names two report ids and mails the sessions
 * report, built by the inherited getSessions, as XHTML.
 */
package seltevo.billing.server.dialup;

import java.util.Calendar;
import java.util.Map;

import org.w3c.dom.Document;

public class MailReport extends seltevo.billing.server.call.MailReport
{
    /**
     * Any id other than these two yields null.
     */
    public String getReportTitle(String id)
    {
        String result = null;
       
        if (id.equals("sessions_report"))
        {
            result = "Отчет по сессиям логина DialUp";
        }
        else if (id.equals("amounts_report"))
        {
            result = "Отчет по наработке на логины DialUp";
        }
        
        return result;
    }
    
    /**
     * Builds the session document for the given login and period, then sends it with the dial-up
     * sessions template key to the given address.
     */
    public void sendSessions(int mid, int lid, Calendar from_date, Calendar to_date, String email, Map<String,String> params)
    {
    	Document doc = getSessions(mid, lid, from_date, to_date, params);
    	sendXHTMLReport(doc,"mail.dialup.show_sessions","Отчет по сессиям DialUp",email);
    }
   
}
