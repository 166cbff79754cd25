package seltevo.billing.server.tariff;

import seltevo.billing.common.TimeUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.model.Period;

/**
 * Класс для хранения набора тарифных планов, объединённых от имени договора.
 *
 */
public final class TariffTreeSet
{
	/** модуль. */
	private final String _module;

	/** идентификатор модуля. */
	private final int _mid;

	/** построитель дерева тарифа. */
	private TariffTreeBuilder _ttb;

	/**
	 * Entries keep insertion order. Date lookups return the first match, so on overlap the entry
	 * added earlier wins.
	 */
	private List<TariffSetEntry> _tariffEntriesList = new ArrayList<TariffSetEntry>();

	/** использовать ли кэш. */
	private boolean _useCache	= false;

	/**
	 * Конструктор класса.
	 *
	 * @param module			модуль тарифа
	 * @param mid			идентификатор модуля
	 * @param ttb			построитель дерева тарифа
	 * @param cid			идентификатор контракта
	 * @param useCache		использовать кэш
	 */
	public TariffTreeSet( String module, int mid, TariffTreeBuilder ttb, int cid, boolean useCache )
	{
		_useCache = useCache;
		_ttb = ttb;
		_mid = mid;
		_module = module;
	}

	/**
	 * Метод загружает дерево тарифа по переданному идентификатору.
	 *
	 * @param treeID		идентификатор дерева
	 * @param mid		идентификатор модуля
	 * @param module		модуль тарифа
	 *
	 * @return объект TariffModuleTree или null, если не удалось его загрузить
	 */
	private TariffModuleTree getModuleTree( int treeID, int mid, String module )
	{
		TariffModuleTree result = null;
		// Zero passes this check. addTariffTree, however, only calls with a positive treeId.
		if( treeID >= 0 && mid >= 0 )
		{
			if( _useCache )
			{
				// A cache hit returns a tree that may also be used by other sets.
				result = TariffTreesCache.getCache().getTreeFromCache( _ttb, treeID, mid );
			}
			if( result == null )
			{
				result = new TariffModuleTree( module, treeID, mid );
				// A failed load is neither cached nor added to the set.
				if( !result.load( _ttb ) )
				{
					result = null;
				}
				else if( _useCache )
				{
					TariffTreesCache.getCache().putTreeToCache( result );
				}
			}
		}
		else
		{
			System.err.println( "TariffTreeSet:getModuleTree treeID or mid incorrect!" );
		}
		return result;
	}

	/**
	 * Метод добавляет тарифный план к набору тарифов.
	 *
	 * @param treeId			идентификатор тарифного плана
	 * @param emid			идентификатор модуля-владельца услуги
	 * @param eid			идентификатор услуги
	 * @param dateFrom		дата начала действия тарифа
	 * @param dateTo		дата конца действия тарифа
	 */
	public void addTariffTree( int treeId, int emid, int eid, Date dateFrom, Date dateTo )
	{
		// A treeId of zero or below is ignored without any message.
		if( treeId > 0 )
		{
			// получаем дерево модуля
			TariffModuleTree moduleTree = getModuleTree( treeId, _mid, _module );

			// если тарифное дерево подгрузилось
			if( moduleTree != null )
			{
				TariffSetEntry entry = new TariffSetEntry( dateFrom, dateTo, moduleTree, emid, eid );
				_tariffEntriesList.add( entry );
			}
		}
	}

	/**
	 * Метод возвращает элемент набора тарифа, который действует на указанное дату.
	 *
	 * @param date			дата, на которую надо найти действующий тариф
	 *
	 * @return тариф, действующий на переданную дату
	 */
	public TariffModuleTree getTree( Calendar date )
	{
		TariffModuleTree result = null;

		// The first entry active on the date wins, even if later entries also cover it.
		for( TariffSetEntry tse : _tariffEntriesList )
		{
			result = tse.getTreeForDate( date );
			if( result != null )
				break;
		}

		return result;
	}

	/**
	 * Метод возвращает элемент набора тарифа, который действует на указанное дату.
	 *
	 * @param date			дата, на которую надо найти действующий тариф
	 *
	 * @return тариф, действующий на переданную дату
	 */
	public TariffSetEntry getTreeEntry( Calendar date )
	{
		TariffSetEntry result = null;

		for( TariffSetEntry tse : _tariffEntriesList )
		{
			if( tse.isActualOnDate( date ) )
			{
				result = tse;
				break;
			}
		}

		return result;
	}

