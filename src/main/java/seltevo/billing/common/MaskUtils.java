package seltevo.billing.common;

/**
 * Текстовый вид битовой маски значений min..max: значение v - бит v (как в TimeUtils.checkMasks),
 * подряд идущие значения пишутся диапазоном, например "1-5,7".
 */
public class MaskUtils
{
	private final int min;
	private final int max;

	public MaskUtils( int min, int max )
	{
		this.min = min;
		this.max = max;
	}

	public String longToString( long mask )
	{
		StringBuilder result = new StringBuilder();
		int v = min;
		while( v <= max )
		{
			if( (mask & (1L << v)) == 0 )
			{
				v++;
				continue;
			}
			int end = v;
			while( end < max && (mask & (1L << (end + 1))) != 0 )
			{
				end++;
			}
			if( result.length() > 0 )
			{
				result.append( ',' );
			}
			result.append( v );
			if( end > v )
			{
				result.append( '-' ).append( end );
			}
			v = end + 1;
		}
		return result.toString();
	}
}
