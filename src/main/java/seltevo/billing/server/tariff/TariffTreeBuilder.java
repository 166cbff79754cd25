/*
 * Stores and edits tariff trees in SQL tables: a tariff_tree row, per-module trees in
 * module_tariff_tree that may name a parent tree, and their nodes in mtree_node. Instance methods
 * run on the connection given to the constructor, link trees to contracts or tariff plans, build
 * an XML view of a module tree with its ancestors, and create, move, clone and delete nodes. Node
 * edits do not write the modification time at once: they put the module tree id with a due time
 * into a static map, and one background thread, started on first use, later writes lm to that tree
 * and its descendants over a pooled connection. Most failures are printed and turned into -1, 0,
 * false, null or a report string.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PersonalTariffTreeUpdateEvent;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * конструктор дерева тарификации
 */
public class TariffTreeBuilder
{
	/**
	 * Shared by every instance and by the static updater thread.
	 */
	private static final Logger log = Logger.getLogger(TariffTreeBuilder.class);;
	
	/**
	 * Mode for linkTree that links a tree to a tariff plan through tariff_tree_link.
	 */
	public static final int TREE_FOR_TP=1;
	/**
	 * Mode for linkTree that links a tree to a contract through contract_tree_link.
	 */
	public static final int TREE_FOR_CID=2;
	
	/**
	 * Every instance method uses this connection; the background updater gets its own pooled
	 * connection instead.
	 */
	private Connection con;
	
	public TariffTreeBuilder(Connection con) {
        this.con = con;
    }
	