	/**
	 * Метод возвращает список всех деревьев тарифа в наборе.
	 *
	 * @return список всех деревьев
	 */
	public List<TariffModuleTree> getTreeList()
	{
		List<TariffModuleTree> result = new ArrayList<TariffModuleTree>();

		for( TariffSetEntry tse : _tariffEntriesList )
		{
			result.add( tse.getTree() );
		}

		return result;
	}

	/**
	 * Метод возвращает список всех деревьев тарифа в наборе, которые действуют на заданную дату.
	 *
	 * @return список всех деревьев
	 */
	public List<TariffModuleTree> getTreeList( Calendar date )
	{
		List<TariffModuleTree> result = new ArrayList<TariffModuleTree>();

		for( TariffSetEntry tse : _tariffEntriesList )
		{
			TariffModuleTree tree = tse.getTreeForDate( date );
			if( tree != null )
				result.add( tree );
		}

		return result;
	}

	/**
	 * Метод возвращает список всех записей набора тарифа, которые действуют на заданную дату.
	 *
	 * @return список записей
	 */
	public List<TariffSetEntry> getTreeEntryList( Calendar date )
	{
		List<TariffSetEntry> result = new ArrayList<TariffSetEntry>();

		for( TariffSetEntry tse : _tariffEntriesList )
		{
			if( tse.isActualOnDate( date ) )
			{
				result.add( tse );
			}
		}

		return result;
	}

	/**
	 * Возвращает список тарифных планов, выставленных на указанную услугу.
	 * Если список пуст, значит в наборе не найден тариф для указанной услуги.
	 *
	 * @param emid		идентификатор модуля-владельца услуги
	 * @param eid		идентификатор услуги
	 *
	 * @return	список деревьев тарифа
	 */
	public List<TariffModuleTree> getTreeList( int emid, int eid )
	{
		List<TariffModuleTree> result = new ArrayList<TariffModuleTree>();

		for( TariffSetEntry tse : _tariffEntriesList )
		{
			// Zero in an entry's emid or eid matches anything. Example: an entry with emid 0 and
			// eid 5 matches service 5 of any module.
			if( ( tse.getEmid() == 0 || tse.getEmid() == emid ) && ( tse.getEid() == 0 || tse.getEid() == eid ) )
			{
				result.add( tse.getTree() );
			}
		}

		return result;
	}

	public List<TariffSetEntry> getEntries()
	{
		// The internal list itself is returned, so changes to it affect this set.
		return _tariffEntriesList;
	}

	/**
	 * Класс хранит данные одной записи набора тарифных планов.
	 * Каждый такой объект содержит дату начала, дату конца действия тарифа,
	 * ссылку на сам тариф, который действует в этот период.
	 *
	 */
	public final static class TariffSetEntry
	{
		/** дата с какой необходимо применять тариф */
		private Date	dateFrom;
		/** дата по какую необходимо применять тариф */
		private Date	dateTo;
		/** тариф, действующий с даты dateFrom по dateTo */
		private final TariffModuleTree	tree;
		/** идентификатор услуги */
		private final int	eid;
		/** идентификатор модуля-владельца услуги */
		private final int	emid;

		/**
		 * Конструктор класса.
		 */
		public TariffSetEntry( Date from, Date to, TariffModuleTree tree, int emid, int eid )
		{
			this.dateFrom	= from;
			this.dateTo		= to;
			this.tree		= tree;
			this.eid		= eid;
			this.emid		= emid;
		}

		/**
		 * Returns null when the date is null, as the null checks elsewhere in this class rely on.
		 */
		@Deprecated
		public Calendar getDate1()
		{
			return TimeUtils.convertDateToCalendar( dateFrom );
		}

		@Deprecated
		public Calendar getDate2()
		{
			return TimeUtils.convertDateToCalendar( dateTo );
		}

		public Date getDateFrom()
		{
			return dateFrom;
		}

		public Date getDateTo()
		{
			return dateTo;
		}

		public void setDateFrom( Date dateFrom )
		{
			this.dateFrom = dateFrom;
		}

		public void setDateTo( Date dateTo )
		{
			this.dateTo = dateTo;
		}

		public int getEid()
		{
			return eid;
		}

		public int getEmid()
		{
			return emid;
		}

