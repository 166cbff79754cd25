package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Класс для хранения структуру и данных дерева тарифа модуля.
 *
 */
public final class TariffModuleTree
{
	/** корневой узел тарифного дерева. */
	private TariffTreeNode _rootNode;

	/** hash для хранения соответствия типа (type) узла тарифного дерева на класс,
	 * который его обрабатывает. Заполняется при инициализации мз xml конфигурации модуля
	 * тарифного дерева. */
	private HashMap<String,Class<?>> _typesClasses;

	/** идентификатор дерева тарифа. */
	private int _treeID;

	/** идентификатор модуля. */
	private int _mid;

	/** идентификатор модуля, на основе которого разбирается структура дерева. */
	private String _module;

	/**
	 * Modification time read from the builder at load; -1 until the module config has been read.
	 */
	private long _lmTimeAtInit;

	/**
	 * Until this moment, isActual answers true without asking the builder.
	 */
	private long _lmTimeAtCheck;

	/**
	 * Конструктор класса, инициализирует используемые контейнеры неизменного данных
	 * (hash типов дочерних классов).
	 *
	 * @param module			идентификатор обрабатываемого модуля.
	 * @param treeID			идентификатор загружаемого дерева тарифа.
	 * @param mid			идентификатор обрабатываемого модуля.
	 */
	public TariffModuleTree( String module, int treeID, int mid )
	{
		// -1 marks a tree that has not been loaded.
		_lmTimeAtInit = -1;
		_lmTimeAtCheck = -1;
		_rootNode = null;
		_typesClasses = new HashMap<String,Class<?>>();
		_treeID = -1;
		_mid = -1;
		_module = module;
		_treeID = treeID;
		_mid = mid;
	}

	/**
	 * Загружает дерево тарифа, подготавливает структуру из классов, загружает данные из БД.
	 *
	 * @param ttb				построитель дерева тарифа.
	 *
	 * @return				true - дерево успешно загружено.
	 */
	public boolean load( TariffTreeBuilder ttb )
	{
		boolean result = false;

		// If the module config cannot be read, nothing loads and both times stay -1.
		if( init( ttb, _module ) )
		{
			// запрашиваем дерево тарифного плана
			result = loadTree( ttb, _treeID, _mid );

			// запоминаем время обновления/создания дерева в формате java-а
			// чтобы проверять актуальность дерева.
			_lmTimeAtInit = ttb.getLastModificationTimeForTree( _treeID, _mid );
			// Both times are recorded even when loadTree fails. Example: loaded at t, isActual
			// returns true until t+2200 ms without querying the builder.
			_lmTimeAtCheck = System.currentTimeMillis() + 2200;
		}

		return result;
	}

	public long getTimeAtInit()
	{
		return _lmTimeAtInit;
	}

	/**
	 * Метод возвращает истину, если у дерева уже есть свой корневой элемент,
	 * что значит дерево успешно проинициализированно и можно запускать
	 * обработку данных через него.
	 *
	 * @return true, если дерево инициализированно, false - если нет.
	 */
	public boolean hasRootNode()
	{
		if( _rootNode != null )
			return true;

		return false;
	}

	/**
	 * Возвращает идентификатор загруженного дерева.
	 *
	 * @return идентификатор дерева
	 */
	public int getTreeId()
	{
		return _treeID;
	}

	/**
	 * Возвращает идентификатор модуля, который использовался при загрузке дерева.
	 *
	 * @return идентификатор модуля.
	 */
	public int getMid()
	{
		return _mid;
	}

	/**
	 * Функция позволяет определить, изменился ли кореь тарифного дерева и данное дерево нужно
	 * изменить.
	 *
	 * @param ttb				построитель дерева тарифа
	 *
	 * @return			true - дерево не изменилось, false - требуется перезагрузка дерева из-за внесенных изменений
	 */
	public boolean isActual( TariffTreeBuilder ttb )
	{
		long millis = System.currentTimeMillis();

		// Inside the grace window no query is made.
		if( _lmTimeAtCheck >= millis )
			return true;

		boolean result = _lmTimeAtInit == ttb.getLastModificationTimeForTree( _treeID, _mid );
		// A successful check only moves the window to now, so every later call queries the builder
		// again.
		if( result )
			_lmTimeAtCheck = millis;

		return result;
	}