	/**
	 * Получение настроек тарификации для заданного модуля.
	 * @param module модуль
	 * @return байты xml файла настроек тарификации для модуля
	 */
	public byte[] getModuleTariffConfig( String module ) {
		byte[] result = null;
		try
		{
			// Reads the classpath resource /seltevo/billing/common/tariff/<module>.xml; on any
			// exception the trace is printed and whatever result was already assigned is returned,
			// null if the read did not finish.
			InputStream is = TariffTreeBuilder.class.getResourceAsStream("/seltevo/billing/common/tariff/"+module+".xml");
			result = Utils.readByBlock( is );
			is.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Makes tree id the only tree linked to param, which is a contract id in TREE_FOR_CID mode or
	 * a tariff plan id in TREE_FOR_TP mode. The delete runs before the insert, so calling it again
	 * for the same param replaces the link rather than adding a second row.
	 */
	public void linkTree(int id, int mode, int param)
	{
		try
		{
			PreparedStatement psDel=null;
			String query=null;
			if (mode==TariffTreeBuilder.TREE_FOR_CID)
			{
				query="DELETE FROM contract_tree_link WHERE cid=?";
				psDel=con.prepareStatement(query);
				query="INSERT INTO contract_tree_link ( cid, tree_id ) VALUES ( ?, ? )";
			}
			else if (mode==TariffTreeBuilder.TREE_FOR_TP)
			{
				query="DELETE FROM tariff_tree_link WHERE tpid=?";
				psDel=con.prepareStatement(query);
				query="INSERT INTO tariff_tree_link ( tpid, tree_id ) VALUES ( ?, ? )";
			}
			psDel.setInt(1, param);
			psDel.executeUpdate();
			psDel.close();

			PreparedStatement ps=con.prepareStatement(query);
			ps.setInt(1, param);
			ps.setInt(2, id);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Inserts an empty tariff_tree row and returns its generated key, or -1 if the insert or key
	 * lookup throws.
	 */
	public int createTree()
	{
		int result=-1;
		try
		{
			String query="INSERT INTO tariff_tree () VALUES () ";
			PreparedStatement ps=con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			ps.executeUpdate();
			int tree_id=ServerUtils.lastInsertId(ps);
			result=tree_id;
			ps.close();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Добавляет в элемент узлы дерева модуля, начиная с узлов родительских деревьев.
	 */
	public synchronized boolean addMTreeItems(int tree_id, int mid, Element tree, boolean editable, int deep)
	{
		// Returns true only when this tree has a module tree for the module; the results of the
		// recursive calls for ancestors are ignored.
		boolean result=false;
		try
		{
			int mtree=0;
			int mtreeParent=0;
			String query="SELECT id, parent_tree FROM module_tariff_tree WHERE mid=? AND tree_id=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setInt(1, mid);
			ps.setInt(2, tree_id);
			ResultSet rs=ps.executeQuery();
			if (rs.next())
			{
				mtree=rs.getInt(1);
				mtreeParent=rs.getInt(2);
				// подключаем конфигурацию родительского дерева
				if (mtreeParent==0)
				{
					ps.close();
					query="SELECT parent_tree FROM tariff_tree WHERE id=?";
					ps=con.prepareStatement(query);
					ps.setInt(1, tree_id);
					rs=ps.executeQuery();
					if (rs.next())
						mtreeParent=rs.getInt(1);
				}
				ps.close();
				// The recursion runs before this tree's nodes are added, so ancestor items come
				// first in the element, marked not editable and with deep one higher per level.
				// Each call sets the id attribute after its recursion, so the last write, and the
				// final value, is the requested tree's module tree id.
				if (mtreeParent!=0)
					addMTreeItems(mtreeParent, mid, tree, false, deep+1);
				
				tree.setAttribute("id", String.valueOf(mtree));
				query="SELECT id, type, parent_node, data FROM mtree_node WHERE mtree_id=? ORDER BY pos";
				ps=con.prepareStatement(query);
				ps.setInt(1, mtree);
				rs=ps.executeQuery();
				// Nodes come out flat in pos order; the hierarchy is kept only in each item's
				// parent attribute.
				while (rs.next())
				{
					Element item=XMLUtils.newElement(tree, "item");
					item.setAttribute("id", rs.getString(1));
					item.setAttribute("type", rs.getString(2));
					item.setAttribute("parent", rs.getString(3));
					item.setAttribute("data", rs.getString(4));
					item.setAttribute("editable", String.valueOf( editable ));
					item.setAttribute("deep", String.valueOf( deep ));
				}
				result=true;
			}
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Удаление дерева.
	 * @param treeId идентификатор дерева
	 * @return отчёт об удалении 
	 */
	public String deleteTree( int treeId ) {
		try
		{
			String query = null;
			PreparedStatement ps = null;
			
			query = "SELECT COUNT(*) FROM module_tariff_tree WHERE parent_tree=?";
			ps = con.prepareStatement( query );
			ps.setInt( 1, treeId );
			ResultSet rsCount=ps.executeQuery();
			if (rsCount.next()) {
				if (rsCount.getInt(1)>0) {
					ps.close();
					return "У дерева имеются потомки!";
				}
			}
			ps.close();

			query="SELECT id FROM module_tariff_tree WHERE tree_id=?";
			ps=con.prepareStatement( query );
			ps.setInt(1, treeId);

			query="DELETE FROM mtree_node WHERE mtree_id=?";
			PreparedStatement psDeleteNodes = con.prepareStatement( query );
			
			query="DELETE FROM module_tariff_tree WHERE id=?";
			PreparedStatement psDeleteModuleTree = con.prepareStatement( query );

			query="DELETE FROM tariff_tree WHERE id=?";
			PreparedStatement psDeleteTariffTree = con.prepareStatement( query );
			
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				int mtreeId = rs.getInt(1);
				
				// удаляем узлы
				psDeleteNodes.setInt( 1, mtreeId );
				psDeleteNodes.executeUpdate();

				// удаляем дерево модуля
				psDeleteModuleTree.setInt( 1, mtreeId );
				psDeleteModuleTree.executeUpdate();
			}
			ps.close();
			
			// удаляем дерево тарифа
			psDeleteTariffTree.setInt( 1, treeId );
			psDeleteTariffTree.executeUpdate();
			
			psDeleteNodes.close();
			psDeleteModuleTree.close();
			psDeleteTariffTree.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return e.toString();
		}
		
		return null;
	}
	
	/**
	 * Удаление дерева модуля.
	 * @param treeId идентификатор дерева
	 * @param moduleId идентификатор модуля
	 * @return отчёт об удалении 
	 */
	public String deleteMtree( int treeId, int moduleId ) {
		StringBuffer report=new StringBuffer(); 
		try
		{
			String query = "SELECT id FROM module_tariff_tree WHERE tree_id=? AND mid=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, treeId );
			ps.setInt( 2, moduleId );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				int mtreeId = rs.getInt( 1 );
				ps.close();
				
				query = "SELECT tree_id FROM module_tariff_tree WHERE parent_tree=? AND mid=? LIMIT 1";
				ps = con.prepareStatement( query );
				ps.setInt( 1, treeId );
				ps.setInt( 2, moduleId );
				rs = ps.executeQuery();
				if (rs.next()) {
					if (rs.getInt(1)>0) {
						// есть потомок
						report.append("У поддерева имеется потомок: "+getTreeRef(rs.getInt(1)));
						
					} else {
						ps.close();
						
						// удаляем узлы
						query = "DELETE FROM mtree_node WHERE mtree_id=?";
						ps = con.prepareStatement( query );
						ps.setInt( 1, mtreeId );
						ps.executeUpdate();
						ps.close();
						
						// удаляем дерево модуля
						query = "DELETE FROM module_tariff_tree WHERE id=?";
						ps = con.prepareStatement( query );
						ps.setInt( 1, mtreeId );
						ps.executeUpdate();
					}
				} else {
					ps.close();
					
					// удаляем узлы
					query = "DELETE FROM mtree_node WHERE mtree_id=?";
					ps = con.prepareStatement( query );
					ps.setInt( 1, mtreeId );
					ps.executeUpdate();
					ps.close();
					
					// удаляем дерево модуля
					query = "DELETE FROM module_tariff_tree WHERE id=?";
					ps = con.prepareStatement( query );
					ps.setInt( 1, mtreeId );
					ps.executeUpdate();
				}
			}
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			report.append(e.getMessage());
		}
		
		return report.toString();
	}

	/**
	 * Проверка создания дерева для модуля.
	 * @param treeId идентификатор дерева
	 * @param moduleId идентификатор модуля
	 * @return создано - true, не создано - false
	 */
	public boolean checkMtree( int treeId, int moduleId )
	{
		boolean result = false;
		try
		{
			String query="SELECT * FROM module_tariff_tree WHERE tree_id=? AND mid=?";
			PreparedStatement ps=con.prepareStatement( query );
			ps.setInt( 1, treeId );
			ps.setInt( 2, moduleId );
			result = ps.executeQuery().next();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		return result;
	}
	
	/**
	 * Создание дерева модуля.
	 * @param treeId идентификатор дерева
	 * @param moduleId идентификатор модуля
	 * @param parentTreeId идентификатор родительского дерева
	 */
	public void createMtree( int treeId, int moduleId, int parentTreeId )
	{
		try
		{
			// update
			String query="UPDATE module_tariff_tree SET parent_tree=? WHERE tree_id=? AND mid=?";
			PreparedStatement ps=con.prepareStatement( query );
			ps.setInt( 1, parentTreeId );
			ps.setInt( 2, treeId );
			ps.setInt( 3, moduleId );
			if (ps.executeUpdate()==0) {
				ps.close();
				// insert
				query="INSERT INTO module_tariff_tree (tree_id, mid, parent_tree) VALUES (?, ?, ?)";
				ps=con.prepareStatement(query);
				ps.setInt(1, treeId);
				ps.setInt(2, moduleId);
				ps.setInt(3, parentTreeId);
				ps.executeUpdate();				
			}
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the node after its siblings: pos is the largest sibling pos plus one. With no
	 * siblings MAX gives SQL NULL, getInt reads it as 0, so the first child gets pos 1; siblings
	 * at 1 and 4 give 5. Returns the new id or -1.
	 */
	public int createMtreeNode(int mtree, int parent, String type)
	{
		int pos=getMaxPosIntNode(parent);
		pos++;
		String query="INSERT INTO mtree_node( parent_node, mtree_id, type, pos, data ) VALUES( ?, ? ,?, ?, '' )";
		int result=-1;
		try
		{
			PreparedStatement ps=con.prepareStatement(query);
			ps.setInt(1, parent);
			ps.setInt(2, mtree);
			ps.setString(3, type);
			ps.setInt(4, pos);
			ps.executeUpdate();
			result=ServerUtils.lastInsertId(con);
			// Only queues the tree for a delayed lm update; see the updater thread.
			updateMTreeModifTime( mtree );
			ps.close();
		}
		catch (Exception ex)
		{
			System.err.println("Ошибка создания узла: MTREE:"+mtree+" ;parent:"+parent+" ;type:"+type);
			ex.printStackTrace();;
		}
		return result;
	}
	
	public void updateMtreeNode(int id, String data)
	{
		try
		{
			String query="UPDATE mtree_node SET data=? WHERE id=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setString(1, data);
			ps.setInt(2, id);
			ps.executeUpdate();
			// Looks up the owning module tree after the write, which works because the node's
			// mtree_id is unchanged by this update.
			updateMTreeModifTime( getMtreeIdForNode( id ) );
			ps.close();
		}
		catch (Exception ex)
		{
			System.err.println("Ошибка обновления содержания узла:"+id+" ;data:"+data);
			ex.printStackTrace();
		}
	}
	
	public void deleteMtreeNode(int code)
	{
		try
		{
			// Marks the module tree before deleting, because after the row is gone
			// getMtreeIdForNode would find nothing and return -1.
			updateMTreeModifTime( getMtreeIdForNode( code ) );
			String query="SELECT id FROM mtree_node WHERE parent_node=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setInt(1, code);
			ResultSet rs=ps.executeQuery();
			// Children are deleted depth-first through recursion before the node itself, so a
			// whole subtree goes. Only SQLException is caught here.
			while (rs.next())
				deleteMtreeNode(rs.getInt(1));
			ps.close();
			
			query="DELETE FROM mtree_node WHERE id=?";
			ps=con.prepareStatement(query);
			ps.setInt(1, code);
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException ex)
		{
			System.err.println("Ошибка удаления узла: "+code);
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Delay in ms from the last edit of a module tree until its lm may be written.
	 */
	private static final long UPDATE_TIMEOUT = 8000L;
	/**
	 * Sleep in ms between scans of the pending map.
	 */
	private static final long CHECK_INTERVAL = 9000L;
	
	/**
	 * Guards creation so concurrent first calls start at most one updater thread.
	 */
	private static final Object CREATE_UPDATER_MUTEX = new Object();
		
	private volatile static Thread updaterThread;
	
	
	private static void createUpdaterThread()
	{
		synchronized( CREATE_UPDATER_MUTEX )
		{
			if( updaterThread==null )
			{
				// Loops forever over treeUpdateTime, writing lm for every entry whose due time has
				// passed. Example: an edit at t=1000 sets due 9000; with scans every 9000 ms the
				// write lands between 8 and about 17 seconds after the last edit, and further
				// edits before that push the due time forward.
				updaterThread=new Thread() {
					
					@Override
					public void run() {
						while (true) {
							try {								
								long current = System.currentTimeMillis();
								
								Iterator<Map.Entry<Integer, Long>> iter = treeUpdateTime.entrySet().iterator();
								Map.Entry<Integer, Long> me;
								while (iter.hasNext()) {
									me = iter.next();
									
									if ( me.getValue() < current ) {										
										// A fresh pooled connection per due entry, closed in
										// finally even if the update throws.
										final Connection con = Setup.getSetup().getDBConnectionFromPool();
										try {
											int mtreeId =  me.getKey();
											if ( log.isDebugEnabled() ) {
												log.debug( "Update modif time for mtree: "+mtreeId );
											}
											
											updateMTreeModifTimeInBase( con, mtreeId );
											
											// Conditional remove: if the tree was edited again
											// during the write, the map holds a newer due time,
											// the values differ and the entry stays for a later
											// scan.
											treeUpdateTime.remove( mtreeId, me.getValue() );
											
										} finally {
											ServerUtils.closeConnection( con );
										}						
									}
								} 
								
								sleep( CHECK_INTERVAL );
							} catch( Exception e ) {
								log.error( e.getMessage(), e );
								
							}
						}
					}
					
				};
				updaterThread.start();				
			}
		}
	}

	/**
	 * Resolves the module tree's tree and module, then runs the recursive lm update; nothing
	 * happens if the row is gone.
	 */
	private static void updateMTreeModifTimeInBase( Connection con, int mtree_id ) {
		try {
			
			String query = "SELECT tree_id, mid FROM module_tariff_tree WHERE id=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, mtree_id );
			ResultSet rs = ps.executeQuery();
			if( rs.next() ) {
				int tree_id = rs.getInt( 1 );
				int mid = rs.getInt( 2 );
				
				updateMTreeModifTime( con, mtree_id, tree_id, mid );
			}
			ps.close();			
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}	
	
	
	/**
	 * Sets lm to the current time, then recurses into descendants in two ways: module trees of the
	 * same module whose tariff_tree has tree_id as parent, and module trees of any module whose
	 * own parent_tree is tree_id. A child reached both ways is updated twice. Recursion ends when
	 * no child rows remain.
	 */
	private static void updateMTreeModifTime( Connection con, int mtree_id, int tree_id, int mid ) {
		// Обновить таймштамп
		try {
			String query="UPDATE module_tariff_tree SET lm=? WHERE id=?";
			PreparedStatement ps=con.prepareStatement( query );
			ps.setLong( 1, System.currentTimeMillis() );
			ps.setInt( 2, mtree_id );
			ps.executeUpdate();
			ps.close();
						
			query = "SELECT id FROM tariff_tree WHERE parent_tree=?";
			ps = con.prepareStatement( query );
			ps.setInt( 1, tree_id );
			
			ResultSet rs = ps.executeQuery();
			while( rs.next() ) {
				int child_tree_id = rs.getInt( 1 );
				query = "SELECT id FROM module_tariff_tree WHERE tree_id=? AND mid=?";
				PreparedStatement ps2=con.prepareStatement( query );
				ps2.setInt( 1, child_tree_id );
				ps2.setInt( 2, mid );
				ResultSet rsMtreeData = ps2.executeQuery();
				if( rsMtreeData.next() ) {
					int child_mtree_id = rsMtreeData.getInt( 1 );
					updateMTreeModifTime( con, child_mtree_id, child_tree_id, mid );
				}
				ps2.close();
			}
			ps.close();
			
			query = "SELECT id, tree_id, mid FROM module_tariff_tree WHERE parent_tree=?";
			ps = con.prepareStatement( query );
			ps.setInt( 1, tree_id );
			
			rs=ps.executeQuery();
			while( rs.next() ) {
				int childMtreeId = rs.getInt( 1 );
				int childTreeId = rs.getInt( 2 );
				int childMid = rs.getInt( 3 );
				updateMTreeModifTime( con, childMtreeId, childTreeId, childMid );
			}
			ps.close();
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Pending lm updates: module tree id mapped to the time in ms after which the updater may
	 * write it. put replaces the due time, so repeated edits merge into one write.
	 */
	private static Map<Integer, Long> treeUpdateTime = new ConcurrentHashMap<Integer, Long>();

	/**
	 * Starts the updater on first use, then queues the tree with a due time UPDATE_TIMEOUT ahead.
	 */
	private void updateMTreeModifTime(int mtree_id) {
		createUpdaterThread();
		if ( log.isDebugEnabled() ) {
			log.debug( "Set mtree: "+mtree_id+" on update." );
		}
		treeUpdateTime.put( mtree_id, System.currentTimeMillis()+UPDATE_TIMEOUT );
	}
	
	/**
	 * Returns the node's module tree id, or -1 if the node is missing or the query fails.
	 */
	private int getMtreeIdForNode(int node_id)
	{
		int result=-1;
		try
		{
			String query="SELECT mtree_id FROM mtree_node WHERE id=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setInt(1, node_id);
			ResultSet rs=ps.executeQuery();			
			if (rs.next())
				result=rs.getInt(1);
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns lm of the module tree for the tree and module, or 0 when no such module tree exists,
	 * lm is NULL or the query fails. Because lm is written by the delayed updater, a recent edit
	 * may not show yet.
	 */
	public long getLastModificationTimeForTree( int treeId, int mid )
	{
		long result=0l;		
		try
		{
			String query="SELECT id FROM module_tariff_tree WHERE mid=? AND tree_id=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setInt(1, mid);
			ps.setInt(2, treeId);
			ResultSet rs=ps.executeQuery();
			if( rs.next() )
			{
				int mtree_id=rs.getInt(1);
				ps.close();
				
				query="SELECT lm FROM module_tariff_tree WHERE id=?";
				ps=con.prepareStatement(query);
				ps.setInt(1, mtree_id);
				rs=ps.executeQuery();
				if (rs.next())
					result=rs.getLong(1);
			}
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sets pos directly; other siblings are not renumbered, so equal positions are possible.
	 */
	public void setNodePos(int code, int pos)
	{
		try
		{
			String query="UPDATE mtree_node SET pos=? WHERE id=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setInt(1, pos);
			ps.setInt(2, code);
			ps.executeUpdate();
			updateMTreeModifTime( getMtreeIdForNode( code ) );
			ps.close();
		}
		catch (Exception ex)
		{
			System.err.println("Ошибка установления позиции узла: "+code);
			ex.printStackTrace();
		}
	}
	
	private int getMaxPosIntNode(int code)
	{
		int result=0;
		try
		{
			String query="SELECT MAX(pos) FROM mtree_node WHERE parent_node=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setInt(1, code);
			ResultSet rs=ps.executeQuery();
			if (rs.next())
				result=rs.getInt(1);
			ps.close();
		}
		catch (Exception ex)
		{
			System.err.println("Ошибка получения максимальной позиции внутри узла: "+code);
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Moves a node and its subtree under a new parent by changing only parent_node; it does not
	 * queue a modification time update.
	 */
	public void changeParent(int id, int new_parent)
	{
		try
		{
			String query="UPDATE mtree_node SET parent_node=? WHERE id=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setInt(1, new_parent);
			ps.setInt(2, id);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex)
		{
			System.err.println("Error in TariffTreeBuilder.changeParent()");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies one node, not its children, under parent_id with the same module tree, type, data and
	 * pos. Returns the new id, or -1 if the source is missing or a step fails.
	 */
	public int cloneNode(int id, int parent_id)
	{
		int result=-1;
		try
		{
			String query="SELECT mtree_id, type, data, pos FROM mtree_node WHERE id=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setInt( 1, id );
			ResultSet rs=ps.executeQuery();
			if (rs.next())
			{
				int mtreeId = rs.getInt( "mtree_id" );
				String type = rs.getString( "type" );
				String data = rs.getString( "data" );
				int pos = rs.getInt( "pos" );
				ps.close();
				query="INSERT INTO mtree_node ( parent_node, mtree_id, type, data, pos ) VALUES ( ?, ?, ?, ?, ? )";
				ps=con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS);
				ps.setInt( 1, parent_id );
				ps.setInt( 2, mtreeId );
				ps.setString( 3, type );
				ps.setString( 4, data );
				ps.setInt( 5, pos );
				ps.executeUpdate();
				result=ServerUtils.lastInsertId(ps);
			}
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}		
		return result;
	}

	/**
	 * Describes who uses a tree: a tariff plan title first, otherwise a contract tariff title with
	 * its contract, and an empty string if neither link exists. SQL errors go to the caller.
	 */
	public String getTreeRef(int tree_id) throws SQLException {
		String ref="";
		
		String query = "SELECT t1.title FROM tariff_plan AS t1, tariff_tree_link AS t2 WHERE t2.tree_id=? AND t2.tpid=t1.id";
		PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, tree_id );
		ResultSet rs = ps.executeQuery();
		if( rs.next() ) {
			 ref="Тарифный план '"+rs.getString(1)+"'";
		}
		else
		{
			ps.close();
			
			query = "SELECT t1.title, t2.title FROM contract AS t1, contract_tree_link AS t2 WHERE t2.tree_id=? AND t2.cid=t1.id";
			ps = con.prepareStatement( query );
			ps.setInt(1, tree_id);
			rs = ps.executeQuery();			
			if( rs.next() ) {
				ref="Тариф '"+rs.getString(2)+"' для договора '"+rs.getString(1)+"'"; 
			}
		}
		ps.close();
		
		return ref;
	}
	
	/**
	 * The LEFT JOINs return a row whenever the node exists, with a NULL cid that getInt reads as 0
	 * when the tree is not linked to a contract. So -1 means no such node or a failed query, and 0
	 * means no contract.
	 */
	public int getCidForNode( int nodeId )
	{
		int result = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			String query = "SELECT "
					+ "contract_tree_link.cid "
					+ "FROM mtree_node "
					+ "LEFT JOIN module_tariff_tree ON module_tariff_tree.id= mtree_node.mtree_id "
					+ "LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id "
					+ "WHERE mtree_node.id =?";
						
			ps = con.prepareStatement( query );
			ps.setInt( 1, nodeId );
			
			rs = ps.executeQuery();
			if( rs.next() ) {
				result = rs.getInt( 1 );
			}
			
			ps.close();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		
		return result;		
	}
	
	/**
	 * Same as getCidForNode starting from a module tree: -1 when the module tree is missing, 0
	 * when it has no contract link.
	 */
	public int getCidForMTree( int mTreeId )
	{
		int result = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			String query = "SELECT "
					+ "contract_tree_link.cid "
					+ "FROM module_tariff_tree "
					+ "LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id "
					+ "WHERE module_tariff_tree.id =?";
						
			ps = con.prepareStatement( query );
			ps.setInt( 1, mTreeId );
			
			rs = ps.executeQuery();
			if( rs.next() ) {
				result = rs.getInt( 1 );
			}
			
			ps.close();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		
		return result;		
	}

	/**
	 * Finds the contract link from the first given argument, checked in the order node, module
	 * tree, tree, with -1 meaning not given. An event is queued only when both link id and cid are
	 * non-zero; a NULL from the LEFT JOIN reads as 0, so trees of tariff plans queue nothing.
	 */
	public void createPersonalTariffTreeUpdateEvent( int userId, int nodeId, int mTreeId, int treeId ) throws SQLException
	{
		int cid = 0;
		int ptid = 0;
		
		PreparedStatement ps = null;
		
		if( nodeId!=-1 ) 
		{
			String query = "SELECT "
					+ "contract_tree_link.id, contract_tree_link.cid "
					+ "FROM mtree_node "
					+ "LEFT JOIN module_tariff_tree ON module_tariff_tree.id= mtree_node.mtree_id "
					+ "LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id "
					+ "WHERE mtree_node.id =?";
						
			ps = con.prepareStatement( query );
			ps.setInt( 1, nodeId );
		}
		else if( mTreeId!=-1 ) 
		{
			String query = "SELECT "
					+ "contract_tree_link.id, contract_tree_link.cid "					
					+ "FROM module_tariff_tree "
					+ "LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id "
					+ "WHERE module_tariff_tree.id =?";
						
			ps = con.prepareStatement( query );
			ps.setInt( 1, mTreeId );
		}
		else if( treeId!=-1 ) 
		{
			String query = "SELECT "
					+ "contract_tree_link.id, contract_tree_link.cid "					
					+ "FROM contract_tree_link "
					+ "WHERE contract_tree_link.tree_id =?";
						
			ps = con.prepareStatement( query );
			ps.setInt( 1, treeId );
		}

		// ps stays null when all three ids are -1, and nothing is queried.
		if( ps != null ) 
		{
			ResultSet rs = ps.executeQuery();
			if( rs.next() ) {
				ptid = rs.getInt( 1 );
				cid = rs.getInt( 2 );
			}			
			ps.close();
		}
		
		if( ptid!=0 && cid!=0 ) 
		{
			EventProcessor.getProcessor().addEvent( new PersonalTariffTreeUpdateEvent( userId, cid, ptid ) );
		}
	
	}
	
}
