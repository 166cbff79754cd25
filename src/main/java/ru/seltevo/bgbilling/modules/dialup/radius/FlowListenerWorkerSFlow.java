/*
 * Turns raw sFlow packets into flow records for a listener worker. Each packet is parsed into the
 * sFlow array held by the worker's context, and the inherited array-based processPacket then
 * matches the records against services and NAS inspectors.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import seltevo.billing.server.dialup.traffic.ServiceLinkFinder;

import java.util.List;

import ru.seltevo.bgbilling.kernel.network.flow.FlowPacket;
import ru.seltevo.bgbilling.kernel.network.flow.SFlowArray;

/**
 * Рабочий обработки sFLow пакетов 
 */
class FlowListenerWorkerSFlow 
    extends FlowListenerWorker
{
    public FlowListenerWorkerSFlow( List<FlowPacket> packetList )
    {
        super( packetList );
    }
    
    /**
     * Обработка пакета потока.
     */
    @Override
    public void processPacket( ServiceLinkFinder serviceFinder, List<TrafficInspector> nasList, long agentAddress,
        FlowPacket packet, long millis )
    {
        // The parse target comes from the worker's context, just as the NetFlow worker takes its
        // array.
        final SFlowArray sFlowArray = context.sFlowArray;
        
        // A packet whose parse returns false is skipped, so only parsed arrays are processed.
        if( sFlowArray.parsePacket( packet.data, millis ) )
            processPacket( serviceFinder, nasList, agentAddress, sFlowArray );
    }
}
