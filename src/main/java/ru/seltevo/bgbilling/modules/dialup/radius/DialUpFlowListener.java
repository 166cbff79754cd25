/*
 * Receives flow packets through FlowListener, counts them in total and per minute, and hands each
 * flushed batch to a fixed pool of worker threads. newInstance builds the state the workers share:
 * a map from agent address to the traffic inspectors of the NASes sending from it, and a
 * ServiceLinkFinder that reloads when setup fires "reload". It then picks an anonymous subclass
 * whose flush first updates the counters and then queues a worker chosen by sourceType. When
 * "netflow.forward" holds a host:port, that worker is wrapped so each batch's raw packets are sent
 * on after processing.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

import seltevo.billing.server.dialup.traffic.ServiceLinkFinder;
import seltevo.billing.server.radius.RadiusSetup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.flow.FlowListener;
import ru.seltevo.bgbilling.kernel.network.flow.FlowPacket;
import ru.seltevo.bgbilling.kernel.network.flow.NetFlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.SFlowArray;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.worker.ThreadContextFactory;
import ru.seltevo.common.worker.WorkerTask;

public class DialUpFlowListener extends FlowListener
{
    private static final Logger logger = Logger.getLogger( DialUpFlowListener.class );

    protected final RadiusSetup setup;
    protected final ExecutorService executorService;

    /**
     * Running total of packets over every flush since construction.
     */
    private int packetCount = 0;
    /**
     * Packet count of the last finished minute that had traffic; it stays 0 until the minute first
     * changes.
     */
    private int packetCountMinute = 0;
    /**
     * Minutes since the epoch, seeded from the wall clock, while later values come from the millis
     * passed to flush.
     */
    private long currentMinute = System.currentTimeMillis()/1000/60;
    private int currentPacketCount = 0;

    DialUpFlowListener(RadiusSetup setup, int port, int threadCount, int byteBufferCapacity, int socketRCVBUF, ThreadContextFactory<FlowListenerWorkerContext> contextFactory)
    {
        super(port, byteBufferCapacity, socketRCVBUF, "flowListener");
        this.setup = setup;
        // Builds a pool of threadCount "flow" threads, each holding a context made by
        // contextFactory.
        this.executorService = WorkerTask.newFixedThreadPool("flow", null, contextFactory, threadCount);
    }

    @Override
    public void flush( long millis, List<FlowPacket> packetList )
    {
        // Updates only the counters; the subclasses from newInstance call this first and then
        // queue the batch. For example, with currentMinute 2 and currentPacketCount 300, a
        // 50-packet batch at millis 185000 gives minute 3, so packetCountMinute becomes 300 and
        // counting restarts at 50. A minute with no batches is never published, so the last busy
        // minute's count remains.
        assert packetList instanceof RandomAccess;
        final int size = packetList.size();
        packetCount += size;
        long minute = millis/1000/60;
        // When the minute changes, the finished minute's count is published and counting restarts
        // with this batch.
        if( minute != currentMinute )
        {
            packetCountMinute = currentPacketCount;
            currentMinute = minute;
            currentPacketCount = size;
        } else
            currentPacketCount += size;
    }

    @Override
    public String toString()
    {
        // Pool statistics come first, then the base description, then the running packet total.
        StringBuilder result = new StringBuilder();
        ThreadPoolExecutor pool = (ThreadPoolExecutor)this.executorService;
        if( pool != null )
        {
            result.append( "queue_size: " ).append( pool.getQueue().size() );
            result.append( "; threads_active: " ).append( pool.getActiveCount() );
            result.append( "; largest: " ).append( pool.getLargestPoolSize() );
            result.append( "; core: " ).append( pool.getCorePoolSize() );
            result.append( "; pool_size: " ).append( pool.getPoolSize() );
            result.append( "; " );
        }
        result.append( super.toString() );
        result.append( "; packets: " ).append( packetCount );
        return result.toString();
    }

    public int getPacketCountMinute()
    {
        return packetCountMinute;
    }

    /**
     * sourceType null, 3 or 4 selects the worker type, and any other value throws. A non-empty
     * nasesString limits the NASes to the listed ids.
     */
    public static DialUpFlowListener newInstance(RadiusSetup setup, int port, int threadCount
        , int byteBufferCapacity , int socketRCVBUF, Iterable<DialUpNas> nasList, Integer sourceType, String nasesString)
    {
        // A single map instance, filled here before any listener exists and then handed to every
        // worker thread's context.
        Map<String, List<TrafficInspector>> receiveFrom = new HashMap<String, List<TrafficInspector>>();

        final ServiceLinkFinder serviceFinder;
        serviceFinder = new ServiceLinkFinder( setup );

        setup.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    if( "reload".equals( e.getActionCommand() ) )
                    {
                        // The finally pops the "collector" logging context even when reload
                        // throws, keeping the nested context balanced.
                        NestedContext.push( "collector" );
                        try
                        {
                            serviceFinder.reload();
                        }
                        finally
                        {
                            NestedContext.pop();
                        }
                    }
                }
            }
        );

        logger.info( "Analyse nas list.." );

        // An empty id list disables the filter, so every NAS is considered.
        List<Integer> nases = Utils.stringToIntegerList(nasesString);
        for( DialUpNas nasInfo : nasList )
        {
            if(nases.size()>0 && !nases.contains(nasInfo.getId())) continue;
            // "collector.agent.address" takes precedence; "netflow.receive.from" is read only when
            // it is absent.
            String rcvFrom = nasInfo.getConf().get( "collector.agent.address", null );
            if( rcvFrom == null )
                rcvFrom = nasInfo.getConf().get( "netflow.receive.from", null );

            // A NAS with configured ports is skipped unless this listener's port is among them; no
            // ports means any port.
            List<Integer> ports = Utils.stringToIntegerList(nasInfo.getConf().get("collector.agent.ports", null));
            if(ports.size()>0 && !ports.contains(port)) continue;

            logger.info( nasInfo.toString() );
            // A NAS with no address is logged but gets no inspector. NASes that share an address
            // add their inspectors to one list in iteration order.
            if( Utils.notEmptyString( rcvFrom ) )
            {
                logger.info("Receive NetFlow from => " + rcvFrom);
                List<TrafficInspector> inspectors = receiveFrom.get( rcvFrom );
                if( inspectors == null )
                {
                    inspectors = new ArrayList<TrafficInspector>();
                    receiveFrom.put( rcvFrom, inspectors );
                }
                inspectors.add( nasInfo.getTrafficInspector() );
            }
        }

        // Each pool thread gets its own pair of 512-sized NetFlowArray and SFlowArray buffers but
        // shares receiveFrom and serviceFinder with the others.
        ThreadContextFactory<FlowListenerWorkerContext> contextFactory =
                new ThreadContextFactory<FlowListenerWorkerContext>()
                {
                    @Override
                    public FlowListenerWorkerContext newThreadContext()
                    {
                        return new FlowListenerWorkerContext(receiveFrom, serviceFinder,
                                new NetFlowArray(512), new SFlowArray(512));
                    }
                };

        String netflowForward = setup.get("netflow.forward", null);
        final InetSocketAddress forwardAddress;
        // For a value such as "host:9995", the host is the part before the colon and the port the
        // part after it. A value that does not split into exactly two parts, or a blank value,
        // leaves forwarding off.
        if(Utils.notBlankString(netflowForward))
        {
            String[] host_port = netflowForward.split(":");
            if(host_port.length == 2)
            {
                String forwardHost = host_port[0];
                int forwardPort = Utils.parseInt(host_port[1]);
                forwardAddress = new InetSocketAddress(forwardHost, forwardPort);
            } else
                forwardAddress = null;
        } else
            forwardAddress = null;

        // Six combinations follow: forwarding on or off, times a sourceType of null, 3 or 4.
        if(forwardAddress == null)
        {
            // Null selects FlowListenerWorker, 3 selects FlowListenerWorkerNetFlow and 4 selects
            // FlowListenerWorkerSFlow.
            if( sourceType == null )
            {
                return new DialUpFlowListener(setup, port, threadCount, byteBufferCapacity, socketRCVBUF, contextFactory)
                {
                    public void flush( long millis, List<FlowPacket> packetList )
                    {
                        super.flush(millis, packetList);
                        // Each flushed batch becomes a single pool task working on that packet
                        // list.
                        executorService.execute( new FlowListenerWorker( packetList ) );
                    }
                };
            } else
                switch( sourceType )
                {
                    case 3:
                        return new DialUpFlowListener(setup, port, threadCount, byteBufferCapacity, socketRCVBUF, contextFactory)
                        {
                            public void flush( long millis, List<FlowPacket> packetList )
                            {
                                super.flush(millis, packetList);
                                executorService.execute( new FlowListenerWorkerNetFlow( packetList ) );
                            }
                        };

                    case 4:
                        return new DialUpFlowListener(setup, port, threadCount, byteBufferCapacity, socketRCVBUF, contextFactory)
                        {
                            public void flush( long millis, List<FlowPacket> packetList )
                            {
                                super.flush(millis, packetList);
                                executorService.execute( new FlowListenerWorkerSFlow( packetList ) );
                            }
                        };
                }
        }
        else
        {
            if( sourceType == null )
            {
                return new DialUpFlowListener(setup, port, threadCount, byteBufferCapacity, socketRCVBUF, contextFactory)
                {
                    public void flush( long millis, List<FlowPacket> packetList )
                    {
                        super.flush(millis, packetList);
                        // The inherited channel field from FlowListener is the socket the wrapper
                        // uses to send packets to forwardAddress.
                        executorService.execute(new ForwardFlowListenerWorker(channel, new FlowListenerWorker( packetList ), forwardAddress));
                    }
                };
            } else
                switch( sourceType )
                {
                    case 3:
                        return new DialUpFlowListener(setup, port, threadCount, byteBufferCapacity, socketRCVBUF, contextFactory)
                        {
                            public void flush( long millis, List<FlowPacket> packetList )
                            {
                                super.flush(millis, packetList);
                                executorService.execute(new ForwardFlowListenerWorker(channel, new FlowListenerWorkerNetFlow(packetList), forwardAddress));
                            }
                        };

                    case 4:
                        return new DialUpFlowListener(setup, port, threadCount, byteBufferCapacity, socketRCVBUF, contextFactory)
                        {
                            public void flush( long millis, List<FlowPacket> packetList )
                            {
                                super.flush(millis, packetList);
                                executorService.execute(new ForwardFlowListenerWorker(channel, new FlowListenerWorkerSFlow(packetList), forwardAddress));
                            }
                        };
                }
        }
        // Reached only when sourceType is non-null and is neither 3 nor 4, whether or not
        // forwarding is on; the message is that value.
        throw new IllegalArgumentException(String.valueOf(sourceType));
    }

    /** Runs the wrapped worker, then sends the raw packets on to the forward address. */
    private static class ForwardFlowListenerWorker extends WorkerTask<FlowListenerWorkerContext>
    {
        private final FlowListenerWorker worker;
        private final DatagramChannel channel;
        private final InetSocketAddress forwardAddress;

        public ForwardFlowListenerWorker(DatagramChannel channel, FlowListenerWorker worker, InetSocketAddress address)
        {
            super();
            this.forwardAddress = address;
            this.channel = channel;
            this.worker = worker;
        }

        @Override
        public void run()
        {
            // The pool sets the context only on the wrapper task, so the wrapper passes it to the
            // inner worker before running that worker itself.
            worker.setContext(context);
            worker.run();

            // Forwarding starts only after the inner worker has finished processing the whole
            // batch. The packets go out one datagram each, in list order.
            final int size = worker.packetList.size();
            for( int i = 0; i < size; i++ )
            {
                ByteBuffer data = worker.packetList.get( i ).data;
                // A failed send is logged and the loop moves on to the next packet.
                try{ channel.send(data, forwardAddress); }catch(IOException e){logger.error( "Forward error", e );};
                // send advances the buffer's position, so rewinding returns it to the start and
                // leaves the data readable again.
                data.rewind();
            }
        }
    };
};
