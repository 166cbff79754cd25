/*
 * Local event raised on a contract web login. It keeps the servlet request so that handlers can
 * read it.
 */
package seltevo.billing.server.script.bean.event;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

public class ContractWebLoginEvent extends LocalEvent{

	private HttpServletRequest request;
	
	public ContractWebLoginEvent(HttpServletRequest request, int contactId) {
		// The contract ID is the second of four arguments; the other three are fixed.
		super(0, contactId, -1, 0);
		
		this.request = request;
	}

	public HttpServletRequest getRequest(){
		return request;
	}
}
