package seltevo.billing.server.contract.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Накопленные за месяц начисления по услугам договоров, которые BalanceUtils.setAccount
 * записывает в contract_account.
 */
public class ServiceCostCache
{
	private List<CostSum> amounts = new ArrayList<CostSum>();

	public Iterable<CostSum> getAmounts()
	{
		return amounts;
	}
}
