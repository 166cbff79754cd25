/*
 * Per-thread state for flow workers: the inspector lists keyed by sender host string, the service
 * finder, and one NetFlow and one sFlow parser that each worker reuses for every packet it parses.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import seltevo.billing.server.dialup.traffic.ServiceLinkFinder;

import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.network.flow.NetFlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.SFlowArray;
import ru.seltevo.common.worker.ThreadContext;

class FlowListenerWorkerContext extends ThreadContext
{
    protected final Map<String, List<TrafficInspector>> receiveFrom;
    protected final ServiceLinkFinder serviceFinder;

    /**
     * Each parser holds the flows of the last parsed packet, so a context's parsers must not be
     * used by two workers at the same time.
     */
    protected final NetFlowArray netFlowArray;
	protected final SFlowArray sFlowArray;

	public FlowListenerWorkerContext(Map<String, List<TrafficInspector>> receiveFrom, ServiceLinkFinder serviceFinder,
	        NetFlowArray netFlowArray, SFlowArray sFlowArray)
	{
		this.receiveFrom = receiveFrom;
		this.serviceFinder = serviceFinder;
		this.netFlowArray = netFlowArray;
		this.sFlowArray = sFlowArray;
	}
}
