package seltevo.billing.server.contract.object.bean;

import java.io.Serializable;

/**
 * Значение параметра объекта договора (передается в ContractObjectParameterUpdateEvent).
 */
public class ParamValue
	implements Serializable
{
}
