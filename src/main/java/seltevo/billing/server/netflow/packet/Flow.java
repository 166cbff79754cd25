/*
 * Holds one flow record (addresses, interfaces, packet and octet counters, start and end values,
 * ports) read from a fixed 36-byte layout. The layout is read either from a ByteBuffer at its
 * current position or from a ByteParser at a given offset, with fields in the same order. Fields
 * are public and overwritten in place, which lets FlowPacket reuse a single instance for every
 * record.
 */
package seltevo.billing.server.netflow.packet;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.server.util.ByteParser;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Запись о потоке XFlow
 * Данные извлекаются из ByteBuffer или ByteParser
 *
 */
public class Flow
{
    /** Логгер */
    private static Logger logger = Logger.getLogger("netflow");

    /** Ip источника */
    public long srcAddress;
    /** Порт источника */
    public int srcPort;
    /** Ip назначения */
    public long dstAddress;
    /** Порт назначения */
    public int dstPort;
    /** Количество пакетов */
    public long packets;
    /** Количество октетов в пакетах */
    public long octets;
    /** Входной интерфейс */
    public int inputInterface;
    /** Выходной интерфейс */
    public int outputInterface;
    /** nextHop */
    public long nextHop;
    /**
     * Read as unsigned 32-bit values at offsets 24 and 28 of the record, with no unit conversion.
     */
    public long first;
    public long last;

    /**
     * Извлекает данные из переданного буффера
     * @param data - буффер, для считывания
     */
    public void extract(ByteBuffer data)
    {
        // Masks widen unsigned values: bytes FF FF FF FF become 4294967295 rather than -1, and
        // shorts become 0 to 65535. On underflow the error is logged, not thrown, so fields after
        // the failure keep the previous record's values.
        try {
            srcAddress = data.getInt()&0xFFFFFFFFL;
            dstAddress = data.getInt()&0xFFFFFFFFL;
            nextHop = data.getInt()&0xFFFFFFFFL;

            inputInterface = data.getShort()&0xFFFF;
            outputInterface = data.getShort()&0xFFFF;

            packets = data.getInt()&0xFFFFFFFFL;
            octets = data.getInt()&0xFFFFFFFFL;

            first = data.getInt()&0xFFFFFFFFL;
            last = data.getInt()&0xFFFFFFFFL;

            srcPort = data.getShort()&0xFFFF;
            dstPort = data.getShort()&0xFFFF;
        } catch(BufferUnderflowException ex) {
            logger.error("Flow parse, "+ex.getMessage() + "; pos="+data.position(), ex);
        }
    }

    /**
     * Offsets from start follow the same order as the ByteBuffer version, using width 4 for
     * addresses, counters and times and width 2 for interfaces and ports. A BaseException is
     * logged and leaves the later fields unchanged.
     */
    public void extract(ByteParser parser, int start)
    {
        try {
            srcAddress = parser.getLong(start, 4, "srcAddress");
            dstAddress = parser.getLong(start+4, 4, "dstAddress");
            nextHop = parser.getLong(start+8, 4, "nextHop");

            inputInterface = parser.getInt(start+12, 2, "inputInterface");
            outputInterface = parser.getInt(start+14, 2, "outputInterface");

            packets = parser.getLong(start+16, 4, "packets");
            octets = parser.getLong(start+20,4, "octets");

            first = parser.getLong(start+24, 4, "first");
            last = parser.getLong(start+28,4, "last");

            srcPort = parser.getInt(start+32, 2, "srcPort");
            dstPort = parser.getInt(start+34, 2, "dstPort");

        } catch(BaseException ex) {
            logger.error("Flow parse, "+ex.getMessage(), ex);
        }
    }

    @Override
    public String toString()
    {
        // Format is input interface, source IP and port, then output interface, destination IP and
        // port, followed by the octet count and next hop.
        StringBuilder result = new StringBuilder("Flow ");
        result.append(inputInterface).append(":").append(IPUtils.convertLongIpToString(srcAddress)).append(":").append(srcPort);
		result.append(" / ");
		result.append(outputInterface).append(":").append(IPUtils.convertLongIpToString(dstAddress)).append(":").append(dstPort);
        result.append(" ").append(octets);
		result.append(" nextHop: ").append(IPUtils.convertLongIpToString(nextHop));
        return result.toString();
    }
}
