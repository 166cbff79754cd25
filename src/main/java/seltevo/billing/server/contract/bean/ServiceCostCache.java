package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Накопленные за месяц начисления по услугам договоров, которые BalanceUtils.setAccount
 * записывает в contract_account. Суммы по одной паре договор/услуга складываются.
 */
public class ServiceCostCache
{
	private Map<Long, CostSum> amounts = new LinkedHashMap<Long, CostSum>();

	public void addCost( int cid, int sid, BigDecimal cost )
	{
		Long key = ((long)cid << 32) | (sid & 0xFFFFFFFFL);
		CostSum sum = amounts.get( key );
		if( sum == null )
		{
			amounts.put( key, new CostSum( cid, sid, cost ) );
		}
		else
		{
			sum.cost = sum.cost.add( cost );
		}
	}

	public Iterable<CostSum> getAmounts()
	{
		return amounts.values();
	}
}
