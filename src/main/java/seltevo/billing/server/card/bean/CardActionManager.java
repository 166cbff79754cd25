/*
 * Stores, reads, lists and deletes card actions in the module's own action table, mapping each row
 * to a CardAction. Saving inserts or updates depending on the action id, and a fresh insert writes
 * the generated key back into the object. Listing can filter by dealer, type and a period, and it
 * joins the module's dealer table for the dealer title. Every method catches and prints exceptions
 * and closes its statement in a finally block.
 */
package seltevo.billing.server.card.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Period;

public class CardActionManager
{
    private Connection con;
    private int mid;
    private String tableName;

    public CardActionManager(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
        // The table name carries the module id; for example, module 3 uses card_action_3.
        tableName = new StringBuilder("card_action_").append(mid).toString();
    }

    /**
     * Обновление информации о "действии" в биллинге.
     * @param action
     */
    public void updateAction(CardAction action)
    {
        PreparedStatement ps = null;
        try
        {
            String query = null;
            // An id of zero or less means a new row, so the insert path is taken; any positive id
            // updates that row.
            if( action.getId() <= 0 )
            {
                query = new StringBuilder("INSERT INTO ")
                    .append(tableName)
                    .append(" (type, dtime, dealer_id, count, summ, cost) VALUES (?,?,?,?,?,?)").toString();
                // Generated keys are requested so lastInsertId can read the new id afterwards.
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            }
            else
            {
                query = new StringBuilder("UPDATE ")
                    .append(tableName)
                    .append(" SET type=?, dtime=?, dealer_id=?, count=?, summ=?, cost=? ")
                    .append("WHERE id=?").toString();
                ps = con.prepareStatement(query);
                // The id is bound as the seventh parameter, after the six column values that both
                // statements bind below in the same order.
                ps.setInt(7, action.getId());
            }
            ps.setInt(1, action.getType());
            ps.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(action.getTime()));
            ps.setInt(3, action.getDealerId());
            ps.setInt(4, action.getCardCount());
            ps.setFloat(5, action.getCardSumma());
            ps.setFloat( 6, action.getCost() );

            ps.executeUpdate();
            // Only a new action gets its id replaced, and only after the insert has run.
            if( action.getId() <= 0 )
            {
                action.setId( ServerUtils.lastInsertId( ps ) );
            }
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs even when an exception skipped the earlier close.
            ServerUtils.closeQuietly( ps );
        }
    }

    /**
     * Возвращает действие по коду.
     *
     * @param id код действия
     * @return действие
     */
    public CardAction getActionById(int id)
    {
        // Returns null when no row has the id or the query fails.
        CardAction result = null;
        PreparedStatement ps = null;
        try
        {
            String query = new StringBuilder("SELECT * FROM ")
                .append(tableName)
                .append(" WHERE id=?").toString();
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                // The plain SELECT has no dealer title column, so the title is not loaded.
                result = getActionFromRs(rs, false);
            }
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeQuietly( ps );
        }
        return result;
    }

    /**
     * Возвращает список действий.
     *
     * @param dealerId код диллера
     * @param dateBegin дата начала
     * @param dateEnd дата окончания
     * @param type тип действия
     * 
     * @return список действий
     */
    @Deprecated
    public List<CardAction> getActionList(int dealerId, Date dateBegin,
                                          Date dateEnd, int type)
    {
        // Wraps the two dates in a Period and delegates to the Period variant.
        return getActionList( dealerId, new Period( dateBegin, dateEnd ), type );
    }

    public List<CardAction> getActionList(int dealerId, Period period,
                                          int type)
    {
        List<CardAction> result = new ArrayList<CardAction>();
        PreparedStatement ps = null;
        try
        {
            // i tracks the next placeholder. Parameters must be bound below in the same order as
            // the conditions are appended, or values land on the wrong column.
            int i = 1;
            ResultSet rs = null;
            StringBuilder query = new StringBuilder();
            // WHERE 1>0 is always true, so each optional filter can start with AND. The LEFT JOIN
            // keeps actions that have no dealer row, leaving their title null.
            query.append("SELECT action.*, dealer.title FROM ")
                .append(tableName).append(" AS action ")
                .append(" LEFT JOIN card_dealer_").append(mid).append(" AS dealer ON action.dealer_id=dealer.id")
                .append(" WHERE 1>0");
            // A dealerId or type of zero or less adds no filter.
            if( dealerId > 0 )
            {
                query.append(" AND action.dealer_id=?");
            }
            if( type > 0 )
            {
                query.append(" AND action.type=?");
            }
            // The from bound is inclusive, while the upper bound uses getNextToDate with a strict
            // less-than. For example, dealer 5, type 0 and only a from date give two placeholders:
            // 1 = 5 and 2 = the from date.
            if (period != null)
            {
                if (period.getFromDate() != null)
                {
                    query.append(" AND action.dtime>=?");
                }
                if (period.getToDate() != null)
                {
                    query.append(" AND action.dtime<?");
                }
            }
            query.append(" ORDER BY dtime");

            ps = con.prepareStatement(query.toString());

            if( dealerId > 0 )
            {
                ps.setInt(i++, dealerId);
            }
            if( type > 0 )
            {
                ps.setInt(i++, type);
            }
            if (period != null)
            {
                if (period.getFromDate() != null)
                {
                    // Bounds are bound as SQL dates, without a time of day.
                    ps.setDate(i++, TimeUtils.convertDateToSqlDate(period.getFromDate()));
                }
                if (period.getToDate() != null)
                {
                    ps.setDate(i++, TimeUtils.convertDateToSqlDate(period.getNextToDate()));
                }
            }

            rs = ps.executeQuery();
            while( rs.next() )
            {
                result.add( getActionFromRs( rs, true ) );
            }

            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeQuietly( ps );
        }
        return result;
    }

    /**
     * Удаление действия
     * @param id код действия
     */
    public void deleteAction(int id)
    {
        PreparedStatement ps = null;
        try
        {
            // Removes only the action row from this table.
            String query = new StringBuilder("DELETE FROM ")
                    .append(tableName)
                    .append(" WHERE id=?").toString();
            ps = con.prepareStatement(query);
            ps.setInt( 1, id );
            ps.executeUpdate();

            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeQuietly( ps );
        }
    }

    /**
     * loadDealerTitle must be true only when the query selected the dealer title column, as
     * getActionList does; the stored timestamp is converted to a Calendar.
     */
    private CardAction getActionFromRs(ResultSet rs, boolean loadDealerTitle)
        throws Exception
    {
        CardAction result = new CardAction();
        result.setId( rs.getInt( "id" ) );
        result.setDealerId( rs.getInt( "dealer_id" ) );
        if( loadDealerTitle )
        {
            result.setDealerTitle( rs.getString( "title" ) );
        }
        result.setType( rs.getInt( "type" ) );
        result.setTime( TimeUtils.convertTimestampToCalendar( rs.getTimestamp("dtime")) );
        result.setCardCount( rs.getInt( "count" ) );
        result.setCardSumma( rs.getFloat( "summ" ) );
        result.setCost( rs.getFloat( "cost" ) );
        
        return result;
    }
}
