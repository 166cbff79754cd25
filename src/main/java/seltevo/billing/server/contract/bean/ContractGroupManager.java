package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.bean.BaseManager;

/**
 * Класс для работы с группами договоров.
 * Группы задаются битовой маской, и один договор может включаться в несколько групп одновременно.
 * 
 *
 */
public class ContractGroupManager 
	extends BaseManager
{
	/**
	 * Each row is one group; ids 0 to 62 are filled in when missing from the table.
	 */
	private static final String TABLE_NAME = "contract_group";
	
	/**
	 * Конструктор
	 * 
	 * @param con соединение с базой
	 */
	public ContractGroupManager(Connection con)
	{
		super(con);
	}
	
	/**
	 * Возвращает список всех групп договоров, включая отсутствующие в таблице.
	 * 
	 * @return список групп
	 */
	public List<ContractGroup> getGroupList()
	{
		return getGroupList(true);
	}
	
	/**
	 * Возвращает список групп договоров.
	 * 
	 * @param all дополнять ли список выключенными группами, отсутствующими в таблице
	 * 
	 * @return список групп
	 */
	public List<ContractGroup> getGroupList(boolean all)
	{
		// The list keeps the table order; the map only serves to find which ids 0 to 62 are
		// missing.
		List<ContractGroup> list = new ArrayList<ContractGroup>();
		Map<Integer,ContractGroup> map = new HashMap<Integer,ContractGroup>();
		
		try
		{
			StringBuilder query = new StringBuilder();
			
			query.append("SELECT * FROM ");
			query.append(TABLE_NAME);
			
			PreparedStatement ps = con.prepareStatement(query.toString());
				
			ResultSet rs = null;
			try
			{
			rs = ps.executeQuery();
			
			while(rs.next()){
				
				ContractGroup contractGroup = new ContractGroup();
				contractGroup.setId(rs.getInt("id"));
				contractGroup.setTitle(rs.getString("title"));
				contractGroup.setEnabled(rs.getBoolean("enable"));
				
				list.add(contractGroup);
				map.put(contractGroup.getId(), contractGroup);
			}
			 
			}
			finally
			{
				if(rs != null) rs.close();
				ps.close();
			}
			
			if(all)
			{
				// Placeholders are appended after the table rows, so the list is not sorted by id,
				// and table rows with ids above 62 are kept as they are.
				for(int i = 0; i < 63; i++)
				{
					ContractGroup contractGroup = map.get(i);
					if(contractGroup==null)
					{
						contractGroup = new ContractGroup();
						contractGroup.setId(i);
						// The id is padded to two digits, so id 5 gets the title "Группа 05".
						contractGroup.setTitle("Группа "+String.format("%1$02d", i));
						contractGroup.setEnabled(false);
						list.add(contractGroup);
					}
				}
			}
		}
		catch (Exception e) 
		{
			// On any error the list so far is returned, possibly empty, and placeholders may be
			// missing.
			e.printStackTrace();
		}
		
		return list;
	}
	
}
