package seltevo.billing.server.tariff.voice.calc;

/**
 * Узел дерева цифр номера. Узел последней цифры префикса хранит найденное значение (id > 0);
 * поиск берёт самый длинный совпавший префикс.
 */
public class FindItem
{
	private FindItem[] subItems = new FindItem[10];

	private int id;
	private int level;
	private int startLevel;
	private int endLevel;

	public FindItem getSubItem( int digit )
	{
		return subItems[digit];
	}

	public void addSubItem( int digit, FindItem item )
	{
		subItems[digit] = item;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public void setLevel( int level )
	{
		this.level = level;
	}

	public void setStartLevel( int startLevel )
	{
		this.startLevel = startLevel;
	}

	public void setEndLevel( int endLevel )
	{
		this.endLevel = endLevel;
	}

	/**
	 * Спускается по цифрам номера с позиции req.currentPosition, записывая в запрос
	 * значение каждого пройденного узла, у которого оно задано.
	 */
	public void find( ZoneDestFindRequest req )
	{
		if( id > 0 )
		{
			if( req.whatSet == 1 )
			{
				req.destId = id;
				req.level = level;
				req.startLevel = startLevel;
				req.endLevel = endLevel;
			}
			else
			{
				req.zone = id;
			}
		}

		if( req.currentPosition < req.numberLength )
		{
			int digit = req.number.charAt( req.currentPosition ) - '0';
			if( digit >= 0 && digit <= 9 && subItems[digit] != null )
			{
				req.currentPosition++;
				subItems[digit].find( req );
			}
		}
	}
}
