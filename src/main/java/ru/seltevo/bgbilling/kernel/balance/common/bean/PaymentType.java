package ru.seltevo.bgbilling.kernel.balance.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип платежа (строка contract_payment_types); parent - код родительского узла (up).
 */
public class PaymentType extends IdTitle
{
	private int type;
	private int flag;
	private int parent;

	public void setType( int type )
	{
		this.type = type;
	}

	public void setFlag( int flag )
	{
		this.flag = flag;
	}

	public void setParent( int parent )
	{
		this.parent = parent;
	}
}