	/**
	 * Метод загружает xml конфигурацию тарифа модуля и вызывает метод её разбора,
	 * который заполняет соответствие типов узлов тарифного дерева их классам.
	 *
	 * @param ttb				построитель дерева тарифа
	 *
	 * @return	true - успешная проинициализация
	 */
	private boolean init( TariffTreeBuilder ttb, String module )
	{
		boolean result = false;
		String refStr = null;
		try
		{
			// The config bytes are decoded as Cp1251. Any exception, including one caused by null
			// bytes, leaves refStr null, and init returns false.
			refStr = new String( ttb.getModuleTariffConfig( module ), "Cp1251" );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		if( refStr != null )
		{
			// A null document is ignored here, yet init still reports success with no type
			// mappings, so no node can be created.
			loadChildsClasses( XMLUtils.parseDoc( refStr ) );
			result = true;
		}

		return result;
	}

	/**
	 * Метод загружает, разбирает и создает тарифное дерево, которое находится
	 * по заданному идентификатору.
	 *
	 * @param ttb				построитель тарифных дереван
	 * @param treeID			идентификатор загружаемого тарифного дереваю
	 * @param mid			идентификатор модуля
	 */
	private boolean loadTree( TariffTreeBuilder ttb, int treeID, int mid )
	{
		boolean result = false;

		// подготавливаем doc для заполнения данными
		Document doc = XMLUtils.newDocument();
		// в результате получаем иерархию всех пунктов
		Element tree = doc.createElement( "tree" );

		// получение iерархии загруженных узлов договора
		result = ttb.addMTreeItems( treeID, mid, tree, true, 0 );

		// обработка данных из БД
		if( result )
		{
			// получаем все узлы дерева
			NodeList nl = tree.getElementsByTagName( "item" );

			int size = nl.getLength();
			TariffTreeNode	node;
			Element			item;
			int				id, deep, parent;
			String			type, data;
			HashMap<Integer,Vector<TariffTreeNode>> childsByParents = new HashMap<Integer,Vector<TariffTreeNode>>();

			// проходим по всем пунктам и если имеется для них обработчик, то добавляем его в цепочку
			for( int i = 0; i < size; i++ )
			{
				item	= (Element)nl.item( i );

				id		= Utils.parseInt( item.getAttribute( "id" ), -1 );
				type	= item.getAttribute( "type" );
				data	= item.getAttribute( "data" );
				// deep and parent must be integers. A missing or bad value throws
				// NumberFormatException out of load, unlike id, which falls back to -1.
				deep	= Integer.parseInt( item.getAttribute( "deep" ) );
				parent	= Integer.parseInt( item.getAttribute( "parent" ) );

				// создаем узел
				node	= createNode( type );
				if( node != null )
				{
					// инициализируем данными из БД
					node.init( data, deep, id );

					// parent 0 marks the root. If several items have parent 0, the last one
					// processed becomes the root.
					if( parent == 0 )
						_rootNode = node;
					else
					{
						Vector<TariffTreeNode> childs = childsByParents.get( new Integer( parent ) );
						if( childs == null )
						{
							childs = new Vector<TariffTreeNode>();
							childsByParents.put( new Integer( parent ), childs );
						}
						childs.add( node );
					}
				}
				else
				{
					// An item of unknown type is reported and skipped; loading goes on.
					System.err.println( "Не создан узел: " + type );
				}
			}

			// войдя в корневой элемент, привязываем ему всех его детей
			if( _rootNode != null )
				_rootNode.loadChilds( null, childsByParents );
		}

		// The result reflects only the builder call. It can be true with no root, and
		// processRequest then adds an error.
		return result;
	}

	/**
	 * Метод возвращает объект созданный по имени класса, расположение классов хранятся
	 * на основе type.
	 * @see TariffModuleTree#_typesClasses
	 *
	 * @param type			обозначение типа создаваемого объекта
	 *
	 * @return	созданный объект или null, если класс с указанием таким типом не был найден
	 */
	private TariffTreeNode createNode( String type )
	{
		TariffTreeNode result = null;
		Class<?> clazz = _typesClasses.get( type );
		if( clazz != null )
		{
			try
			{
				// The class needs a public no-argument constructor. Any failure is printed and
				// returns null.
				result = (TariffTreeNode)clazz.newInstance();
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Метод разбирает xml строку, содержащую информацию о классах обработчиков дерева тарифа, и создает соответствующий классы.
	 *
	 * @param doc			данные дерева тарифа в формате xml-документа
	 */
	private void loadChildsClasses( Document doc )
	{
		if( doc != null )
		{
			// получаем все узлы тарифа с обработчиками
			NodeList types = XMLUtils.selectNodesFromDocElement( doc, "/data/tree/node" );

			String	type, className;
			Element item;

			// проходим по всем пунктам
			int size = types.getLength();
			for( int i = 0; i < size; i++ )
			{
				item	= (Element)types.item( i );

				type		= item.getAttribute( "type" );
				className	= item.getAttribute( "class2" );

				try
				{
					// The class name is read from attribute class2. A class that fails to load
					// skips only its own type. A repeated type keeps the last class.
					Class<?> clazz = Class.forName( className );
					_typesClasses.put( type, clazz );
				}
				catch( Exception ex )
				{
					// ошибка выводится, тип без класса пропускается
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Обработчик запроса. <br>
	 * Обработчик перенаправляет все запросы корню дерева тарифа, вызывая
	 * его метод processRequest. Если корня нет, в запрос добавляется ошибка.<br>
	 *
	 * @param request			обрабатываемый запрос
	 */
	public void processRequest( TariffRequest request )
	{
		if( _rootNode != null )
			_rootNode.processRequest( request );
		else
			request.addError( "Root node for tariff wasn't found!" );
	}
}
