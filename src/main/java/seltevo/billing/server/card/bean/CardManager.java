/*
 * Looks up, loads, checks and changes prepaid cards kept in a per-module table card_data_<mid>,
 * and turns an active card into a contract payment. findCard queries the local module's table
 * first and, when nothing is found, falls back to a second database described by super.* module
 * settings; that database's pool and settings are built once and cached in the shared setup object
 * under keys that contain mid. activated moves a card out of status 1 in whichever database it
 * came from, and copies a card from the second database into the local table through addCard.
 * addCardToContract then books the card's sum as a payment and writes or recalculates the monthly
 * balance row.
 */
package seltevo.billing.server.card.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.contract.bean.PaymentManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Trace;
import ru.seltevo.common.Utils;

public class CardManager
{
	private static final Logger log = Logger.getLogger(CardManager.class);
	/**
	 * Module id appended to card_data_ to name every local table used here; findCard searches
	 * locally only when it is above 0.
	 */
	private int mid = -1;
	/**
	 * Server setup that supplies pooled connections and also serves as the cache for the
	 * second-database configuration.
	 */
	private DefaultServerSetup setup;

	public CardManager(DefaultServerSetup setup, int mid )
	{
		this.mid = mid;
		this.setup = setup;
	}

	/**
	 * Returns the newest row with the given card code from the second database's
	 * card_data_<super.mid> table. It returns null when that database is not configured, when no
	 * row matches or when the query throws. The card keeps its row's id, code, sum and dates,
	 * while its contract, services, pattern and dealer are replaced by the configured super.*
	 * values.
	 */
	private Card getCardFromSuperDB(long login, Trace trace)
	{
		Card result = null;

		//--check super module--------------------------------------------------------------------
		SuperCardModule superModule = getCardSuperModule();

		if (superModule != null)
		{
 			if(trace != null)
 			{
 				trace.addReportLine("Try to found card in supermodule");
 			}

			Connection con = null;
			PreparedStatement ps = null;
			try
			{
				//--find card-------------------------------------------------------------------------
				con = superModule.getSuperSetup().getDBConnectionFromPool();
				// ORDER BY id DESC LIMIT 1 picks the row with the largest id when a code appears
				// more than once.
				String query = new StringBuilder("SELECT * FROM card_data_")
					.append(superModule.getSuperModuleId())
					.append(" WHERE card_code=? ORDER BY id DESC LIMIT 1").toString();
				ps = con.prepareStatement(query);
				ps.setLong(1, login);
				ResultSet rs = ps.executeQuery();
				if (rs.next())
				{
					if(trace != null)
					{
						trace.addReportLine("Supercard was found");
					}
					//--prepare card object-------------------------------------------------------------
					result = getCardFromRs(rs);
					result.setType(Card.TYPE_SUPER_DB);
					result.setContractID(superModule.getSuperContractId());
					result.setServiceActivateID(superModule.getActivateServiceId());
					result.setServicePayID(superModule.getPayServiceId());
					result.setPatternId(superModule.getPatternId());
					// The row's pt value is translated through the payment type map; an unmapped
					// value falls back to the entry under key 0, and without that entry the type
					// becomes 0. With a map {3→7, 5→9}, pt 5 gives 9 and pt 4 gives 0; with a map
					// {0→7}, every pt gives 7.
					int remotePaymentTypeId = result.getPaymentType();
					Integer localPaymentTypeId = superModule.getPaymentTypeMap().get(remotePaymentTypeId);
					if(localPaymentTypeId == null)
					{
						localPaymentTypeId = superModule.getPaymentTypeMap().get(0);
					}
					result.setPaymentType(localPaymentTypeId == null ? 0 : localPaymentTypeId);
					result.setDealerId(superModule.getDealerId());
				}
			}
			catch (Exception e)
			{
				if(trace != null)
				{
					trace.addReportLine("Error supercard found ", e.getMessage());
				}
				e.printStackTrace();
			}
			finally
			{
				// The statement is closed before the connection is returned to the second
				// database's pool.
				try
				{
					if (ps != null) ps.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				ServerUtils.closeConnection(con);
			}
		}
		return result;
	}

	/**
	 * Returns the second-database configuration for this module, building it only on the first
	 * call. The outcome is cached in setup under super_card_exist_<mid> as true or false, and on
	 * true the object itself is cached under super_card_config_<mid>. Once the flag is false,
	 * later calls return null without rereading settings. If reading settings or creating the pool
	 * throws, no flag is stored, so the next call tries again.
	 */
	private SuperCardModule getCardSuperModule()
	{
		String keySuperExist = new StringBuilder("super_card_exist_").append(mid).toString();
		String keySuperModule = new StringBuilder("super_card_config_").append(mid).toString();
		SuperCardModule superModule = null;
		Object superCardExist = setup.getObject(keySuperExist);
		if (superCardExist == null)
		{
			//--init supermodule------------------------------------------------------------------
			Connection con = null;
			try
			{
				con = setup.getDBConnectionFromPool();
				ModuleSetup moduleSetup = new ModuleSetup(con, mid);
				String dbDriver = moduleSetup.get("super.db.driver", null);
				String dbUrl = moduleSetup.get("super.db.url", null);
				String dbUser = moduleSetup.get("super.db.user", null);
				String dbPswd = moduleSetup.get("super.db.pswd", "");
				String dbMaxActive = moduleSetup.get("super.db.maxActive", null);
				String dbMaxIdle = moduleSetup.get("super.db.maxIdle", null);
				// getInt defaults to 0, so a missing id fails the positive-value check below.
				int superMid = moduleSetup.getInt("super.mid", 0);
				int superCid = moduleSetup.getInt("super.cid", 0);
				int dealerId = moduleSetup.getInt("super.dealer.id", 0);
				int actService = moduleSetup.getInt("super.act.sid", 0);
				int payService = moduleSetup.getInt("super.pay.sid", 0);
				int patternId = moduleSetup.getInt("super.pattern.id", 0);

				// Every numeric id must be positive, and driver, URL, user and payment type must
				// be non-blank. Otherwise the module is marked absent and the read values are
				// logged.
				String paymentType = moduleSetup.get("super.payment.type", "");
				//--check settings---------------------------------------------------------------------
				if (superMid > 0 && superCid > 0
						&& actService > 0 && payService > 0
						&& Utils.notBlankString(paymentType) && patternId > 0
						&& dealerId > 0
						&& Utils.notBlankString(dbDriver)
						&& Utils.notBlankString(dbUrl)
						&& Utils.notBlankString(dbUser))
				{
					//--init connection pool--------------------------------------------------------
					DefaultServerSetup superDbSetup = new DefaultServerSetup();
					superDbSetup.set("db.driver", dbDriver);
					superDbSetup.set("db.url", dbUrl);
					superDbSetup.set("db.user", dbUser);
					superDbSetup.set("db.pswd", dbPswd);
					// Pool limits are set only when given, leaving the pool's own defaults
					// otherwise.
					if (Utils.notBlankString(dbMaxActive)) superDbSetup.set("db.maxActive", dbMaxActive);
					if (Utils.notBlankString(dbMaxIdle)) superDbSetup.set("db.maxIdle", dbMaxIdle);
					superDbSetup.initConnectionPool();
					//--init super module object----------------------------------------------------
					superModule = new SuperCardModule();
					superModule.setSuperSetup(superDbSetup);
					superModule.setSuperModuleId(superMid);
					superModule.setSuperContractId(superCid);
					superModule.setDealerId(dealerId);
					superModule.setPatternId(patternId);
					superModule.setActivateServiceId(actService);
					superModule.setPayServiceId(payService);
					//--payments map----------------------------------------------------------------
					int intPaymentTypeId = Utils.parseInt(paymentType);
					// super.payment.type is either one positive id, stored under key 0 so that it
					// applies to every remote type, or, when Utils.parseInt yields 0 or less for
					// the whole string, a list of remote:local pairs split on semicolons. For
					// example, "3:7;5:9" maps remote 3 to local 7 and remote 5 to local 9, and a
					// piece without exactly one colon is skipped.
					if(intPaymentTypeId <= 0)
					{
						//--get and set payments map------------------------------------------------
						String[] pairs = paymentType.split(";");
						for (String pair : pairs)
						{
							String[] remote_local = pair.split(":");
							if(remote_local.length == 2)
							{
								superModule.addToPaymentTypeMap(Utils.parseInt(remote_local[0]),
										Utils.parseInt(remote_local[1]));
							}
						}
					}
					else
					{
						superModule.addToPaymentTypeMap(0, intPaymentTypeId);
					}
					// The object is stored before the true flag, because the cached-true branch
					// below reads it by this key.
					setup.putObject(keySuperModule, superModule);
					setup.putObject(keySuperExist, true);
				}
				else
				{
					// Caching false makes later calls skip initialisation and this log line.
					setup.putObject(keySuperExist, false);
					log.error(
							new StringBuilder("Error supercard init, params error, super.mid=")
							.append(superMid)
							.append("; super.cid=")
							.append(superCid)
							.append("; super.dealer.id=")
							.append(dealerId)
							.append("; super.act.sid=")
							.append(actService)
							.append("; super.pay.sid=")
							.append(payService)
							.append("; super.pattern.id=")
							.append(patternId)
							.append("; super.payment.type=")
							.append(paymentType)
							.toString());
				}
			}
			catch(Exception ex)
			{
				log.error(ex.getMessage(), ex);
			}
			finally
			{
				ServerUtils.closeConnection(con);
			}
		}
		else if(Boolean.TRUE.equals(superCardExist))
		{
			superModule = (SuperCardModule) setup.getObject(keySuperModule);
		}
		return superModule;
	}

	public Card findCard( String userName )
	{
		return findCard(userName, null);
	}
	
	/**
	 * найти карту по номеру
	 * 
	 * @param userName
	 * @param tracer
	 * @return
	 */
	public Card findCard(String userName, Trace tracer)
	{
		Card card = null;
		String query = null;
		PreparedStatement ps = null;
		// When Utils.parseInt returns its default -1 here, the local query is skipped, and that
		// same value still goes to the second-database lookup.
		int login = Utils.parseInt(userName, -1);
		if (mid > 0 && login >= 0)
		{
			Connection con = setup.getDBConnectionFromPool();
			try
			{
				query = new StringBuilder("SELECT * FROM card_data_")
					.append(mid)
					.append(" WHERE card_code=? ORDER BY id DESC LIMIT 1").toString();
				ps = con.prepareStatement(query);
				// Same newest-row rule as the second-database query: the largest id wins for a
				// repeated code.
				ps.setInt(1, login);
				ResultSet rs = ps.executeQuery();
				if (rs.next())
				{
					//--prepare card object-------------------------------------------------------------
					card = getCardFromRs(rs);
					card.setType(Card.TYPE_CURRENT_DB);
				}
				rs.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				ServerUtils.closeConnection(con);
			}
		}
		if(tracer != null)
		{
			tracer.addReportLine("Not found card in local base");
		}
		// A local match wins; the second database is consulted only when the local query found
		// nothing, was skipped or threw.
		if (card == null)
		{
			//--get card from super database--------------------------------------------------------
			card = getCardFromSuperDB(login, tracer);
		}
		return card;
	}
	
	/**
	 * Copies one card_data row into a Card and always stamps this manager's mid, even for a row
	 * read from the second database. The caller sets the type and, for that database, overrides
	 * the contract, services, pattern, dealer and payment type.
	 */
	private Card getCardFromRs(ResultSet rs) throws SQLException
	{
		Card card = new Card();
		card.setMid(mid);
		card.setSeriesId(rs.getInt("cs_id"));
		card.setID(rs.getInt("id"));
		card.setCardCode(rs.getInt("card_code"));
		card.setCardPinCode(rs.getString("card_pin_code"));
		card.setSumma(rs.getFloat("summa"));
		card.setDateBegin(rs.getDate("date1"));
		card.setDateEnd(rs.getDate("date2"));
		card.setStatus(rs.getInt("status"));
		card.setDealerId(rs.getInt("did"));
		card.setServicePayID(rs.getInt("sid_pay"));
		card.setServiceActivateID(rs.getInt("sid_act"));
		card.setContractID(rs.getInt("cid"));
		card.setDateActivate(rs.getDate("date"));
		card.setPatternId(rs.getInt("pid"));
		card.setPaymentType(rs.getInt("pt"));

		return card;
	}

	/**
	 * Inserts the card as a new row into card_data_<mid>, keeping the card's own id. It returns
	 * null on success, or on failure a Russian message with the exception text. A connection
	 * passed in is used as is and left open; otherwise one is taken from the pool and closed here.
	 */
	public String addCard( Connection connection,  Card card )
	{
		String result = null;
		Connection con = (connection != null) ? connection : setup.getDBConnectionFromPool();
		try
		{
			String query = new StringBuilder("INSERT INTO card_data_")
				.append(mid)
				.append("( id, cs_id, card_code, card_pin_code, summa, date1, date2, pid, sid_pay, ")
				.append("sid_act, pt, did, d_date, cid, date, status ) ")
				.append("VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )").toString();
			PreparedStatement ps = con.prepareStatement(query);
			// pos walks the placeholders in the same order as the column list, so a new column
			// must be added at the same position in both.
			int pos = 1;
			ps.setInt(pos++, card.getID());
			ps.setInt(pos++, card.getSeriesId());
			ps.setInt(pos++, card.getCardCode());
			ps.setString(pos++, card.getCardPinCode());
			ps.setFloat(pos++, card.getSumma());
			ps.setDate(pos++, TimeUtils.convertDateToSqlDate(card.getDateBegin()));
			ps.setDate(pos++, TimeUtils.convertDateToSqlDate(card.getDateEnd()));
			ps.setInt(pos++, card.getPatternId());
			ps.setInt(pos++, card.getServicePayID());
			ps.setInt(pos++, card.getServiceActivateID());
			ps.setInt(pos++, card.getPaymentType());
			ps.setInt(pos++, card.getDealerId());
			ps.setDate(pos++, TimeUtils.convertCalendarToSqlDate(card.getDealerDate()));
			ps.setInt(pos++, card.getContractID());
			ps.setTimestamp(pos++, TimeUtils.convertDateToTimestamp(card.getDateActivate()));
			ps.setInt(pos++, card.getStatus());
			ps.executeUpdate();
		}
		catch (Exception ex)
		{
			result = "Ошибка добавления карты в базу " + ex.getLocalizedMessage();
			ex.printStackTrace();
		}
		finally
		{
			if(connection == null)
			{
				ServerUtils.closeConnection(con);
			}
		}
		return result;
	}

	/**
	 * Returns null when no row with the card's code is in status CARD_LOCK, CARD_ACTIVE or
	 * CARD_ACTIVATE_CONTRACT. Otherwise it returns a message naming the code and the id of the
	 * first matching row. A query failure also yields a message, so callers see both cases as a
	 * non-null result.
	 */
	public String checkCard( Card card )
	{
		String result = null;
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			String query = new StringBuilder("SELECT id FROM card_data_")
				.append(mid)
				.append(" WHERE card_code=? AND status IN ( ?, ?, ? )").toString();
			PreparedStatement psCheck = con.prepareStatement(query);
			psCheck.setInt(1, card.getCardCode());
			psCheck.setInt(2, Card.CARD_LOCK);
			psCheck.setInt(3, Card.CARD_ACTIVE);
			psCheck.setInt(4, Card.CARD_ACTIVATE_CONTRACT);
			ResultSet rs = psCheck.executeQuery();
			if (rs.next())
			{
				result = "Карта с таким кодом уже загружена: '" + card.getCardCode()
						+ "' ;серийный номер: " + rs.getString(1);
			}
		}
		catch (Exception ex)
		{
			result = "Ошибка проверки карты " + ex.getLocalizedMessage();
			ex.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		return result;
	}

	/**
	 * Sets status to type, sets the contract and sets the activation time, but only on the row
	 * with the card's id whose status is 1. It returns whether a row changed, so a card not in
	 * status 1 is left as is and gives false. A TYPE_CURRENT_DB card is updated locally with its
	 * own contract id; any other type is updated in the second database under super.cid. After
	 * such an update succeeds, the card is also inserted locally through addCard with a fresh
	 * pooled connection, and addCard's message is not checked.
	 */
	public boolean activated( Card card, int type )
	{
		boolean result = false;
		int cid;
		DefaultServerSetup _setup;
		int _mid;

		if (card.getType() == Card.TYPE_CURRENT_DB)
		{
			//--prepare values--------------------------------------------------------------------------
			cid = card.getContractID();
			_setup = setup;
			_mid = mid;
		}
		else
		{
			//--prepare values--------------------------------------------------------------------------
			SuperCardModule superModule = getCardSuperModule();
			cid = superModule.getSuperContractId();
			_setup = superModule.getSuperSetup();
			_mid = superModule.getSuperModuleId();
		}
		//--modify status---------------------------------------------------------------------------
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = _setup.getDBConnectionFromPool();
			String query = new StringBuilder("UPDATE card_data_")
				.append(_mid)
				.append(" SET status=?, cid=?, ")
				.append("date=NOW() WHERE id=? AND status=1").toString();
			ps = con.prepareStatement(query);
			ps.setInt(1, type);
			ps.setInt(2, cid);
			ps.setInt(3, card.getID());
			result = ps.executeUpdate() > 0;
			if (result)
			{
				// The in-memory card is changed only after a row was updated. Its date comes from
				// the JVM clock, while the row uses the database's NOW().
				card.setStatus(type);
				card.setDateActivate(new Date());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (ps != null) ps.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			ServerUtils.closeConnection(con);
		}
		
		// сохранить данные из supercard in localdb
		if(result && card.getType() == Card.TYPE_SUPER_DB)
			addCard(null, card );
		return result;
	}

	/**
	 * Books the card only when it is non-null and in CARD_ACTIVE status. The sum becomes a payment
	 * dated time with the card's payment type and the comment "N <card id>". Then a
	 * contract_balance row for time's year and month is inserted with summa2 equal to the card
	 * sum.
	 */
	public void addCardToContract(Calendar time, Card card, int contractId )
	{
		if (card != null && card.getStatus() == Card.CARD_ACTIVE )
		{
			// One pooled connection serves the payment, the balance insert and the recalculation,
			// and it is closed at the end.
			Connection con = setup.getDBConnectionFromPool();
			//--create payment------------------------------
			Payment payment = new Payment();
			//--set attributes------------------------------
			payment.setDate(TimeUtils.convertCalendarToDate(time));
			payment.setContractID(contractId);
			payment.setPaymentTypeID(card.getPaymentType());
			// Float.toString gives BigDecimal the float's short decimal form, so 100.1f becomes
			// 100.1 rather than 100.09999847412109375.
			payment.setSumma(new BigDecimal(Float.toString(card.getSumma())));
			payment.setComment(new StringBuilder("N ").append(card.getID()).toString());
			//--add payment & recalc contract balance-------
			new PaymentManager(con).updatePayment(payment);
			PreparedStatement ps = null;
			try
			{
				String query = null;
				query = "insert into contract_balance ( yy, mm, cid, summa2 ) values ( ?, ?, ?, ? )";
				ps = con.prepareStatement(query);
				ps.setInt(1, time.get(Calendar.YEAR));
				// Calendar.MONTH counts from 0, so January is stored as 1.
				ps.setInt(2, time.get(Calendar.MONTH) + 1);
				ps.setInt(3, contractId);
				ps.setFloat(4, card.getSumma());
				// The card's contract id is set before the insert runs, so it changes even when
				// the insert fails.
				card.setContractID(contractId);
				ps.executeUpdate();
			}
			catch (SQLIntegrityConstraintViolationException ex)
			{
				// строка баланса за месяц уже есть - пересчитываем ее по платежам
				new BalanceUtils(con).updateBalance(time.getTime(), contractId);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					if (ps != null) ps.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				ServerUtils.closeConnection(con);
			}
		}
	}

	// only digits, commas and whitespace may be put into an IN ( ... ) list
	private static boolean isIdList( String ids )
	{
		// matches() requires the whole string to fit, so "1, 2,3" passes while "1;2" or null
		// fails.
		return ids != null && ids.matches("[\\d\\s,]+");
	}

	/**
	 * Returns the local cards whose ids are in idList, in the order the database returns them. The
	 * list is empty when idList fails isIdList or the query throws. The card type is not set here,
	 * unlike in findCard.
	 */
	public List<Card> getCards( String idList )
	{
		List<Card> result = new ArrayList<Card>();
		Connection con = setup.getDBConnectionFromPool();

		try
		{
			if (!isIdList(idList))
			{
				return result;
			}
			String query = null;
			PreparedStatement ps = null;
			query = new StringBuilder("SELECT * FROM card_data_")
				.append(mid)
				.append(" WHERE id IN ( ").append(idList).append(")").toString();
			ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				result.add(getCardFromRs(rs));
			}
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
		return result;
	}

	/**
	 * Assigns the listed cards to the dealer with the given date and sets their status to 1, which
	 * is the only status from which activated can move a card. A blank or invalid list changes
	 * nothing.
	 */
	public void addCardsToDealer( int dealerId, Calendar date, String cards )
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			if (Utils.notBlankString(cards) && isIdList(cards))
			{
				String query = new StringBuilder("UPDATE card_data_")
					.append(mid)
					.append(" SET did=?, d_date=?, status=1 WHERE id IN (").append(cards).append(")").toString();
				PreparedStatement ps = con.prepareStatement(query);
				ps.setInt(1, dealerId);
				ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
				ps.executeUpdate();
				ps.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Overwrites the status of every listed card whatever its current status is. A blank or
	 * invalid list changes nothing.
	 */
	public void updateCardStatus( String cards, int newStatus )
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			if (Utils.notBlankString(cards) && isIdList(cards))
			{
				String query = new StringBuilder("UPDATE card_data_")
					.append(mid)
					.append(" SET status=? WHERE id IN (").append(cards).append(")").toString();
				PreparedStatement ps = con.prepareStatement(query);
				ps.setInt(1, newStatus);
				ps.executeUpdate();
				ps.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}
}
