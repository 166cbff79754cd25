package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;

/**
 * Опции тарифа договора, по которым тарифицируется сессия. Опция действует с timeFrom до timeTo
 * (не включая; timeTo = null - без конца).
 */
public class ContractTariffOptionList
	implements Serializable
{
	private List<ContractTariffOption> list;

	public ContractTariffOptionList( List<ContractTariffOption> list )
	{
		this.list = list;
	}

	/**
	 * Есть ли у договора в момент time хотя бы одна из опций optionIds; time = null - в любой
	 * момент.
	 */
	public boolean hasOptions( Date time, Set<Integer> optionIds )
	{
		for( ContractTariffOption option : list )
		{
			if( optionIds.contains( option.getOptionId() ) && isActive( option, time, time ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Есть ли у договора в момент time все опции optionIds.
	 */
	public boolean hasAllOptions( Date time, Set<Integer> optionIds )
	{
		return options( time, time ).containsAll( optionIds );
	}

	/**
	 * Коды опций, действующих хотя бы часть периода from - to.
	 */
	public Set<Integer> options( Date from, Date to )
	{
		Set<Integer> result = new HashSet<Integer>();
		for( ContractTariffOption option : list )
		{
			if( isActive( option, from, to ) )
			{
				result.add( option.getOptionId() );
			}
		}
		return result;
	}

	private static boolean isActive( ContractTariffOption option, Date from, Date to )
	{
		return ( to == null || !to.before( option.getTimeFrom() ) )
			&& ( from == null || option.getTimeTo() == null || from.before( option.getTimeTo() ) );
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder( "Tariff options:" );
		for( ContractTariffOption option : list )
		{
			result.append( " " ).append( option.getOptionId() ).append( " [" ).append( option.getTimeFrom() )
				.append( " - " ).append( option.getTimeTo() ).append( ")" );
		}
		return result.toString();
	}
}
