/*
 * Kernel event for a user lowering a contract's limit. It carries the amount and a day count
 * exactly as the caller passed them.
 */
package seltevo.billing.server.script.bean.event;

import java.math.BigDecimal;

/**
 * Событие понижения лимита договора пользователем
 */
public class ContractLimitUserLow extends Event
{
	private BigDecimal summa;
	/**
	 * Stored unchanged; the class puts no range on it.
	 */
	private int days;

	public ContractLimitUserLow(int UserId, int cid , BigDecimal summa, int days)
    {
        this.userId = UserId;
        moduleId = 0;
        this.contractId = cid;
        typeId = KernelEventNumbers.CONTRACT_LIMIT_USER_LOW;
        this.summa = summa;
        this.days = days;
    }
		
	public BigDecimal getSumma()
	{
		return summa;
	}

	public int getDays()
	{
		return days;
	}

}
