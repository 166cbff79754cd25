package seltevo.billing.server.tariff;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

/**
 * Класс узла модуля мультисервисного тарифа.
 *
 */
public class ModuleMultiServiceTariffTreeNode extends DefaultTariffTreeNode
{
	/**
	 * Service ids that let a request through to the children. Each single call on this set is
	 * synchronized.
	 */
	private Set<Integer> sids;

	public ModuleMultiServiceTariffTreeNode()
	{
		sids = Collections.synchronizedSet( new HashSet<Integer>());
	}

	/**
	 * Инициализация узла модуля, содержащаяся в узле информация разбирается на части.
	 *
	 * @param data			данные для разбора
	 * @param deep			глубина вложенности узла
	 * @param nodeId			идентификатор узла из БД
	 */
	public void init( final String data, final int deep, final int nodeId )
	{
		super.init( data, deep, nodeId );

		Map<String,String> dataHash = getDataInHash();

		// список услуг, при наличии которых следует выполнить рассчет услуг
		List<Integer> sids = Utils.stringToIntegerList( dataHash.get( "sids" ) );
		// Adds to the set rather than replacing it, so a repeated init keeps the ids from earlier
		// calls.
		this.sids.addAll( sids );
	}

	/**
	 * Обработчик запроса. <br>
	 * Анализ параметров запроса действия на предмет соответствия условиям для прохождения запроса
	 * в дочерние узлы, если условие не подходит, запрос обработан просто не будет.
	 *
	 * @param request			обрабатываемый запрос
	 */
	public void processRequest( final TariffRequest request )
	{
		// The "sid" parameter must be an Integer or absent; any other type fails here with
		// ClassCastException.
		Integer	sid		= (Integer)request.getRequestParam( "sid" );
		String	action	= (String)request.getRequestParam( "action" );

		// при сбросе проходим, если sid не задан или присутствует в списке, иначе - только если sid присутствует в списке.
		if( action != null && action.equals( "reset" ) )
		{
			// A missing sid lets a reset through, but blocks every other action.
			if( sid == null || sids.contains( sid ) )
				processForChilds( request );
		}
		else if( sid != null && sids.contains( sid ) )
		{
			processForChilds( request );
		}
	}
}
