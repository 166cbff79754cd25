package seltevo.billing.server.tariff;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.common.Utils;

/**
 * Класс узла дерева тарифа для опции.
 *
 */
public class OptionTariffTreeNode extends DefaultTariffTreeNode
{
	private Set<Integer> options;
	private boolean modeOr;

	public OptionTariffTreeNode()
	{
		options = Collections.synchronizedSet( new HashSet<Integer>());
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

		// список опций, при наличии которых следует выполнить рассчет
		List<Integer> options = Utils.stringToIntegerList( dataHash.get( "options" ) );
		this.options.addAll( options );

		// режим обработки опций (при mode=0 -  or, при mode=1 - and)
		modeOr = Utils.parseInt( dataHash.get( "mode" ), 0 ) == 0;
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
		ContractTariffOptionList options = (ContractTariffOptionList)request.getRequestParam( "tariffOptions" );
		Calendar time = (Calendar)request.getRequestParam( "time_real" );
		// time_real takes priority. If both parameters are absent, null is passed to the option
		// checks.
		if( time == null )
		{
			time = (Calendar)request.getRequestParam( "time" );
		}
		String	action	= (String)request.getRequestParam( "action" );

		// The marker is keyed by the parent id, so sibling option nodes under one parent share it.
		String paramName = "t_o_a_" + _parent.getId();
		String tariffOptionAccepted = (String)request.getResponseParam( paramName );

		// при сбросе проходим, если опции договора не заданы, список опций узла пуст или опции присутствуют.
		if( action != null && action.equals( "reset" ) )
		{
			// On reset the request goes through when the contract options are absent, this node
			// lists no options, or any listed option is present.
			if( options == null || this.options.size() == 0 || options.hasOptions( TimeUtils.convertCalendarToDate( time ), this.options ) )
				processForChilds( request );
		}
		else if( options != null )
		{
			if( this.options.size() == 0 )
			{
				// A node with an empty option list acts as a fallback. It passes only if no
				// earlier sibling under the same parent has set the marker. It then sets the
				// marker itself, which blocks later empty siblings.
				if( tariffOptionAccepted == null )
				{
					processForChilds( request );
					// The marker is set after the children run, so they do not see it.
					request.setResponseParam( paramName, "true" );
				}
			}
			else if( modeOr )
			{
				if( options.hasOptions( TimeUtils.convertCalendarToDate( time ), this.options ) )
				{
					processForChilds( request );
					request.setResponseParam( paramName, "true" );
				}
			}
			else if( options.hasAllOptions( TimeUtils.convertCalendarToDate( time ), this.options ) )
			{
				processForChilds( request );
				request.setResponseParam( paramName, "true" );
			}
		}
	}
}
