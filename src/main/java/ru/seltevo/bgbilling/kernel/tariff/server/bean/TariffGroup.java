package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.io.Serializable;

/**
 * Группа тарифов, в пределах которой договор меняет тариф (передается в GetChangeTariffDatesEvent).
 */
public class TariffGroup
	implements Serializable
{
}
