package seltevo.billing.server.tariff.bean;

/**
 * Набор временных ограничений типа времени, создаётся из данных time_type.data.
 */
public class TimeLimitSet
{
	public TimeLimitSet( String data )
	{
	}
}
