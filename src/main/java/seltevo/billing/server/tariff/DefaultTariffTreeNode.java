package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ru.seltevo.bgbilling.common.DefaultSetup;

/**
 * Базовый узел тарифного дерева: хранит данные узла, родителя и дочерние узлы.
 * Без переопределения processRequest передаёт запрос всем дочерним узлам.
 */
public class DefaultTariffTreeNode
	implements TariffTreeNode
{
	/** родительский узел, null у корня. */
	protected TariffTreeNode _parent;

	/** идентификатор узла из БД. */
	protected int _id;

	/** данные узла из БД. */
	protected String _data;

	/** дочерние узлы в порядке их позиций. */
	private List<TariffTreeNode> _childs = new Vector<TariffTreeNode>();

	public void init( String data, int deep, int nodeId )
	{
		_data = data;
		_id = nodeId;
	}

	public void loadChilds( TariffTreeNode parent, HashMap<Integer,Vector<TariffTreeNode>> childsByParent )
	{
		_parent = parent;

		Vector<TariffTreeNode> childs = childsByParent.get( _id );
		if( childs != null )
		{
			for( TariffTreeNode child : childs )
			{
				_childs.add( child );
				child.loadChilds( this, childsByParent );
			}
		}
	}

	public void processRequest( TariffRequest request )
	{
		processForChilds( request );
	}

	/**
	 * Передаёт запрос дочерним узлам по порядку.
	 */
	protected void processForChilds( TariffRequest request )
	{
		for( TariffTreeNode child : _childs )
		{
			child.processRequest( request );
		}
	}

	public int getId()
	{
		return _id;
	}

	/**
	 * Разбирает данные узла: строки вида key=value.
	 *
	 * @return параметры узла (пустая карта, если данных нет)
	 */
	public Map<String,String> getDataInHash()
	{
		return new DefaultSetup( _data, "\n" ).getHashValuesWithPrefix( "" );
	}
}
