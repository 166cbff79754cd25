/*
 * Mutable flow record reused across parses: set overwrites all seven fields at once, and the
 * getters and toString read them back.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import seltevo.billing.common.IPUtils;

/**
 * Запись о потоке: адреса IPv4 (беззнаковые), порты, октеты и пакеты, время в миллисекундах.
 */
public class Data
{
	private long milliseconds;
	/**
	 * Unsigned IPv4 value in a long; callers mask int reads with 0xFFFFFFFFL so addresses above
	 * 0x7FFFFFFF stay positive.
	 */
	private long srcAddress;
	private long dstAddress;
	private int srcPort;
	private int dstPort;
	private long octets;
	private long packets;

	/**
	 * Stores arguments as given with no checks, so readers mask and range them before calling.
	 */
	public void set( long milliseconds, long srcAddress, long dstAddress, int srcPort, int dstPort, long octets, long packets )
	{
		this.milliseconds = milliseconds;
		this.srcAddress = srcAddress;
		this.dstAddress = dstAddress;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.octets = octets;
		this.packets = packets;
	}

	public long getMilliseconds()
	{
		return milliseconds;
	}

	public long getSrcAddress()
	{
		return srcAddress;
	}

	public long getDstAddress()
	{
		return dstAddress;
	}

	public int getSrcPort()
	{
		return srcPort;
	}

	public int getDstPort()
	{
		return dstPort;
	}

	public long getOctets()
	{
		return octets;
	}

	@Override
	public String toString()
	{
		return "Flow " + IPUtils.convertLongIpToString( srcAddress ) + ":" + srcPort
			+ " / " + IPUtils.convertLongIpToString( dstAddress ) + ":" + dstPort
			+ " octets: " + octets + " packets: " + packets;
	}
}
