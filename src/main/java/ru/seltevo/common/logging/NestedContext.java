package ru.seltevo.common.logging;

import org.apache.log4j.NDC;

/**
 * Стек контекста потока для журнала (выводится в log4j через %x).
 */
public class NestedContext
{
	public static void push( String context )
	{
		NDC.push( context );
	}

	public static void pop()
	{
		NDC.pop();
	}
}
