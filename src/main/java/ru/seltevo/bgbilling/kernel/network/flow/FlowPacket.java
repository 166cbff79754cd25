package ru.seltevo.bgbilling.kernel.network.flow;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Принятая датаграмма: адрес отправителя и данные (позиция 0, limit - длина датаграммы).
 */
public class FlowPacket
{
	public final SocketAddress address;
	public final ByteBuffer data;

	public FlowPacket( SocketAddress address, ByteBuffer data )
	{
		this.address = address;
		this.data = data;
	}
}
