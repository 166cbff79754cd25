package ru.seltevo.common.util;

/**
 * Границы диапазона R в значениях V (включительно).
 */
public interface Ranger<R, V>
{
	public V getMinValue( R range );

	public V getMaxValue( R range );
}
