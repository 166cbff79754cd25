/*
 * Reads unsigned big-endian integers from a byte array at absolute offsets and checks that each
 * requested field lies inside the array. getInt calls getLong and narrows its result to int.
 */
package seltevo.billing.server.util;

import seltevo.billing.common.BaseException;

/**
 * Чтение беззнаковых чисел (big-endian) из массива байт по абсолютным смещениям.
 */
public class ByteParser
{
	private byte[] data;

	public ByteParser( byte[] data )
	{
		this.data = data;
	}

	public int getInt( int offset, int length, String field )
		throws BaseException
	{
		return (int)getLong( offset, length, field );
	}

	public long getLong( int offset, int length, String field )
		throws BaseException
	{
		// Rejects a field that starts before the array or runs past its end, and puts the field
		// name and bounds in the message.
		if( offset < 0 || offset + length > data.length )
		{
			throw new BaseException( "Поле " + field + " (смещение " + offset + ", длина " + length
				+ ") за пределами данных длиной " + data.length );
		}
		long result = 0;
		for( int i = offset; i < offset + length; i++ )
		{
			// Each byte is masked to 0..255 and shifted in from the right, so bytes 0x01, 0x02
			// give 0x0102 = 258.
			result = (result << 8) | (data[i] & 0xFF);
		}
		return result;
	}

	public int length()
	{
		return data.length;
	}
}
