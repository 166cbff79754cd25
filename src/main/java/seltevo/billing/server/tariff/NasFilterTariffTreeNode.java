package seltevo.billing.server.tariff;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

/**
 * Класс узла дерева тарифа для фильтрации по NAS.
 *
 */
public class NasFilterTariffTreeNode extends DefaultTariffTreeNode
{
	/**
	 * NAS ids of this node. Each single call on this set is synchronized.
	 */
	private Set<Integer> nasSet;

	public NasFilterTariffTreeNode()
	{
		nasSet = Collections.synchronizedSet( new HashSet<Integer>());
	}

	/**
	 * Инициализация узла модуля, содержащаяся в узле информация разбирается на части.
	 *
	 * @param data			данные для разбора
	 * @param deep			глубина вложенности узла
	 * @param nodeId		идентификатор узла из БД
	 */
	public void init( final String data, final int deep, final int nodeId )
	{
		super.init( data, deep, nodeId );

		Map<String,String> dataHash = getDataInHash();

		// список NAS
		List<Integer> nasList = Utils.stringToIntegerList( dataHash.get( "nas_list" ) );
		// Adds to the set rather than replacing it, so a repeated init accumulates ids.
		nasSet.addAll( nasList );
	}

	/**
	 * Обработчик запроса. <br>
	 * Передает набор NAS узла в параметр запроса "nas_set".
	 *
	 * @param request			обрабатываемый запрос
	 */
	public void processRequest( final TariffRequest request )
	{
		// The set itself is handed over for nodes further on to read. This method never passes the
		// request to children.
		request.setRequestParam( "nas_set", nasSet );
	}
}