		/**
		 * Метод проверяет, действует ли данный тарифный план.
		 *
		 * @param date		дата, которая проверяется
		 *
		 * @return дерево тарифа, если тарифный план действует, если нет - null
		 */
		public TariffModuleTree getTreeForDate( Calendar date )
		{
			TariffModuleTree result = null;

			if( isActualOnDate( date ) )
				result = tree;

			return result;
		}

		/**
		 * Метод доли дней действия тарифа на заданном периоде.
		 *
		 * @param periodFrom	период с
		 * @param periodTo	период по
		 *
		 * @return доля дней
		 */
		public float getPartOnPeriod( Calendar periodFrom, Calendar periodTo )
		{
			return TimeUtils.getPart(
				TimeUtils.convertDateToCalendar( dateFrom ), TimeUtils.convertDateToCalendar( dateTo ),
				periodFrom, periodTo );
		}

		/**
		 * Метод доли дней действия тарифа на заданном периоде с учетом периодов приостановки.
		 *
		 * @param periodFrom	период с
		 * @param periodTo	период по
		 *
		 * @return доля дней
		 */
		public float getPartOnPeriod( Calendar periodFrom, Calendar periodTo, List<Period> suspendPeriodList )
		{
			// Tariff bounds are clipped to the period; a null bound means open-ended.
			Calendar fromDate = TimeUtils.convertDateToCalendar( dateFrom );
			if( fromDate == null || TimeUtils.dateBefore( fromDate, periodFrom ) )
				fromDate = periodFrom;
			Calendar toDate = TimeUtils.convertDateToCalendar( dateTo );
			if( toDate == null || TimeUtils.dateBefore( periodTo, toDate ) )
				toDate = periodTo;
			// Day bits are offset by the start's day of month. Any base works, as long as
			// suspension bits use the same base.
			int day1	= fromDate.get( Calendar.DATE );
			int result	= TimeUtils.daysDelta( fromDate, toDate ) + 1;

			final BitSet days = new BitSet();
			// Example: a clipped range from the 3rd to the 12th sets bits 3 through 12, which is
			// 10 days.
			if( result > 0 )
				days.set( day1, day1 + result );

			final BitSet daysSuspended = new BitSet();

			if( suspendPeriodList != null )
			{
				Calendar from, to;
				int size = suspendPeriodList.size();
				for( int i = 0; i < size; i++ )
				{
					Period p = suspendPeriodList.get( i );
					from = p.getDateFromCalendar();
					// Each suspension is clipped to the clipped tariff range.
					if( from == null || from.compareTo( fromDate ) < 0 )
						from = fromDate;
					to = p.getDateToCalendar();
					if( to == null || to.compareTo( toDate ) > 0 )
						to = toDate;
					int dim	= TimeUtils.daysDelta( fromDate, from );
					result	= TimeUtils.daysDelta( from, to ) + 1;
					// A suspension wholly outside the range gives a count of zero or less and is
					// skipped.
					if( result > 0 )
						daysSuspended.set( day1 + dim, day1 + dim + result );
				}
			}

			// dateFrom - dateTo - (suspendPeriodList intersection dateFrom - dateTo)

			days.andNot( daysSuspended );

			int daysCount = days.cardinality();

			// The divisor is the whole period. Example: a 30-day period, tariff active 10 days, 3
			// of them suspended, gives 7/30 ≈ 0.233.
			return ((float)daysCount) / ((float)TimeUtils.daysDelta( periodFrom, periodTo ) + 1);
		}

		/**
		 * Метод проверяет, действует ли данный тарифный план на указанную дату.
		 *
		 * @param date		дата на котрую идет проверка
		 * @return true, если тарифный план действует на указанную дату, false в противном случае
		 */
		public boolean isActualOnDate( Calendar date )
		{
			// Both bounds are inclusive, and a null bound is open. A null date or tree never
			// counts as active.
			if( tree != null && date != null &&
					(this.dateFrom == null || TimeUtils.dateBeforeOrEq( TimeUtils.convertDateToCalendar( dateFrom ), date ) ) &&
					(this.dateTo == null || TimeUtils.dateBeforeOrEq( date, TimeUtils.convertDateToCalendar( dateTo ) ) ) )
				return true;

			return false;
		}

		public TariffModuleTree getTree()
		{
			return tree;
		}

	}
}
