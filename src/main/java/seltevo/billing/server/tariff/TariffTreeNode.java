package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.Vector;

/**
 * Узел тарифного дерева. Классы узлов создаются по имени из описания узлов модуля,
 * поэтому у них должен быть открытый конструктор без параметров.
 */
public interface TariffTreeNode
{
	/**
	 * Инициализация узла данными из БД.
	 *
	 * @param data			данные узла
	 * @param deep			глубина вложенности дерева (0 - собственное дерево, далее - родительские)
	 * @param nodeId		идентификатор узла из БД
	 */
	public void init( String data, int deep, int nodeId );

	/**
	 * Привязка к узлу его родителя и дочерних узлов (рекурсивно).
	 *
	 * @param parent			родительский узел, null для корня
	 * @param childsByParent	дочерние узлы по идентификатору родителя
	 */
	public void loadChilds( TariffTreeNode parent, HashMap<Integer,Vector<TariffTreeNode>> childsByParent );

	/**
	 * Обработка запроса узлом.
	 */
	public void processRequest( TariffRequest request );

	/**
	 * @return идентификатор узла из БД
	 */
	public int getId();
}
