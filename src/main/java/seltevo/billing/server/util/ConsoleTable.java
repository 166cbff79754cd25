/*
 * Collects rows of strings and renders them as fixed-width text: a header row built from the
 * column names, a dashed rule, then each added row in insertion order.
 */
package seltevo.billing.server.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Текстовая таблица с колонками фиксированной ширины для вывода в консоль.
 */
public class ConsoleTable
{
	private String[] columns;
	private int[] widths;
	private List<String[]> rows = new ArrayList<String[]>();

	public ConsoleTable( String[] columns, int[] widths )
	{
		this.columns = columns;
		this.widths = widths;
	}

	public void addRow( String[] row )
	{
		rows.add( row );
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		appendRow( result, columns );
		// Starts at -1 so the rule covers the widths plus the single spaces between columns;
		// widths 5 and 3 give 5+1+3+1-1 = 8 dashes.
		int lineLength = -1;
		for( int width : widths )
		{
			lineLength += width + 1;
		}
		for( int i = 0; i < lineLength; i++ )
		{
			result.append( '-' );
		}
		result.append( '\n' );
		for( String[] row : rows )
		{
			appendRow( result, row );
		}
		return result.toString();
	}

	// Значение обрезается или дополняется пробелами до ширины колонки.
	private void appendRow( StringBuilder result, String[] row )
	{
		for( int i = 0; i < widths.length; i++ )
		{
			// Short rows and null cells print as blanks, and cells beyond widths.length are
			// dropped.
			String value = i < row.length && row[i] != null ? row[i] : "";
			if( i > 0 )
			{
				result.append( ' ' );
			}
			// %-N.Ns left-aligns the value, pads it to N characters and cuts longer values to N,
			// so width 3 turns "abcdef" into "abc".
			result.append( String.format( "%-" + widths[i] + "." + widths[i] + "s", value ) );
		}
		result.append( '\n' );
	}
}
