package ru.seltevo.bgbilling.kernel.network.radius;

import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;

/**
 * Обработчик запросов RADIUS, принятых {@link RadiusListener}.
 */
public interface RadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P>
{
	public static interface ConnectionIterator<C, N>
	{
		/**
		 * @return false - прекратить перебор
		 */
		public boolean processConnection( N nas, C con );
	}

	public NasList<C, N> getNasList();

	/**
	 * Ответ на Access-Request (Access-Accept, Access-Reject или Access-Challenge); null - не отвечать.
	 */
	public RadiusPacket processAccessRequest( N nas, RadiusPacket request );

	/**
	 * Ответ на Accounting-Request; null - не отвечать.
	 */
	public RadiusPacket processAccountingRequest( N nas, RadiusPacket request );

	public String executeCommand( String command, String params );

	public String getStatus();
}
