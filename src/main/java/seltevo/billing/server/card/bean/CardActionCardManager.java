/*
 * Maintains and queries the link rows between card actions and cards for one module, in a table
 * named with the module id. The links of an action are replaced as a whole, listed, checked
 * against card statuses in the module's card data table to decide whether the action can be
 * undone, and grouped by card amount. Every method uses the given connection and prints any
 * exception rather than throwing it.
 */
package seltevo.billing.server.card.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CardActionCardManager
{
    private Connection con;
    private int mid;
    private String tableName;

    public CardActionCardManager(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
        // Each module has its own link table; for example, module 3 uses card_action_card_3.
        tableName = new StringBuilder("card_action_card_").append(mid).toString();
    }

    /**
     * Обновление "связи" карт с действием.
     * 
     * @param cardActionId действие
     * @param cards список карт
     */
    public void updateCards(int cardActionId, List<Integer> cards)
    {
        // Deletes every link of the action, then inserts one row per list entry, so the list
        // replaces the old set. An empty list just clears it, and duplicate ids are inserted as
        // given. If an insert fails, the delete and the earlier inserts have already run, and the
        // error is printed, not thrown.
        try
        {
            String query = null;
            PreparedStatement ps = null;
            query = new StringBuilder("DELETE FROM ")
                .append(tableName)
                .append(" WHERE action_id=?").toString();
            ps = con.prepareStatement(query);
            ps.setInt(1, cardActionId);
            ps.executeUpdate();
            ps.close();

            query = new StringBuilder("INSERT INTO ")
                .append(tableName)
                .append(" (action_id, card_id) VALUES (?, ?)").toString();
            ps = con.prepareStatement(query);
            try
            {
            ps.setInt(1, cardActionId);
            // A null element fails on unboxing and ends the loop through the catch below.
            for (Integer card : cards)
            {
                ps.setInt(2, card);
                ps.executeUpdate();
            }
            }
            finally
            {
                ps.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Возвращает список кодов карт для действия.
     * 
     * @param cardActionId Id действия.
     * 
     * @return List<Integer>
     */
    public List<Integer> getCards(int cardActionId)
    {
        // Card ids come back in ascending order; on error, the ids read so far are returned.
        List<Integer> result = new ArrayList<Integer>();
        try
        {
            String query = null;
            PreparedStatement ps = null;
            query = new StringBuilder("SELECT card_id FROM ")
                    .append(tableName)
                    .append(" WHERE action_id=? ORDER BY card_id").toString();
            ps = con.prepareStatement(query);
            ps.setInt( 1, cardActionId );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                result.add( rs.getInt( 1 ) );
            }
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Возвращает <code>true</code> действие можно отменить.
     *
     * @param action действие
     * @return возможность отмены
     */
    public boolean checkCanUndo(CardAction action)
    {
        // An action is undoable only when none of its linked cards has a status other than the
        // expected one: type 1 expects CARD_ACTIVE, and every other type expects CARD_LOCK. For
        // example, a type-1 action with three cards, one of them locked, counts 1 and returns
        // false, while an action with no linked cards counts 0 and returns true. Errors also
        // return false.
        boolean result = false;
        try
        {
            String query = new StringBuilder("SELECT COUNT(*) ")
                .append("FROM ")
                .append(tableName).append(" AS action_card ")
                .append("INNER JOIN card_data_").append(mid).append(" AS card ON action_card.card_id=card.id ")
                .append("AND action_card.action_id=? AND card.status!=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, action.getId());
            if( action.getType() == 1 )
            {
                ps.setInt(2, Card.CARD_ACTIVE);
            }
            else
            {
                ps.setInt(2, Card.CARD_LOCK);
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                result = rs.getInt(1) == 0;
            }
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Возвращает сгруппированные по суммам в действии количества.
     * 
     * @param cardAction Id действия.
     * 
     * @return сгруппированные по суммам в действии количества
     */
    public Map<Float, Integer> getCostGroups( int cardAction )
    {
        // The TreeMap keeps amounts in ascending order; cards with amounts 100, 100 and 50 give
        // {50.0=1, 100.0=2}.
        Map<Float, Integer> result = new TreeMap<Float, Integer>();
        try
        {
            String query = new StringBuilder("SELECT card.summa, COUNT(*) ")
                    .append("FROM card_data_").append(mid).append(" AS card ")
                    .append("INNER JOIN ").append(tableName).append(" AS action_card ON card.id=action_card.card_id ")
                    .append("WHERE action_card.action_id=? ")
                    .append("GROUP BY card.summa").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cardAction);
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                result.put(rs.getFloat(1), rs.getInt(2));
            }
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
