/*
 * Reads and writes rows of the `user` table through one caller-supplied JDBC connection, turning
 * each row into a User through the shared loadUserFromRS mapper. Lookups return a single user, a
 * name-ordered list, an id-keyed map, a paged SearchResult or id/name ListItems; updateUser either
 * updates or inserts, and checkLogin tests whether a login is free. Every public method catches
 * its own exceptions and prints the stack trace, so callers see failure only as null, an empty or
 * partial collection, or a User whose id is unchanged.
 */
package seltevo.billing.server.admin.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.server.model.SearchResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class UserManager
{
	/**
	 * Shared by all methods and never closed by this class, so the caller decides its lifetime.
	 */
	private Connection con;
	
	public UserManager(Connection con)
	{
		this.con = con;
	}
	
	public User getUserByLogin(String login)
	{
		// Stays null when no row matches or the query throws; LIMIT 1 keeps at most one row even
		// if a login is stored twice.
		User result = null;
		try
		{
			String query = "SELECT * FROM user WHERE login=? LIMIT 1";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, login);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				result = new User();
				loadUserFromRS(result, rs);
			}
			rs.close();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public User getUserByID(int id)
	{
		// Stays null when no row has this id.
		User result = null;
		try
		{
			String query = "SELECT * FROM user WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				result = new User();
				loadUserFromRS(result, rs);
			}
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	public Map<Integer,User> getUsersMap()
	{
		Map<Integer,User> result = new HashMap<Integer, User>();
		try
		{
			String query = "SELECT * FROM user";
			PreparedStatement ps = con.prepareStatement(query);
			User user = null;
			ResultSet rs;
			rs = ps.executeQuery();
			while(rs.next())
			{
				user = new User();
				loadUserFromRS(user, rs);
				result.put(new Integer(user.getID()), user);
			}
			// Two built-in entries are added after the table rows, with ids 0 and -1; because put
			// replaces, they override any stored users with those ids.
			user = new User();
			user.setName("Сервер");
			user.setTitle("Сервер");
			user.setID(0);
			result.put(new Integer(user.getID()), user);
			
			user = new User();
			user.setName("Пользователь");
			user.setTitle("Пользователь");
			user.setID(-1);
			result.put(new Integer(user.getID()), user);
			
			ps.close();
			return result;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Fills the caller's list and sets the page's total record count, so the SearchResult is both
	 * input and output.
	 */
	public void findSearchResult(SearchResult<User> searchResult)
	{
		if(searchResult != null)
		{
			Page page = searchResult.getPage();
			List<User> list = searchResult.getList();
			try
			{
				int index = 1;
				ResultSet resultSet = null;
				PreparedStatement ps = null;
				StringBuilder query = new StringBuilder();
				query.append("SELECT SQL_CALC_FOUND_ROWS * FROM user ORDER BY name");
				// With no page, or a page size of zero or less, no LIMIT is added and every user
				// is returned.
				if(page != null && page.getPageSize() > 0)
				{
					query.append(" LIMIT ?, ?");
				}
				ps = con.prepareStatement(query.toString());
				if(page != null && page.getPageSize() > 0)
				{
					// The offset is bound before the size, e.g. first record 40 and size 20 give
					// LIMIT 40, 20, which returns rows 41 to 60 in name order.
					ps.setInt(index++, page.getPageFirstRecordNumber());
					ps.setInt(index++, page.getPageSize());
				}
				resultSet = ps.executeQuery();
				while(resultSet.next())
				{
					User user = new User();
					loadUserFromRS(user, resultSet);
					list.add(user);
				}
				resultSet.close();
				// FOUND_ROWS() reports the total that SQL_CALC_FOUND_ROWS counted while ignoring
				// LIMIT (95 in a 95-user table, even though only 20 rows came back); it has to run
				// next on the same connection.
				resultSet = ps.executeQuery("SELECT FOUND_ROWS()");
				while(resultSet.next())
				{
					page.setRecordCount(resultSet.getInt(1));
				}
				resultSet.close();
				ps.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public List<User> getUserList()
	{
		List<User> result = new ArrayList<User>();
		try
		{
			String query = "SELECT * FROM user ORDER BY name";
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs;
			rs = ps.executeQuery();
			while(rs.next())
			{
				User user = new User();
				loadUserFromRS(user, rs);
				result.add(user);
			}
			ps.close();
			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	public List<ListItem> getUserList(List<Integer> userIds)
	{
		List<ListItem> result = new ArrayList<ListItem>();
		try
		{
			ResultSet rs = null;
			StringBuilder query = new StringBuilder();
			query.append("SELECT id, name FROM user ");
			// A null id list means no filter and all users.
			if(userIds != null)
			{
				// The leading 0 keeps the IN list valid when userIds is empty, e.g. [3, 7] gives
				// "WHERE id IN ( 0, 3, 7 )" and [] gives "IN ( 0 )".
				query.append("WHERE id IN ( 0");
				for(Integer id : userIds)
				{
					query.append(", ");
					query.append(id);
				}
				query.append(" ) ");
			}
			query.append("ORDER BY name");
			Statement st = con.createStatement();
			rs = st.executeQuery(query.toString());
			while(rs.next())
			{
				ListItem listItem = new ListItem(rs.getString("name"));
				listItem.setAttribute("id", rs.getInt("id"));
				result.add(listItem);
			}
			rs.close();
			st.close();
			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	public void deleteUser(int id)
	{
		try
		{
			String query = "DELETE FROM user WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * An id above zero updates that row; zero or a negative id inserts a new row stamped with
	 * now() and writes the generated key back into user.
	 */
	public void updateUser(int id, User user)
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;
			if(id > 0)
			{
				query = "UPDATE user SET login=?, name=?, email=?, descr=?, pswd=?, laf=?, status=?, cgr=?, cgr_mode=?, "
						+ "pids=?, contract_pid=?, contract_cid=?, config=? WHERE id=?";
				ps = con.prepareStatement(query);
				// Parameters 1 to 13 hold the same fields in both statements, so only the UPDATE
				// needs the fourteenth, its WHERE id.
				ps.setInt(14, id);
			}
			else
			{
				query = "INSERT INTO user ( login, name, email, descr, pswd, laf, dt, status, cgr, cgr_mode, pids, contract_pid, contract_cid, config )"
						+ " VALUES ( ?, ?, ?, ?, ?, ?, now(), ?, ?, ?, ?, ?, ?, ? )";
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			}
			ps.setString(1, user.getLogin());
			ps.setString(2, user.getName());
			ps.setString(3, user.getEmail());
			ps.setString(4, user.getDescription());
			ps.setString(5, user.getPassword());
			ps.setString(6, user.getLaf());
			ps.setInt(7, user.getStatus());
			ps.setLong(8, user.getContractGroups());
			ps.setInt(9, user.getContractGroupsMode());
			// The permitted pids list is stored as one string, which loadUserFromRS turns back
			// into a list with Utils.stringToIntegerList.
			ps.setString(10, Utils.listToString(user.getPermittedContractPids()));
			ps.setInt(11, user.getContractPid());
			ps.setInt(12, user.getContractCid());
			ps.setString(13, user.getConfig());
			ps.executeUpdate();
			if(id > 0)
			{
				user.setID(id);
			}
			else
			{
				// Only the insert was prepared with RETURN_GENERATED_KEYS, which lets the new id
				// be read from the statement.
				user.setID(ServerUtils.lastInsertId(ps));
			}
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean checkLogin(String login)
	{
		// Starts true, so the method also reports the login as free if the query fails.
		boolean result = true;
		try
		{
			String query = "SELECT COUNT(*) FROM user WHERE login=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, login);
			
			ResultSet rs = ps.executeQuery();
			// True only when the count is zero, meaning no user has this login yet.
			result = !(rs.next() && rs.getInt(1) > 0);
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	//подгружаем данные
	private void loadUserFromRS(User user, ResultSet rs) throws SQLException
	{
		user.setID(rs.getInt("id"));
		user.setLogin(rs.getString("login"));
		user.setName(rs.getString("name"));
		user.setEmail(rs.getString("email"));
		user.setDescription(rs.getString("descr"));
		user.setPassword(rs.getString("pswd"));
		user.setLaf(rs.getString("laf"));
		user.setStatus(rs.getInt("status"));
		user.setContractGroups(rs.getLong("cgr"));
		user.setContractGroupsMode(rs.getInt("cgr_mode"));
		user.setPermittedContractPids(Utils.stringToIntegerList(rs.getString("pids")));
		// The dt column is set once, on insert, and is converted here from a SQL timestamp to a
		// Calendar.
		user.setDate(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("dt")));
		user.setContractPid(rs.getInt("contract_pid"));
		user.setContractCid(rs.getInt("contract_cid"));
		// The title is derived rather than stored, e.g. login "admin" and name "Admin" give "admin
		// [ Admin ]".
		user.setTitle(user.getLogin() + " [ " + user.getName() + " ]");
		user.setConfig( rs.getString("config") );
	}
}
