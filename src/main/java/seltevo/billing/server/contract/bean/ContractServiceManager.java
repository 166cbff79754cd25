/*
 * Reads, writes and deletes rows of the contract_service table, which links a contract (cid) to a
 * service (sid) over a date range date1..date2, using the JDBC connection given to the
 * constructor. The list queries filter by contract and, optionally, by a date, a date interval, a
 * set of service ids or the module id (mid) held in the joined service table. All of them turn
 * rows into ContractService beans with getFromRS. getContractServiceSet builds on the Calendar
 * list query. SQL failures are caught and printed, leaving callers with an empty list, null or no
 * change.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ContractServiceManager
{
	/**
	 * Owned by the caller; nothing here commits or closes it.
	 */
	private Connection	con;
    //=================================================================================================================

    public ContractServiceManager(Connection con)
    {
        this.con = con;
    }

    //=================================================================================================================

    public List<ContractService> getContractServiceList(int cid, int mid)
    {
        List<ContractService> result = new ArrayList<ContractService>();
        try
        {
            // The join keeps only services whose mid equals the given module id. It also brings in
            // service.title, which is why getFromRS is called with titleLoad true here.
            String query = "SELECT contract_service.*, service.title FROM contract_service"+
            " INNER JOIN service ON contract_service.sid=service.id AND service.mid=? WHERE cid=?";
            PreparedStatement ps = con.prepareStatement(query);
            try
            {
            ps.setInt(1, mid);
            ps.setInt(2, cid);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {           
                result.add(getFromRS(rs,true));
            }
            }
            finally
            {
                // The finally closes the statement whether or not the query throws.
                ps.close();
            }
            return result;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return(result);
    }
    //=================================================================================================================
    /**
     * Возвращает привязку контракта к услугам на указанную дату
     * @param cid идентификатор контракта
     * @param date дата
     * @return список привязки контракта к услугам на указанную дату, если date=null, возвращаются все привязки договора
     */
    public List<ContractService> getContractServiceList(int cid, Calendar date)
    {
        List<ContractService> result = new ArrayList<ContractService>();
        try
        {
            // The "? IS NULL" test switches the date filter off: when the bound date is null,
            // every row of the contract is returned. Otherwise a row must start on or before the
            // date and either end on or after it or have no end. A row with a null date1 matches
            // only when no date is given.
            String query = "SELECT * FROM contract_service WHERE cid=? AND ( ? IS NULL OR ( (date1<=?) AND (date2 IS NULL OR date2>=?) ) ) "+
            "ORDER BY date1";
            PreparedStatement ps = con.prepareStatement(query);
            // The same converted value fills all three date slots, so the null test and both bound
            // checks see the same date.
            Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
            ps.setInt(1, cid);
            ps.setDate(2, sqlDate);
            ps.setDate(3, sqlDate);
            ps.setDate(4, sqlDate);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {           
                result.add(getFromRS(rs,false));
            }
            ps.close();
            return result;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return(result);
    }
    
    public List<ContractService> getContractServiceList(int cid, int mid, java.util.Date date)
    {
        List<ContractService> result = new ArrayList<ContractService>();
        try
        {
            // Uses the same date rule as the Calendar overload, plus a join on service that keeps
            // only services of module mid. The date arrives as a java.util.Date and is converted
            // with convertDateToSqlDate.
            String query = "SELECT * FROM contract_service as cs "+
            		" INNER JOIN service ON cs.sid=service.id "+
            		" WHERE cs.cid=? AND (? IS NULL OR ((cs.date1<=?) AND (cs.date2 IS NULL OR cs.date2>=?))) AND service.mid=? "+
		            "ORDER BY cs.date1";
            PreparedStatement ps = con.prepareStatement(query);
            Date sqlDate = TimeUtils.convertDateToSqlDate(date);
            ps.setInt(1, cid);
            ps.setDate(2, sqlDate);
            ps.setDate(3, sqlDate);
            ps.setDate(4, sqlDate);
            ps.setInt(5, mid);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {           
                // titleLoad is false here, so serviceTitle stays unset even though the service
                // table is joined.
                result.add(getFromRS(rs,false));
            }
            ps.close();
            return result;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return(result);
    }
    

    /**
     * Возвращает массив кодов услуг доступных на указанную дату
     * @param cid - id данных договора
     * @param date - дата
     * @return set-набор id услуг, если date=null, то возвращается все имеющиеся услуги по договору
     */
    public Set<Integer> getContractServiceSet(int cid, java.util.Date date)
    {
    	Set<Integer> result = new HashSet<Integer>();
    	// The set drops duplicates: two link rows for the same service, for example with different
    	// date ranges, give a single entry.
    	for(ContractService cs:getContractServiceList(cid, TimeUtils.convertDateToCalendar(date)))
    		result.add(cs.getServiceID());
    	
    	return result;
    }
    
    

    //=================================================================================================================
    /**
     * Возвращает привязку контракта к услуге.
     * @param id Идентификатор
     * @return Привязка контракта к услуге.
     */
    public ContractService getContractServiceByID(int id)
    {
        ContractService result = null;
        try
        {
            String query = "SELECT * FROM contract_service WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Only the first row is read; an unknown id leaves the result null.
            if(rs.next())
                result = getFromRS(rs,false);
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return(result);
    }
    //=================================================================================================================
    /**
     * Обновить привязку контракта к услуге
     * @param id id
     * @param value новое значение привязки контракта 
     */
    public void updateContractService(String id, ContractService value)
    {
        try
        {
            String query;
            PreparedStatement ps;
            // The literal "new" inserts a row and requests generated keys. Any other string is
            // parsed as the id of the row to update, with -1 as the fallback passed to
            // Utils.parseInt.
            if(id.equals("new"))
            {
                query = "INSERT INTO contract_service (cid, sid, date1, date2, comment)"+
                " VALUES (?, ?, ?, ?, ?)";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            }
            else{
                query = "UPDATE contract_service SET cid=?, sid=?, date1=?, date2=?, comment=? "+
                    "WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(6, Utils.parseInt(id, -1));
            }
            // Parameters 1 to 5 follow the same column order in both statements, so these binds
            // serve either one. Parameter 6 exists only for the UPDATE.
            ps.setInt(1, value.getContractID());
            ps.setInt(2, value.getServiceID());
            ps.setDate(3, TimeUtils.convertDateToSqlDate(value.getDateFrom()));
            ps.setDate(4, TimeUtils.convertDateToSqlDate(value.getDateTo()));
            ps.setString(5, value.getComment());
            ps.executeUpdate();
            // Writing the id back lets the caller keep using value as the saved row. For a new
            // row, the id is the key from ServerUtils.lastInsertId.
            if(id.equals("new"))
                value.setID( ServerUtils.lastInsertId(ps) );
            else
                value.setID( Utils.parseInt(id, -1) );
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    //=================================================================================================================

    /**
     * Удаление привязки контракта к услуге.
     * @param id   id привязки к услуге 
     */
    public void deleteContractService(int id)
    {
        try
        {
            PreparedStatement ps = con.prepareStatement("DELETE FROM contract_service WHERE id=?");
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //=================================================================================================================
    /**
     * Удаление привязок контракта к услугам.
     * @param cid   id договора
     * @param mid   id модуля
     */

    public void deleteContractService(int cid, int mid)
    {
        try
        {
            // The WHERE condition on csrv.cid drops the null-filled rows the LEFT JOIN would
            // otherwise add. As a result, only links of this contract to services of module mid
            // are collected.
            String query = "SELECT csrv.id FROM service as srv LEFT JOIN contract_service as "+
            "csrv ON csrv.sid=srv.id WHERE srv.mid=? AND csrv.cid=?";
            PreparedStatement ps = con.prepareStatement(query);
            String idlist = "";
            try
            {
            ps.setInt(1, mid);
            ps.setInt(2, cid);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                // A comma goes before every id except the first, so ids 5 and 9 give "5,9".
                if(Utils.notBlankString(idlist))
                    idlist = idlist+",";
                idlist = idlist+rs.getInt(1);
            }
            }
            finally
            {
                ps.close();
            }
            // When there are no matching links, no DELETE is sent. The select statement has
            // already been closed by the finally above before the delete is prepared.
            if(Utils.notBlankString(idlist))
            {
                query = "DELETE FROM contract_service WHERE id IN ("+idlist+")";
                ps = con.prepareStatement(query);
                try
                {
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //=================================================================================================================
    /**
     * Удаление привязок контракта к услугам.
     * @param ids   id привязок к услугам 
     */
    public void deleteContractService(String ids)
    {
        try
        {
        	
            List<Integer> idList = new ArrayList<Integer>();
            // Each comma-separated token is trimmed and empty tokens are skipped, so " 3, 7,,12"
            // yields 3, 7 and 12. A token that is not a number throws before any statement is
            // prepared, so nothing is deleted.
            for(String part : ids.split(","))
            {
                part = part.trim();
                if(part.length() > 0)
                    idList.add(Integer.parseInt(part));
            }
            // A blank or comma-only string ends the method here without touching the database.
            if(idList.isEmpty())
                return;
            // One ? per id keeps the values as bound parameters; for three ids the clause reads IN
            // (?,?,?).
            StringBuilder placeholders = new StringBuilder();
            for(int i = 0; i < idList.size(); i++)
            {
                if(i > 0)
                    placeholders.append(",");
                placeholders.append("?");
            }
            PreparedStatement ps = con.prepareStatement("DELETE FROM contract_service WHERE id IN ("+placeholders+")");
            for(int i = 0; i < idList.size(); i++)
                ps.setInt(i + 1, idList.get(i));
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //=================================================================================================================


    //=================================================================================================================
    /**
     * Заполняет бин из ResultSet
     * @param rs
     * @param titleLoad загружать ли название услуги
     * @throws SQLException
     */
    private ContractService getFromRS(ResultSet rs, boolean titleLoad) throws SQLException{
        // Columns are read by name, so the query must return id, cid, sid, date1, date2 and
        // comment, plus title when titleLoad is true.
        ContractService tariffService = new ContractService();
        tariffService.setID(rs.getInt("id"));
        tariffService.setContractID(rs.getInt("cid"));
        tariffService.setServiceID(rs.getInt("sid"));
        tariffService.setDateFrom(rs.getDate("date1"));
        tariffService.setDateTo(rs.getDate("date2"));
        tariffService.setComment(rs.getString("comment"));
        if (titleLoad)
        	tariffService.setServiceTitle(rs.getString("title"));
        return tariffService;
    }

	/**
	 * Получить привязку контракта к услугам на интервале дат
	 * @param cid
	 * @param sids
	 * @param date1
	 * @param date2
	 */
	public List<ContractService> getContractServiceList(int cid, List<Integer> sids, Calendar date1, Calendar date2)
	{
		List<ContractService> result = new ArrayList<ContractService>();
		
		// Only SQLException is caught here; any other exception thrown inside reaches the caller.
		try
		{
			// TO_DAYS compares whole days and ignores the time of day. A row matches when it
			// starts on or before date1 and ends on or after date2, with null bounds counting as
			// open, so the row must cover the whole interval. For example, a row spanning days 1
			// to 10 matches the interval 3 to 5 but not 3 to 12.
			PreparedStatement ps = con.prepareStatement(
				"SELECT * FROM contract_service WHERE cid=? AND "+
				"(date1 IS NULL OR TO_DAYS(date1)<=TO_DAYS(?)) AND (date2 IS NULL OR TO_DAYS(date2)>=TO_DAYS(?)) AND sid IN (" + Utils.listToString(sids) + ")");
			
			ps.setInt(1, cid);
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date1));
			ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date2));
			
			ResultSet rs = ps.executeQuery();
			
			while(rs.next()) result.add(getFromRS(rs, false));
			
			rs.close();
			ps.close();
			
			return result;
		}
		catch(SQLException ex){ex.printStackTrace();}
		
		return result;
	}
}
