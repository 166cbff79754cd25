package seltevo.billing.server.tariff;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Общий кэш загруженных деревьев тарифа модулей: ключ - модуль и дерево.
 * Устаревшее дерево (изменённое после загрузки) из кэша не выдаётся.
 */
public final class TariffTreesCache
{
	private static final TariffTreesCache cache = new TariffTreesCache();

	private final Map<String,TariffModuleTree> trees = new ConcurrentHashMap<String,TariffModuleTree>();

	private TariffTreesCache()
	{
	}

	public static TariffTreesCache getCache()
	{
		return cache;
	}

	/**
	 * @return дерево из кэша или null, если его там нет или оно изменилось в БД
	 */
	public TariffModuleTree getTreeFromCache( TariffTreeBuilder ttb, int treeId, int mid )
	{
		String key = getKey( treeId, mid );
		TariffModuleTree result = trees.get( key );
		if( result != null && !result.isActual( ttb ) )
		{
			trees.remove( key, result );
			result = null;
		}
		return result;
	}

	public void putTreeToCache( TariffModuleTree tree )
	{
		trees.put( getKey( tree.getTreeId(), tree.getMid() ), tree );
	}

	private static String getKey( int treeId, int mid )
	{
		return mid + "_" + treeId;
	}
}
