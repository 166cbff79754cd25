package seltevo.billing.server.tariff;

import java.util.Map;

import ru.seltevo.common.Utils;
import seltevo.billing.server.tariff.detail.TariffDetailUtils;

/**
 * Узел стоимости: наработка amount стоит amount * price / divisor (данные узла price и divisor).
 * Стоимость прибавляется к параметру ответа cost.
 */
public class CostTariffTreeNode
	extends DefaultTariffTreeNode
{
	private float price;
	private long divisor;

	@Override
	public void init( String data, int deep, int nodeId )
	{
		super.init( data, deep, nodeId );
		Map<String, String> values = getDataInHash();
		price = Utils.parseFloat( values.get( "price" ), 0 );
		divisor = Math.max( 1, Utils.parseInt( values.get( "divisor" ), 1 ) );
	}

	@Override
	public void processRequest( TariffRequest request )
	{
		Object action = request.getRequestParam( "action" );
		Object amount = request.getRequestParam( "amount" );
		// узел не копит наработку, поэтому сброс и повтор наработки ему не нужны
		if( "reset".equals( action ) || "init".equals( action ) || amount == null )
		{
			return;
		}
		long value = ((Number)amount).longValue();
		float cost = (float)((double)value * price / divisor);
		Object old = request.getResponseParam( "cost" );
		request.setResponseParam( "cost", (old != null ? ((Number)old).doubleValue() : 0) + cost );
		Object cid = request.getRequestParam( "cid" );
		TariffDetailUtils.processRequest( request, cid != null ? (Integer)cid : 0, (Integer)request.getRequestParam( "sid" ), value, cost, value, price, divisor );
	}
}
