package ru.seltevo.bgbilling.kernel.balance.common.bean;

/**
 * Тип расхода (строка contract_charge_types); те же поля, что у типа платежа.
 */
public class ChargeType
	extends PaymentType
{
}
