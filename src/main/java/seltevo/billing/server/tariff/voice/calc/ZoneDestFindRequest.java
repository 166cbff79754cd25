package seltevo.billing.server.tariff.voice.calc;

/**
 * Запрос поиска направления и зоны по номеру.
 */
public class ZoneDestFindRequest
{
	/** искомый номер */
	public String number;
	public int numberLength;
	/** позиция текущей цифры номера */
	public int currentPosition;
	/** 1 - поиск по кодам номеров, 2 - по карте зон */
	public int whatSet;
	/** карта зон */
	public int mapId;

	/** результат поиска по кодам: направление, уровень кода и его уровни */
	public int destId;
	public int level;
	public int startLevel;
	public int endLevel;

	/** результат поиска по карте зон */
	public int zone;
}
