package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Запрос к тарифному дереву: параметры запроса задаёт вызывающий, узлы читают их
 * и записывают параметры ответа. Запрос считается принятым, если хоть один узел
 * записал ответ.
 */
public class TariffRequest
{
	private static final Logger log = Logger.getLogger( TariffRequest.class );

	private Map<String,Object> requestParams = new HashMap<String,Object>();

	private Map<String,Object> responseParams = new HashMap<String,Object>();

	private boolean accepted = false;

	public void setRequestParam( String name, Object value )
	{
		requestParams.put( name, value );
	}

	public Object getRequestParam( String name )
	{
		return requestParams.get( name );
	}

	public void setResponseParam( String name, Object value )
	{
		responseParams.put( name, value );
		accepted = true;
	}

	public Object getResponseParam( String name )
	{
		return responseParams.get( name );
	}

	public void dropResponseParam( String name )
	{
		responseParams.remove( name );
	}

	/**
	 * @return true, если узлы дерева ответили на запрос
	 */
	public boolean wasAccepted()
	{
		return accepted;
	}

	public void setNoAccepted()
	{
		accepted = false;
	}

	/**
	 * Сбрасывает ответы прошлого прохода, чтобы запрос можно было снова провести через дерево.
	 */
	public void clearHistory()
	{
		responseParams.clear();
	}

	public void addError( String error )
	{
		log.error( error );
	}
}
