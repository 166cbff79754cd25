/*
 * Keeps the ranges sorted by lower bound in an array, together with a running maximum of their
 * upper bounds. A lookup is therefore a binary search followed by a short backward scan. Writers
 * are synchronized: each one copies the current ranges into a list, builds a new State from it and
 * publishes that through the volatile field. Readers take one snapshot and never lock. The Ranger
 * supplies both bounds, the Comparator orders values, and the two Class objects let typed arrays
 * be created at runtime.
 */
package ru.seltevo.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Набор диапазонов R с поиском диапазона, содержащего значение V. Читается без блокировок:
 * изменения создают новые массивы.
 */
public class RangeSet<V, R>
{
	private final Ranger<R, V> ranger;
	private final Comparator<V> comparator;
	private final Class<R> rangeClass;
	private final Class<V> valueClass;

	/** Диапазоны по возрастанию минимума и максимум верхних границ среди первых i + 1. */
	private static class State<V, R>
	{
		final R[] ranges;
		/**
		 * maxUpTo[i] never decreases as i grows, which lets search stop as soon as it drops below
		 * the value.
		 */
		final V[] maxUpTo;

		State( R[] ranges, V[] maxUpTo )
		{
			this.ranges = ranges;
			this.maxUpTo = maxUpTo;
		}
	}

	/**
	 * Always replaced whole and never changed in place, so a reader that holds one snapshot sees a
	 * matching pair of arrays.
	 */
	private volatile State<V, R> state;

	public RangeSet( Ranger<R, V> ranger, Comparator<V> comparator, Class<R> rangeClass, Class<V> valueClass )
	{
		this.ranger = ranger;
		this.comparator = comparator;
		this.rangeClass = rangeClass;
		this.valueClass = valueClass;
		this.state = newState( new ArrayList<R>() );
	}

	@SuppressWarnings( "unchecked" )
	private State<V, R> newState( List<R> list )
	{
		// List.sort is stable, so ranges with equal lower bounds keep their insertion order.
		list.sort( ( a, b ) -> comparator.compare( ranger.getMinValue( a ), ranger.getMinValue( b ) ) );

		R[] ranges = list.toArray( (R[])Array.newInstance( rangeClass, list.size() ) );
		V[] maxUpTo = (V[])Array.newInstance( valueClass, ranges.length );
		for( int i = 0; i < ranges.length; i++ )
		{
			V max = ranger.getMaxValue( ranges[i] );
			// Example: upper bounds 10, 5, 20 in sorted order give maxUpTo 10, 10, 20.
			maxUpTo[i] = i > 0 && comparator.compare( maxUpTo[i - 1], max ) > 0 ? maxUpTo[i - 1] : max;
		}
		return new State<V, R>( ranges, maxUpTo );
	}

	/**
	 * Диапазон, содержащий value (из вложенных - с наибольшим минимумом), или null.
	 */
	public R search( V value )
	{
		State<V, R> s = state;

		// последний диапазон с минимумом <= value
		int low = 0, high = s.ranges.length - 1, index = -1;
		while( low <= high )
		{
			// The unsigned shift keeps the midpoint correct even if low + high overflows int.
			int mid = (low + high) >>> 1;
			if( comparator.compare( ranger.getMinValue( s.ranges[mid] ), value ) <= 0 )
			{
				index = mid;
				low = mid + 1;
			}
			else
			{
				high = mid - 1;
			}
		}

		// Scans back from the last candidate; once the prefix maximum is below value, no earlier
		// range can reach it. Example: sorted ranges [1,10], [3,5], [4,20] and value 7 give index
		// 2, and [4,20] is returned before [1,10] is checked.
		for( int i = index; i >= 0 && comparator.compare( s.maxUpTo[i], value ) >= 0; i-- )
		{
			if( comparator.compare( ranger.getMaxValue( s.ranges[i] ), value ) >= 0 )
			{
				return s.ranges[i];
			}
		}
		return null;
	}

	/**
	 * Добавляет диапазоны; равный (equals) уже имеющемуся заменяет его.
	 */
	public synchronized void addAll( Collection<? extends R> c )
	{
		if( c.isEmpty() )
		{
			return;
		}
		// Works on a copy, so concurrent readers keep using the old arrays until the new state is
		// assigned.
		List<R> list = new ArrayList<R>( Arrays.asList( state.ranges ) );
		// Removing first makes an added range that equals an existing one replace it; duplicates
		// inside c itself are all kept.
		list.removeAll( c );
		list.addAll( c );
		state = newState( list );
	}

	public synchronized void removeAll( Collection<?> c )
	{
		if( c.isEmpty() )
		{
			return;
		}
		List<R> list = new ArrayList<R>( Arrays.asList( state.ranges ) );
		// Matching uses the range objects' equals, so an element of another type matches nothing.
		list.removeAll( c );
		state = newState( list );
	}
}
