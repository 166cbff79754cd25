package ru.seltevo.common.util;

import java.util.List;
import java.util.Set;

/**
 * Неизменяемое множество чисел, заданное диапазонами {start, end} (включительно).
 */
public class RangedLongSet
{
	private final long[] starts;
	private final long[] ends;
	/** Число значений во всех диапазонах до i-го. */
	private final long[] offsets;
	private final int size;

	public RangedLongSet( List<long[]> ranges )
	{
		int count = 0;
		for( long[] range : ranges )
		{
			if( range[1] >= range[0] )
			{
				count++;
			}
		}

		starts = new long[count];
		ends = new long[count];
		offsets = new long[count];

		long total = 0;
		int i = 0;
		for( long[] range : ranges )
		{
			if( range[1] >= range[0] )
			{
				starts[i] = range[0];
				ends[i] = range[1];
				offsets[i] = total;
				total += range[1] - range[0] + 1;
				i++;
			}
		}
		size = (int)total;
	}

	public int size()
	{
		return size;
	}

	public boolean contains( long value )
	{
		for( int i = 0; i < starts.length; i++ )
		{
			if( starts[i] <= value && value <= ends[i] )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Первое значение начиная с позиции offset (по кругу), которого нет ни в excludeA, ни в
	 * excludeB; null, если таких нет.
	 */
	public Long next( int offset, Set<Long> excludeA, Set<Long> excludeB )
	{
		if( size == 0 )
		{
			return null;
		}

		int pos = Math.floorMod( offset, size );
		int r = 0;
		while( r + 1 < offsets.length && offsets[r + 1] <= pos )
		{
			r++;
		}
		long value = starts[r] + (pos - offsets[r]);

		for( int i = 0; i < size; i++ )
		{
			Long candidate = value;
			if( !excludeA.contains( candidate ) && !excludeB.contains( candidate ) )
			{
				return candidate;
			}

			if( value < ends[r] )
			{
				value++;
			}
			else
			{
				r = (r + 1) % starts.length;
				value = starts[r];
			}
		}
		return null;
	}
}
