/*
 * Processes one batch of received flow export packets and credits traffic octets to dial-up
 * sessions. For each packet, the sender's host string selects the traffic inspectors registered
 * for it, and the sender's IPv4 address is packed into a long. The packet is parsed as sFlow or
 * NetFlow by parsers taken from the thread context, which are overwritten by every packet. Each
 * flow is matched, by the service link mode, as outgoing, incoming or both. Each inspector holding
 * a session for the local address adds the octets under the service id that the finder returns.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.dialup.traffic.ServiceLink;
import seltevo.billing.server.dialup.traffic.ServiceLinkFinder;
import seltevo.billing.server.processor.dialup.DialUpSessionRealtime;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.FlowPacket;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.SFlowArray;
import ru.seltevo.common.worker.WorkerTask;

class FlowListenerWorker extends WorkerTask<FlowListenerWorkerContext>
{
	private static final Logger logger = Logger.getLogger(FlowListenerWorker.class);
	
    /**
     * Packets are handled in list order and all share one timestamp taken at the start of run().
     */
    protected final List<FlowPacket> packetList;

	public FlowListenerWorker(List<FlowPacket> packetList)
	{
		this.packetList = packetList;
	}

	@Override
	public void run()
	{
		Map<String, List<TrafficInspector>> receiveFrom = context.receiveFrom;
		ServiceLinkFinder serviceFinder = context.serviceFinder;

		long millis = System.currentTimeMillis();

		for(int i = 0, size = packetList.size(); i < size; i++)
		{
			FlowPacket packet = packetList.get(i);
			
			InetAddress inetAddress = ((InetSocketAddress)packet.address).getAddress();

			String host = inetAddress.getHostAddress();
			List<TrafficInspector> nasList = receiveFrom.get(host);
			if(nasList == null)
			{
				if(logger.isInfoEnabled())
				{
					logger.info("Ignoring NetFlow packet from host " + host);
				}
				
				continue;
			}
			
			byte[] address = inetAddress.getAddress();
			
			long hostAddress;

			hostAddress = address[3] & 0xFF;
			hostAddress |= (address[2] << 8) & 0xFF00;
			hostAddress |= (address[1] << 16) & 0xFF0000;
			hostAddress |= (address[0] << 24) & 0xFF000000;
			hostAddress = hostAddress & 0xFFFFFFFFL;

			processPacket(serviceFinder, nasList, hostAddress, packet, millis);
		}
	}

	public void processPacket(ServiceLinkFinder serviceFinder, List<TrafficInspector> nasList, long agentAddress, FlowPacket packet, long millis)
	{
		// The first int of the payload selects the parser; any value other than 5 is handed to the
		// NetFlow parser.
		if(packet.data.getInt(0) == 5) // sFlow
		{
			SFlowArray sFlowArray = context.sFlowArray;

			// A packet the parser rejects is dropped without a log entry.
			if(sFlowArray.parsePacket(packet.data, millis))
			{
				processPacket(serviceFinder, nasList, agentAddress, sFlowArray);
			}

		}
		else // netFlow
		{
			NetFlowArray netFlowArray = context.netFlowArray;

			if(netFlowArray.parsePacket(packet.data, millis))
			{
				processPacket(serviceFinder, nasList, agentAddress, netFlowArray);
			}
		}
	}

	protected void processPacket(ServiceLinkFinder serviceFinder, List<TrafficInspector> nasList, long agentAddress,
	        FlowArray<? extends Data> packet)
    {
	    // Only the first size entries of the reused array belong to the packet just parsed.
	    for(int i = 0, size = packet.size; i < size; i++)
		{
			Data flow = packet.array[i];

			if(logger.isDebugEnabled())
			{
				logger.debug("Processing flow..");
				logger.debug(flow.toString());
			}

			long srcAddress = flow.getSrcAddress();
			long dstAddress = flow.getDstAddress();
			int srcPort = flow.getSrcPort();
			int dstPort = flow.getDstPort();
			long octets = flow.getOctets();

			// режим привязки сервисов: 0 - оба направления, 1 - только входящий, 2 - только исходящий
			switch(serviceFinder.getServiceLinkMode())
			{
				case ServiceLinkFinder.BOTH_MODE:
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("Outgoing mode..");
					}
					// In both-directions mode each flow is tried once as outgoing by source and
					// once as incoming by destination, so a flow between two known sessions is
					// credited to each of them.
					processFlow(serviceFinder, nasList, agentAddress, ServiceLink.OUTGOING_PACKET, srcAddress, dstAddress,
					        srcPort, dstPort, octets);

					if(logger.isDebugEnabled())
					{
						logger.debug("Incoming mode..");
					}
					processFlow(serviceFinder, nasList, agentAddress, ServiceLink.INCOMING_PACKET, srcAddress, dstAddress,
					        srcPort, dstPort, octets);

					break;
				}

				case ServiceLinkFinder.ALL_INCOMING_MODE:
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("Incoming mode..");
					}
					processFlow(serviceFinder, nasList, agentAddress, ServiceLink.INCOMING_PACKET, srcAddress, dstAddress,
					        srcPort, dstPort, octets);

					break;
				}

				case ServiceLinkFinder.ALL_OUTGOING_MODE:
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("Outgoing mode..");
					}
					processFlow(serviceFinder, nasList, agentAddress, ServiceLink.OUTGOING_PACKET, srcAddress, dstAddress,
					        srcPort, dstPort, octets);

					break;
				}
			}
		}
    }

	protected void processFlow(ServiceLinkFinder serviceFinder, List<TrafficInspector> nasList, long address,
	        int direction, long srcAddress, long dstAddress, int srcPort, int dstPort, long octets)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("Finding session on " + nasList.size() + " nases..");
		}

		for(TrafficInspector inspector : nasList)
		{
			DialUpSessionRealtime session = null;

			// direction: 1 - исходящий, 2 - входящий
			if(direction == ServiceLink.OUTGOING_PACKET)
			{
				session = inspector.getSession(srcAddress);

				if(session == null && logger.isDebugEnabled())
				{
					logger.debug("Session not found " + IPUtils.convertLongIpToString(srcAddress));
				}
			}
			else
			{
				session = inspector.getSession(dstAddress);

				if(session == null && logger.isDebugEnabled())
				{
					logger.debug("Session not found " + IPUtils.convertLongIpToString(dstAddress));
				}
			}

			if(session == null)
			{
				continue;
			}

			if(logger.isDebugEnabled())
			{
				logger.debug("OK address registred..");
			}

			long serviceIP = -1;
			int servicePort = -1;
			if(direction == ServiceLink.OUTGOING_PACKET)
			{
				serviceIP = dstAddress;
				servicePort = dstPort;
			}
			else
			{
				serviceIP = srcAddress;
				servicePort = srcPort;
			}

			if(logger.isDebugEnabled())
			{
				logger.debug("Service find IP:" + IPUtils.convertLongIpToString(serviceIP) 
				        + "; port:" + servicePort 
				        + "; direct ( 1 - out / 2 - in   ): " + direction);
			}

			int sid = serviceFinder.getServiceID(direction, serviceIP, servicePort);
			// A negative id means no service link matched; the flow is logged as an error and not
			// counted for this inspector.
			if(sid < 0)
			{
				logger.error("Service not found for direct=" + direction
				        + "; IP:" + IPUtils.convertLongIpToString(serviceIP) + "; port:" + servicePort);
				continue;
			}

			if(logger.isDebugEnabled())
			{
				logger.debug("SID = " + sid);
			}
			
			session.addTrafficCollectorValuebySID(sid, octets);
		}
	}
}
