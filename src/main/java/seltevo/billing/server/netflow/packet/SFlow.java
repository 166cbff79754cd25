/*
 * Parses the start of an sFlow datagram into a FlowPacket, reading the version and then the agent
 * address type from the buffer's current position. The nested classes hold sFlow version 5 codes
 * for header protocols, flow record tags and sample formats. The size constants give Ethernet and
 * IPv4 header lengths for frame checks.
 */
package seltevo.billing.server.netflow.packet;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

@Deprecated
public class SFlow
{
    /** Логгер */
    private static Logger logger = Logger.getLogger("netflow.sflow");

    private static final int NFT_ETHHDR_SIZ = 14;
    private static final int NFT_IP_HEADER_SIZE = 20;
    /**
     * 14-byte Ethernet header plus 20-byte minimum IPv4 header gives 34, the smallest frame
     * carrying both; 1500 is the largest 802.3 payload length.
     */
    private static final int NFT_MIN_SIZ = (NFT_ETHHDR_SIZ+NFT_IP_HEADER_SIZE);
    private static final int NFT_MAX_8023_LEN = 1500;

    /**
     * Values of the header protocol field in an sFlow raw packet header record.
     */
    class PACKET_HEADER_PROTOCOL
    {
        public static final int HEADER_ETHERNET_ISO8023     =  1;
        public static final int HEADER_ISO88024_TOKENBUS    =  2;
        public static final int HEADER_ISO88025_TOKENRING   =  3;
        public static final int HEADER_FDDI                 =  4;
        public static final int HEADER_FRAME_RELAY          =  5;
        public static final int HEADER_X25                  =  6;
        public static final int HEADER_PPP                  =  7;
        public static final int HEADER_SMDS                 =  8;
        public static final int HEADER_AAL5                 =  9;
        public static final int HEADER_AAL5_IP              = 10; /* e.g. Cisco AAL5 mux */
        public static final int HEADER_IPv4                 = 11; /* e.g. GRE encapsulated IPv4 */
        public static final int HEADER_IPv6                 = 12; /* e.g. GRE encapsulated IPv6 */
        public static final int HEADER_MPLS                 = 13;
    }

    /**
     * Flow record tags: 1 to 4 are the basic formats, 1001 to 1012 extended data, and the last is
     * an enterprise-encoded value.
     */
    class SFLOW_TYPE_TAG
    {
        public static final int FLOW_HEADER         = 0x01; /* Raw Packet Header */
        public static final int FLOW_ETHERNET       = 0x02; /* Ethernet frame data */
        public static final int FLOW_IPV4           = 0x03; /* IPv4 data */
        public static final int FLOW_IPV6           = 0x04; /* IPv6 data */
        public static final int FLOW_EX_SWITCH      = 1001; /* extended switch data */
        public static final int FLOW_EX_ROUTER      = 1002; /* extended router data */
        public static final int FLOW_EX_GATEWAY     = 1003; /* extended gateway data */
        public static final int FLOW_EX_USER        = 1004; /* extended user data */
        public static final int FLOW_EX_URL         = 1005; /* extended url data */
        public static final int FLOW_EX_MPLS        = 1006; /* extended MPLS data */
        public static final int FLOW_EX_NAT         = 1007; /* extended NAT data */
        public static final int FLOW_EX_MPLS_TUNNEL = 1008; /* MPLS Tunnel information */
        public static final int FLOW_EX_MPLS_VC     = 1009; /* MPLS VC information */
        public static final int FLOW_EX_MPLS_FTN    = 1010; /* MPLS FTN information */
        public static final int FLOW_EX_MPLS_LDP_FEC= 1011; /* MPLS LDP FEC information */
        public static final int FLOW_EX_VLAN_TUNNEL = 1012; /* VLAN tunnel information */
        public static final int SFLFLOW_EX_PROCESS  = 0x01100303; /* Process information */
    }

    /**
     * Sample formats: 1 and 3 are flow samples, 2 and 4 counter samples, with 3 and 4 the expanded
     * forms.
     */
    class SFLOW_SAMPLE_FORMAT
    {
        public static final int FLOW_SAMPLE                 = 1;
        public static final int COUNTERS_SAMPLE             = 2;
        public static final int FLOW_SAMPLE_EXPANDED        = 3;
        public static final int COUNTERS_SAMPLE_EXPANDED    = 4;
    }

    /**
     * getPacket reads word 0 with an absolute get, so the position is still 0 here and the first
     * getInt reads the version again into the package-visible version field. The second word is
     * the agent address type, where 1 is IPv4. Underflow is logged with the position and not
     * thrown.
     */
    protected static void parseSFlow(final ByteBuffer data, final FlowPacket flowPacket)
    {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Parsing sFlow packet");
            }
            flowPacket.version = data.getInt();
            final int ipVersion = data.getInt();
            if (ipVersion == 1) {
                // agent address, skipped
                data.getInt();

                throw new UnsupportedOperationException();
            } else {
                // For any other address type only the version is set and flowsStart stays 0, so
                // the packet gives no records.
                logger.error("sFlow packet parse, can't work with this IP version(6?)");
            }
        } catch(BufferUnderflowException ex) {
            logger.error("sFlow packet parse, "+ex.getMessage() + "; pos="+data.position(), ex);
        }
    }



}
