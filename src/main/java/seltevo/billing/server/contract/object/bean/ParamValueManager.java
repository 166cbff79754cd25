package seltevo.billing.server.contract.object.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Значения параметров объектов договора.
 */
public class ParamValueManager
{
	/**
	 * Флаги history параметров объектов (object_param.history) по коду параметра.
	 */
	private static final Map<Integer, Boolean> PARAMETERS_HISTORY = new ConcurrentHashMap<Integer, Boolean>();

	/**
	 * Сбрасывает флаги history после изменения описаний параметров.
	 */
	public static void resetParametersHistoryMap()
	{
		PARAMETERS_HISTORY.clear();
	}
}
