/*
 * Stores and reads contract memos in the contract_comment table over the JDBC connection given to
 * the constructor. updateMemo inserts or updates depending on the memo's id, and after an insert
 * it writes the generated id back into the same memo object. getMemo and getMemoList build memos
 * from rows through getMemoFromRs. The connection is shared by all calls and is never opened or
 * closed here, so its lifetime and transactions stay with the caller.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * 
 * Класс для работы с заметками договора.
 *
 */
public class ContractMemoManager {
	
	private Connection con;
	
	private static final String TABLE_NAME = "contract_comment";
	
	public ContractMemoManager(Connection con) {
		this.con = con;
	}
	
	/**
	 * Добавление новой заметки или изменение
	 */
	public void updateMemo( ContractMemo memo )
	{
		PreparedStatement ps = null;
		
		try
		{	
			String query = null;
			
			// An id of 0 or less marks a new memo; the insert uses the SET form of INSERT and asks
			// for generated keys so the new id can be read back after the write.
			if(memo.getId()<=0)
			{
				query = "INSERT INTO "+TABLE_NAME+" SET subject=?, comment=?, uid=?, visibled=?, dt=NOW(), cid=?";
				
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				// Parameter 5 differs by branch: it is the contract id for an insert and the memo
				// id in the WHERE clause for an update, while parameters 1 to 4 are shared and
				// bound after the branch.
				ps.setInt(5, memo.getContractId());
			}
			else
			{
				query = "UPDATE "+TABLE_NAME+" SET subject=?, comment=?, uid=?, dt=NOW(), visibled=? WHERE id=?";
				
				ps = con.prepareStatement(query);
				ps.setInt(5, memo.getId());
			}
			ps.setString(1, memo.getSubject());
			ps.setString(2, memo.getComment());
			ps.setInt(3, memo.getUserId());
			ps.setBoolean(4, memo.isVisibled());
			
			ps.executeUpdate();
		
			// Checked again after the write: the id is still 0 or less only for an insert, so an
			// update never replaces the memo's id.
			if(memo.getId()<=0)
			{
				memo.setId(ServerUtils.lastInsertId(ps));
			}
			
			ps.close();
		}
		catch (Exception e) 
		{
			// Errors are printed and passed to the caller; after a failed insert the memo keeps its id of 0 or less.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			ServerUtils.closeQuietly(ps);
		}
	}
	
	/**
	 * удаляет заметку
	 */
	public void deleteMemo(int id){
		PreparedStatement ps = null;
		
		try
		{
			String query = "DELETE FROM "+TABLE_NAME+" WHERE id=?";
			
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			
			ps.executeUpdate();
			
			ps.close();
		}
		catch (Exception e) 
		{
			// Unlike the other methods, a failed delete is only printed and not rethrown, so the
			// caller cannot tell it from a successful delete or from deleting an id that has no
			// row.
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeQuietly(ps);
		}
	}
	
	/**
	 * Возвращает заметку
	 */
	public ContractMemo getMemo( int id ){
		
		// Stays null if there is no row with this id.
		ContractMemo result = null;
		PreparedStatement ps = null;
		
		try
		{
			String query = "SELECT * FROM "+TABLE_NAME+" WHERE id=?";
			
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			
			ResultSet rs = ps.executeQuery();
			
			if(rs.next())
			{
				result = getMemoFromRs(rs);
			}
			
			ps.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			ServerUtils.closeQuietly(ps);
		}
		
		return result;
	}
	
	/**
	 * список заметок, видимых пользователю
	 */
	public List<ContractMemo> getUserMemoList(int cid) {
		return getMemoList(cid, true);
	}
	
	/**
	 * список заметок; при flag=true только видимые
	 */
	public List<ContractMemo> getMemoList(int cid, boolean flag){
		
		List<ContractMemo> result = new ArrayList<ContractMemo>();
		PreparedStatement ps = null;
		
		try
		{
			StringBuilder query = new StringBuilder();
			
			query.append("SELECT * FROM ");
			query.append(TABLE_NAME);
			query.append(" WHERE cid=? ");
			// With flag true only rows with visibled=true are returned; the newest memos come
			// first because of ORDER BY dt DESC.
			if(flag)
			{
				query.append("AND visibled=true ");
			}
			query.append("ORDER BY dt DESC");
			
			ps = con.prepareStatement(query.toString());
			ps.setInt(1, cid);
			
			ResultSet rs = ps.executeQuery();
			
			while(rs.next())
			{
				ContractMemo memo = getMemoFromRs(rs);
				
				result.add(memo);
			}
			
			ps.close();
		}
		catch (Exception e) 
		{
			// Errors are printed and passed to the caller.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			ServerUtils.closeQuietly(ps);
		}
		
		return result;
	}
	
	/**
	 * Maps the current row's columns to a new memo; rs must already be on a row, and an
	 * SQLException goes to the calling method's catch, where it is wrapped.
	 */
	private ContractMemo getMemoFromRs( ResultSet rs ) throws SQLException {
		
		ContractMemo memo = new ContractMemo();
		
		memo.setId(rs.getInt("id"));
		memo.setContractId(rs.getInt("cid"));
		memo.setTime(rs.getTimestamp("dt"));
		memo.setUserId(rs.getInt("uid"));
		memo.setSubject(rs.getString("subject"));
		memo.setComment(rs.getString("comment"));
		memo.setVisibled(rs.getBoolean("visibled"));
		
		return memo;
	}
	
	
}
