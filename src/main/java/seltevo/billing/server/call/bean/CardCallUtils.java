/*
 * Creates a contract login from a prepaid card in the module table chosen by mid, using the card
 * code as login and the card PIN as password. It then writes a record to log_login_pswd. The
 * caller owns the connection, which is never closed here.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.card.bean.Card;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class CardCallUtils
{
    private int mid = -1;
    private Connection con = null;

    public CardCallUtils(Connection con, int mid)
    {
	    this.con = con;
	    this.mid = mid;
    }

    /** Создать логин к договору на основе предоплаченной карты.
        @return идентификатор логина */
    public int createLogin(int cid, Card card, int sessionCount)
    {
	    int id = -1;
	    // Returns -1 with no database work unless the card exists and has one of the two accepted
	    // statuses.
	    if(card == null
	       || (card.getStatus() != Card.CARD_ACTIVATE_CONTRACT
		   && card.getStatus() != Card.CARD_ACTIVE))
	    {
		    return id;
	    }

	    String qry = null;
	    PreparedStatement ps = null;

	    Contract contract =
		new ContractManager(con).getContractByID(cid);
	    if(contract == null)
	    {
		    return id;
	    }

	    try
	    {
		    // The table name is user_login_ followed by the module id, e.g. mid 3 gives
		    // user_login_3.
		    qry = new StringBuilder("INSERT INTO user_login_").append(mid)
						      .append(" ( cid, login, pswd, date1, date2, comment, session ) ")
						      .append("VALUES ( ?, ?, ?, ?, ?, ?, ? )")
						      .toString();
		    ps = con.prepareStatement(qry);
		    ps.setInt(1, contract.getID());
		    ps.setInt(2, card.getCardCode());
		    ps.setString(3, card.getCardPinCode());
		    ps.setDate(4, TimeUtils.convertDateToSqlDate(contract.getDateFrom()));
		    ps.setDate(5, TimeUtils.convertDateToSqlDate(contract.getDateTo()));
		    ps.setString(6, new StringBuilder("Card N ").append(card.getID()).toString());
		    ps.setInt(7, sessionCount);
		    ps.executeUpdate();

		    // The new id is read on the same connection right after the insert; the log row then
		    // records mid and that id.
		    id = ServerUtils.lastInsertId(con);
		    ps.close();

		    qry = "INSERT INTO log_login_pswd VALUES ( NOW(), 0, ?, ? )";
		    ps = con.prepareStatement(qry);
		    ps.setInt(1, mid);
		    ps.setInt(2, id);
		    ps.executeUpdate();
	    }
	    catch(Exception ex)
	    {
		    // Failures are only printed. A failed login insert returns -1, while a failed log
		    // insert still returns the new id.
		    ex.printStackTrace();
	    }
	    finally
	    {
		    if(ps != null)
		    {
			    try
			    {
				    ps.close();
			    }
			    catch(Exception e)
			    {
				    e.printStackTrace();
			    }
		    }
	    }
	    return id;
    }
}
