package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

/**
 * Начисление по услуге договора за месяц (строка contract_account).
 */
public class CostSum
{
	public int cid;
	public int sid;
	public BigDecimal cost;
}
