package seltevo.billing.server.contract.object.bean;

import java.io.Serializable;

/**
 * Сущность модуля, привязанная к объекту договора (см. ApplicationModule.getObjectEntities).
 */
public class ModuleEntity
	implements Serializable
{
}
