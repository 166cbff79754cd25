package seltevo.billing.server.contract.object.bean;

/**
 * Значения параметров объектов договора.
 */
public class ParamValueManager
{
	/**
	 * Сбрасывает флаги history после изменения описаний параметров; флаги параметров объектов
	 * сервер не кэширует, поэтому сбрасывать нечего.
	 */
	public static void resetParametersHistoryMap()
	{
	}
}
