/*
 * Reads, writes and deletes rows of the contract_script table, which ties a contract (cid) to a
 * script (script_id) over an optional date range date1..date2, using the JDBC connection passed to
 * the constructor. All four read methods build ContractScript beans through loadFromRS, so the
 * column names there must match each SELECT. Each public method catches any exception and prints
 * its stack trace, then returns an empty list, null or nothing, so callers cannot tell a failure
 * from a query that found no rows.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ContractScriptManager
{
	/**
	 * Shared by all calls. Nothing in this class commits or closes it, so its transactions and
	 * lifetime stay with whoever passed it in.
	 */
	private Connection	con;
    //=================================================================================================================

    public ContractScriptManager(Connection con)
    {
        this.con = con;
    }

    //=================================================================================================================
    /**
     * Возвращает список скриптов относящихся к контракту
     * @param cid Номер контракта
     * @return Возвращает список скриптов относящихся к контракту. Если таких нет, возвращает пустой список.
     */
    public List<ContractScript> getContractScriptList(int cid)
    {
        // Created before the try, so the method returns a list and never null. If an exception is
        // thrown partway through the loop, the rows added before it are still returned.
        List<ContractScript> result = new ArrayList<ContractScript>();
        try
        {
            // Rows come ordered by date1, so a contract's scripts appear in order of their start
            // date.
            String query = "SELECT * FROM contract_script WHERE cid=? ORDER BY date1";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                ContractScript contractScript = new ContractScript();
                loadFromRS(contractScript, rs);
                result.add(contractScript);
            }
            rs.close();
            return result;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return(result);
    }

    //=================================================================================================================
    /**
     * Возвращает список скриптов относящихся к контракту
     * @param cid   ID контракта
     * @param date  дата для получения скриптов на указанную дату
     * @return Возвращает список скриптов относящихся к контракту. Если таких нет, возвращает пустой список.
     */
    public List<ContractScript> getContractScriptList(int cid, Calendar date)
    {
        List<ContractScript> result = new ArrayList<ContractScript>();
        try
        {
            // A row matches when the date lies inside its range, and a null bound counts as open:
            // a row with date1 null and date2 at day D matches any date up to and including D.
            // Unlike the other list method, there is no ORDER BY, so the database decides the row
            // order.
            String query = "SELECT * FROM contract_script WHERE cid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
            ps.setInt(1, cid);
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date));
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {    
            	ContractScript contractScript = new ContractScript();
            	loadFromRS(contractScript, rs);
                result.add(contractScript);
            }
            return result;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return(result);
    }
    //=================================================================================================================
    /**
     * Возвращает связь запись между договором и скриптом
     * @param id Номер записи
     * @return Возвращает связь запись. При отсутствии записи возвращает null.
     */
    public ContractScript getContractScriptByID(int id)
    {
        ContractScript result = null;
        try
        {
            String qr = "SELECT * FROM contract_script WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(qr))
            {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Only the first row is read. When there is no row, the result stays null.
            if(rs.next())
            {
            	result = new ContractScript();
            	loadFromRS(result, rs);
            }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return(result);
    }

    //=================================================================================================================
    /**
     * Возвращает записи по ID скрипта
     * @param cid       ID контракта
     * @param scriptId  ID скрипта
     * @return Возвращает связь запись. При отсутствии записи возвращает null.
     */
    public ContractScript getContractScriptByScriptID(int cid, int scriptId)
    {
    	ContractScript result = null;
        try
        {
            String query = "SELECT * FROM contract_script WHERE cid=? AND script_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, scriptId);
            ResultSet rs = ps.executeQuery();
            // If several rows share this cid and script_id, only the first one returned is used.
            // With no ORDER BY, the database decides which row that is.
            if (rs.next())
            {
            	result = new ContractScript();
            	loadFromRS(result, rs);
            }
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
     * Изменение/Добавление записи между договором и скриптом
     * @param id Номер записи. Если значение = "new", будет добавлена связь запись, в противном случае существующая.
     * @param value Новое значение
     */
    public void updateContractScript(String id, ContractScript value)
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;
            // The literal "new" selects an INSERT, and any other string is taken as the numeric id
            // of the row to UPDATE. A null id throws here and lands in the catch below, so nothing
            // is written.
            if(id.equals("new"))
            {
                query = "INSERT INTO contract_script "
                	+ "( cid, date1, date2, script_id, comment)"
                	+ " VALUES (?, ?, ?, ?, ?)";
                // Generated keys are requested so that the new row's id can be read back after
                // executeUpdate.
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            }
            else
            {
                query = "UPDATE contract_script SET "
                    + "cid=?, date1=?, date2=?, script_id=?, comment=? "
                    + "WHERE id=?";
                ps = con.prepareStatement(query);
                // Parameter 6 is bound before parameters 1 to 5. JDBC ignores the binding order
                // and only needs all parameters set before execution. -1 is the fallback passed to
                // Utils.parseInt.
                ps.setInt(6, Utils.parseInt(id, -1));
            }
            // Parameters 1 to 5 use the same column order in both statements, so one block of
            // binds serves both the INSERT and the UPDATE.
            ps.setInt(1, value.getContractID());
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(value.getDate1()));
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(value.getDate2()));
            ps.setInt(4, value.getScriptID());
            ps.setString(5, value.getComment());
            ps.executeUpdate();
            // The id is written back into value, so after the call the bean carries the id of the
            // row it was saved to.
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
     * Удаление связь записи между договором и скриптом
     * @param id Номер записи
     */
    public void deleteContractScript(int id)
    {
        try
        {
            // Deleting an id that has no row is not an error; executeUpdate simply changes
            // nothing.
            String query = "DELETE FROM contract_script WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    
    
    
    
    
    
    /**
     * Заполняет бин из ResultSet
     * @throws SQLException
     */
    private void loadFromRS(ContractScript script, ResultSet rs) throws SQLException
    {
    	// Columns are read by name, so any SELECT that feeds this method must return id, cid,
    	// date1, date2, script_id and comment.
    	script.setID(rs.getInt("id"));
    	script.setContractID(rs.getInt("cid"));
    	script.setDate1(TimeUtils.convertDateToCalendar(rs.getDate("date1")));
    	script.setDate2(TimeUtils.convertDateToCalendar(rs.getDate("date2")));
    	script.setScriptID(rs.getInt("script_id"));
    	script.setComment(rs.getString("comment"));
    }
}
