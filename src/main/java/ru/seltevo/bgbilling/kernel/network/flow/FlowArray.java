package ru.seltevo.bgbilling.kernel.network.flow;

import java.util.Arrays;

/**
 * Потоки одного пакета (или куска журнала): первые size элементов array. Массив переиспользуется.
 */
public class FlowArray<D extends Data>
{
	public int size;
	public D[] array;

	public FlowArray( D[] array )
	{
		this.array = array;
	}

	/**
	 * Следующий свободный элемент; заполненный массив удваивается.
	 */
	static Data next( FlowArray<Data> flows )
	{
		if( flows.size == flows.array.length )
		{
			flows.array = Arrays.copyOf( flows.array, Math.max( 16, flows.size * 2 ) );
			for( int i = flows.size; i < flows.array.length; i++ )
			{
				flows.array[i] = new Data();
			}
		}
		return flows.array[flows.size++];
	}

	public static Data[] newArray( int capacity )
	{
		Data[] result = new Data[capacity];
		for( int i = 0; i < capacity; i++ )
		{
			result[i] = new Data();
		}
		return result;
	}
}
