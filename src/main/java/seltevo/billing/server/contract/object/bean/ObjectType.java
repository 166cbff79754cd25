package seltevo.billing.server.contract.object.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип объектов договора (строка object_type).
 */
public class ObjectType
	extends IdTitle
{
}
