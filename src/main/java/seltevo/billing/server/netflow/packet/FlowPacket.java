/*
 * Reads a NetFlow header (version and record count) from a ByteBuffer or a byte array, sets the
 * record offset and length for that version, and hands out records one at a time through a single
 * reused Flow. A flowsStart of 0 marks a packet with no readable records, because its version is
 * unsupported or its length does not match, and the getNext methods then return null. getPacket
 * picks sFlow or NetFlow parsing from the first 32-bit word. An instance holds only one of
 * dataBuffer and dataParser, so the getNext method must match the constructor used.
 */
package seltevo.billing.server.netflow.packet;

import seltevo.billing.common.BaseException;
import seltevo.billing.server.util.ByteParser;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Пакет XFlow
 * Класс для работы со пакетом 
 */
@Deprecated
public class FlowPacket
{
	/** Логгер */
	private static Logger logger = Logger.getLogger("netflow");

	/** Версия XFlow */
	protected int version = -1;

	/** Число записей о потоках в пакете */
	protected int flowCount = -1;
    private ByteBuffer dataBuffer;
    private ByteParser dataParser;

    /**
     * Stays 0 unless setVersionOpt recognises the version and the length check passes.
     */
    private int flowsStart = 0;
    private int flowLength = 0;
    private int currentFlowNumber = 0;

    /**
     * Every getNext call returns this same object, so a caller must copy values before asking for
     * the next record.
     */
    private Flow currentFlow = new Flow();


	/**
	 * Конструктор класса
	 * Происходит разбор переданных данных, которые должны содержать пакет XFlow
	 * @param dataBuffer - данные для парсинга
	 */
    public FlowPacket(ByteBuffer dataBuffer)
    {
        this.dataBuffer = dataBuffer;
        parse(dataBuffer);
    }

    public FlowPacket(byte[] data)
    {
        dataParser = new ByteParser(data);
        parse(dataParser);
    }

    private FlowPacket()
    {
    }

    /**
     * Reads the header at the buffer's current position and checks capacity, not limit, so the
     * buffer must be sized exactly to the packet: version 5 with 30 records needs 24 + 30*48 =
     * 1464 bytes.
     */
    private void parse(ByteBuffer data)
    {
        logger.debug("Parsing NetFlow packet header");
        try {
            version = data.getShort() & 0xFFFF;
            flowCount = data.getShort() & 0xFFFF;
            setVersionOpt();
            if (flowsStart != 0 && dataBuffer.capacity()!=flowsStart+flowCount*flowLength) {
                flowsStart = 0;
                logger.error("Corrupted packet..");
                logger.error("length="+dataBuffer.capacity()+"; flowStart="+flowsStart+"; flowLength="+flowLength);
            }
        } catch(BufferUnderflowException ex) {
            logger.error("Packet header parse, "+ex.getMessage()+ "; pos="+data.position(),ex);
        }
    }

	/**
	 * Разбор заголовка пакета
	 * Ошибки разбора ({@link BaseException}) пишутся в лог
	 * @param dataParser данные пакета
	 */
	public void parse(ByteParser dataParser)
    {
        logger.debug("Parsing NetFlow packet header");
        try {
            version = dataParser.getInt(0, 2, "version");
            flowCount = dataParser.getInt(2, 2, "flowCount");
            setVersionOpt();
            // Same exact-length check, against the byte array length.
            if (flowsStart != 0 && dataParser.length() != flowsStart + flowCount * flowLength) {
                flowsStart = 0;
                logger.error("Corrupted packet..");
                logger.error("length=" + dataParser.length() + "; flowStart=" + flowsStart + "; flowLength=" + flowLength);
            }
        } catch (BaseException ex) {
            logger.error("Packet header parse, " + ex.toString());
        }
    }

    /**
     * Header size and record length by version: 1 is 16 and 48, 5 is 24 and 48, 7 is 24 and 52.
     * Any other version is logged and both stay unset, so no records are returned.
     */
    private void setVersionOpt()
    {
        if (version != 1 && version != 5 && version != 7) {
            logger.error("Unsupported NetFlow version " + version);
        } else {
            switch (version) {
                case 1:
                    flowsStart = 16;
                    flowLength = 48;
                    break;
                case 5:
                    flowsStart = 24;
                    flowLength = 48;
                    break;
                case 7:
                    flowsStart = 24;
                    flowLength = 52;
                    break;
            }
        }
    }

    /**
     * Sets an absolute position for each record index instead of relying on where the previous
     * read stopped, so a short read does not shift later records. Returns null once flowCount
     * records are read.
     */
    public Flow getNextFlowFromBuffer()
    {
        Flow result = null;
        if(flowsStart!=0 && currentFlowNumber<flowCount) {
            dataBuffer.position(flowsStart+currentFlowNumber*flowLength);
            currentFlow.extract(dataBuffer);
            currentFlowNumber++;
            result = currentFlow;
        }

        return result;
    }

    /**
     * Only for packets built from a byte array; reads the record at the offset computed from its
     * index.
     */
    public Flow getNextFlowFromByteArray()
    {
        Flow result = null;
        if(flowsStart!=0 && currentFlowNumber<flowCount) {
            currentFlow.extract(dataParser,flowsStart+currentFlowNumber*flowLength);
            currentFlowNumber++;
            result = currentFlow;
        }
        return result;
    }

	/**
	 * Геттер на {@link #flowCount}
	 * @return количество записей о потоках
	 */
	public int getFlowCount()
	{
		return flowCount;
	}

	/**
	 * Геттер на {@link #version}
	 * @return версия XFlow 
	 */
	public int getVersion()
	{
		return version;
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder("NetFlow packet version ");
		result.append(version).append("; flowCount: ").append(flowCount);
		return result.toString();
	}

    /**
     * getInt(0) is an absolute read and leaves the position unchanged. A NetFlow v5 header with 30
     * records reads as 0x0005001E = 327710, not 5, so only a leading 32-bit value of 5 selects
     * sFlow.
     */
    public static FlowPacket getPacket(ByteBuffer data) {
        int h = data.getInt(0);
        if(h==5) { // sFlow version
            // The private constructor leaves flowsStart at 0, and parseSFlow fills in the fields
            // it reads.
            FlowPacket result = new FlowPacket();
            SFlow.parseSFlow(data, result);
            return result;
        } else {
            return new FlowPacket(data);
        }
    }
}
