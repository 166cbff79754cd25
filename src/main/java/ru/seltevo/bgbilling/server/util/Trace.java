package ru.seltevo.bgbilling.server.util;

/**
 * Отчёт о ходе поиска (по строке на шаг); текст отчёта - toString().
 */
public class Trace
{
	private final StringBuilder report = new StringBuilder();

	public void addReportLine( String line )
	{
		report.append( line ).append( '\n' );
	}

	public void addReportLine( String line, String detail )
	{
		addReportLine( line + detail );
	}

	@Override
	public String toString()
	{
		return report.toString();
	}
}
