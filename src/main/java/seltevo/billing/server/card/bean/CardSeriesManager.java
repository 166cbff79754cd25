/*
 * Reads and writes card series for one module, where each series row lives in the
 * card_series_<mid> table and its cards live in card_data_<mid> rows linked by cs_id. All methods
 * share one connection and prepare, run and close their own statements, so calls can come in any
 * order. One order does matter: the stored free count that getNotEmptySeries filters on changes
 * only when updateSeriesFree recomputes it. SQL errors are printed and turned into -1, null or an
 * empty collection rather than thrown.
 */
package seltevo.billing.server.card.bean;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class CardSeriesManager
{
	/**
	 * Used by every method; this class never closes the connection, only the statements it opens.
	 */
	private final Connection con;
	/**
	 * Built from the module id, so mid 3 gives card_series_3; the card table name is built inline
	 * the same way wherever it is needed.
	 */
	private final String table;
	private final int mid;

	public CardSeriesManager(final Connection con, final int mid)
	{
		this.con = con;
		this.mid = mid;
		this.table = new StringBuilder("card_series_").append(mid).toString();
	}

	/**
	 * Добавляет заданную серию. 
	 * 
	 * @return id созданной серии или -1 если произошла ошибка
	 * @throws BaseException если серия с таким названием уже существует.
	 */
	public int addSeries(final String title) throws BaseException
	{
		// Stays -1 when a SQL error is caught below.
		int result = -1;
		PreparedStatement ps;
		
		try
		{
			// check if the series exist
			ps = con.prepareStatement("SELECT id FROM "+table+" WHERE title=?");
			ps.setString(1, title);
			ResultSet rs = ps.executeQuery();
			
			// Any matching row means the title is taken. The statement is closed before throwing,
			// and BaseException is not a SQLException, so it passes the catch below and reaches
			// the caller.
			if (rs.next())
			{
				ps.close();
				throw new BaseException("Такая серия уже существует!");
			}
			ps.close();

			// Generated keys are requested so that ServerUtils.lastInsertId can return the new id
			// from this same statement.
			ps = con.prepareStatement("INSERT INTO "+table+" (title) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, title);
			
			ps.executeUpdate();
			result = ServerUtils.lastInsertId(ps);
			ps.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}

	/**	 
	 *	Возвращает id серии карт с заданным названием
	 *	@param title - название серии
	 *	@return id серии с заданным именем в текущем модуле или -1 в случае не удачи
	 */
	public int getSeriesId(final String title)
	{
		int result = -1;
		
		try 
		{
			String query = new StringBuilder("SELECT id FROM ").append(table).append(" WHERE title=?").toString();

			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, title);
			
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is read, and -1 is returned when no series has this
			// title.
			if(rs.next())
			{
				result = rs.getInt(1);
			}
			ps.close();
			
		} 
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Возвращает серию с заданным id или null, если она не найдена.
	 */
	public CardSeries getSeries(final int id)
	{
		CardSeries result = null;
		try
		{
			String query=null;
			
			// The LEFT JOIN keeps a series that has no cards; its card columns are then null, so
			// getCardSeriesFromRS reads 0 for the numeric ones and null for the dates. Only the
			// first joined row is read below.
			query = new StringBuilder("SELECT ") 
		 			.append("series.id as series_id, series.title as series_title," )
					.append(" series.free as series_free, card.* FROM ")
					.append(table)
					.append(" as series" )
					.append(" LEFT JOIN card_data_")
					.append(mid)
					.append(" as card ON card.cs_id=series.id" )
					.append(" WHERE series.id=?").toString();
			
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				result = getCardSeriesFromRS(rs);				
			}
			ps.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Возвращает список всех серий карт
	 */
	public List<CardSeries> getSeriesList()
	{
		CardSeries s;
		List<CardSeries> result = new ArrayList<CardSeries>();
		
		try
		{
			String query=null;
			
			// GROUP BY series.id collapses the join to one row per series, so the card fields and
			// looked-up titles come from one of that series' card rows. Rows come highest series
			// id first.
			query = new StringBuilder("SELECT ")
					.append("series.id as series_id, series.title as series_title, series.free AS series_free,")
					.append(" card.*, sact.title as sact_title, spay.title as spay_title," )
					.append(" types.title as type_title, pattern.title as pattern_title")
					.append(" FROM ").append(table).append(" as series")
					.append(" LEFT JOIN ")
							.append("card_data_")
							.append(mid)
							.append(" as card")
					.append(" ON card.cs_id=series.id")
					.append(" LEFT JOIN service as sact ON sact.id=card.sid_act")
					.append(" LEFT JOIN service as spay ON spay.id=card.sid_pay")
					.append(" LEFT JOIN contract_payment_types as types ON types.id=card.pt")
					.append(" LEFT JOIN contract_pattern as pattern ON pattern.id=card.pid ")
					.append(" GROUP BY series.id")
					.append(" ORDER BY series.id DESC")
					.toString();
		
			
			PreparedStatement ps = con.prepareStatement(query);			
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				s = getCardSeriesFromRS(rs);
				
				s.setContractPatternTitle(rs.getString("pattern_title"));
				s.setPaymentTypeTitle(rs.getString("type_title"));
				
				s.setServiceActivateTitle(rs.getString("sact_title"));
				// wasNull refers to the column read just before it, so it must come right after
				// getString. Null means no card row or no matching service, and a fixed
				// placeholder label is shown instead.
				if (rs.wasNull()) {
					s.setServiceActivateTitle("Активация невозможна");
				}
				
				s.setServiceBalanceTitle(rs.getString("spay_title"));
				if (rs.wasNull()) {
					s.setServiceBalanceTitle("Пополнение невозможно");
				}
				result.add(s);
			}
			ps.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Expects the aliased columns series_id, series_title and series_free plus the raw card
	 * columns pid, date1, date2, pt, sid_act, sid_pay and summa. Only the queries in getSeries and
	 * getSeriesList provide all of these.
	 */
	private CardSeries getCardSeriesFromRS(final ResultSet rs)
				throws SQLException
	{
		CardSeries result = new CardSeries();
		result.setId(rs.getInt("series_id"));
		result.setTitle(rs.getString("series_title"));
		result.setFreeCard(rs.getInt("series_free"));
		
		result.setContractPatternId(rs.getInt("pid"));
		result.setDate1(TimeUtils.convertSqlDateToCalendar(rs.getDate("date1")));
		result.setDate2(TimeUtils.convertSqlDateToCalendar(rs.getDate("date2")));
		result.setPaymentTypeId(rs.getInt("pt"));
		result.setServiceActivate(rs.getInt("sid_act"));
		result.setServiceBalance(rs.getInt("sid_pay"));
		result.setSumm(rs.getFloat("summa"));
		return result;
	}

	public String getSeriesTitle(int id)
	{
		String query;
		try
		{
			query = new StringBuilder("SELECT series.title as series_title FROM ")
						.append(this.table)
						.append(" as series WHERE series.id=?").toString();
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				String title = rs.getString(1);
				ps.close();
				return title;
			}

			ps.close();
			return null;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Writes the same card settings to every card row of the series, not to the series row, so
	 * title and free are untouched. Returns the number of card rows changed (0 for a series
	 * without cards) or -1 on error.
	 */
	public int updateSeries(final CardSeries series) {
		String query = new StringBuilder("UPDATE card_data_").append(this.mid)
				.append(" SET summa=?, date1=?, date2=?, sid_pay=?, sid_act=?, pid=?, pt=? WHERE cs_id=?")
				.toString();
		try {
			PreparedStatement ps = con.prepareStatement(query);

			ps.setFloat(1, series.getSumm());
			
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(series.getDate1()));
			ps.setDate(3, TimeUtils.convertCalendarToSqlDate(series.getDate2()));
			ps.setInt(4, series.getServiceBalance());
			ps.setInt(5, series.getServiceActivate());
			ps.setInt(6, series.getContractPatternId());
			ps.setInt(7, series.getPaymentTypeId());
			ps.setInt(8, series.getId());
			
			int count = ps.executeUpdate();
			ps.close();
			return count;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Обновляет информацию о свободных картах в серии с id сери "id"
	 * @param id - ключ серии
	 */
	public void updateSeriesFree(int id)
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			int testAmount = 0;
			
			// Counts the series' cards whose status equals Card.CARD_LOCK and stores that number
			// as the series' free value. For example, 5 such cards give free=5.
			query = new StringBuilder("SELECT COUNT(*) FROM ")
				.append("card_data_").append(mid)
				.append(" WHERE cs_id=? AND status=?").toString();
			
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.setInt(2, Card.CARD_LOCK);
			rs = ps.executeQuery();
			
			// With no row the count stays 0, so free is written as 0.
			if (rs.next())
				testAmount = rs.getInt(1);
			
			ps.close();
			
			query = new StringBuilder("UPDATE ").append("card_series_").append(mid)
				.append(" SET free=? WHERE id=?").toString();
			
			ps = con.prepareStatement(query);

			ps.setInt(1, testAmount);
			ps.setInt(2, id);
			
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception e) { e.printStackTrace(); }
	}

	/**
	 * Удаляет серию
	 */
	public int deleteSeries(int id)
	{
		try
		{
			String query=null;
			// The series row is deleted first and its cards second. The returned count covers only
			// the deleted cards, so a series without cards returns 0 even though its row was
			// removed.
			query = new StringBuilder("DELETE FROM ").append(table).append(" WHERE id=?").toString();
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			
			ps.executeUpdate();
			ps.close();
			
			query = new StringBuilder("DELETE FROM ").append("card_data_").append(mid).append(" WHERE cs_id=?").toString();
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			
			int count = ps.executeUpdate();
			ps.close();
			return count;
		}
		catch (SQLException e){ e.printStackTrace();}
		return -1;
	}

	public List<CardSeries> getNotEmptySeries()
	{
		List<CardSeries> result = new ArrayList<CardSeries>();
		
		try
		{
			String query = null;
			
			// Filters on the stored free column, which reflects the last updateSeriesFree run and
			// not a fresh count of the cards.
			query = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE free>0").toString();
		
			PreparedStatement ps = con.prepareStatement(query);
			
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				CardSeries series = new CardSeries();
				series.setId(rs.getInt("id"));
				series.setTitle(rs.getString("title"));
				series.setFreeCard(rs.getInt("free"));
				
				result.add(series);
			}
			
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 
	 * @param cards - id карт, серии которых мы хотим получить
	 * @return - возвращает множество (без повторяющихся значений) id серий, к которым принадлежат карты
	 */
	public Set<Integer> getCardSeries(String cards) {
		// A set removes repeats: cards "4, 7, 9" belonging to series 2, 2 and 5 give {2, 5}. Null
		// or non-matching input returns this empty set without querying.
		Set<Integer> result = new HashSet<Integer>();
		
		// only a comma-separated list of ids may be inserted into the query
		if (cards == null || !cards.matches("[\\d\\s,]*"))
		{
			return result;
		}
		
		try
		{
			String query = null;
			
			query = new StringBuilder("SELECT cs_id FROM ").append("card_data_").append(mid).append(" WHERE id IN ( ").append(cards).append(" )").toString();
		
			PreparedStatement ps = con.prepareStatement(query);
			
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				result.add(rs.getInt(1));
			}
			
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 
	 * @param seriesId - ключ серии карт, для которой мы хотим получить свободные карты
	 * @param needCount - кол-во карт, которые мы хотим получить
	 * @return - список из id карт 
	 */
	public List<Integer> getCardsFromSeries(int seriesId, int needCount) {
		// Returns ids of cards with status 0 in ascending id order, at most needCount of them. For
		// example, asking for 3 when only 2 such cards exist returns those 2 ids. An error gives
		// an empty list.
		List<Integer> result = new ArrayList<Integer>();
		
		try
		{
			String query = null;
			
			query = new StringBuilder("SELECT id FROM ").append("card_data_").append(mid)
					.append(" WHERE status=0 AND ").append("cs_id=?").append(" ORDER BY id LIMIT ?").toString();
		
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, seriesId);
			ps.setInt(2, needCount);
			
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				result.add(rs.getInt(1));
			}
	
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
