/*
 * Builds a digit trie from one zone map's items at construction and looks numbers up in it, taking
 * the zone of the longest matching prefix.
 */
package seltevo.billing.server.tariff.voice.calc;

import seltevo.billing.server.tariff.voice.bean.ZoneMapItem;

import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Дерево префиксов одной карты зон.
 */
public class ZoneFinder
{
	private FindItem rootItem = new FindItem();

	public ZoneFinder( List<ZoneMapItem> itemList )
	{
		for( ZoneMapItem mapItem : itemList )
		{
			FindItem currentItem = rootItem;
			String code = mapItem.getCode();
			for( int i = 0; i < code.length(); i++ )
			{
				// Each character is a child index: code "495" walks root→4→9→5, and the zone goes
				// on the last node.
				int digit = Utils.parseInt( code.substring( i, i + 1 ) );
				FindItem item = currentItem.getSubItem( digit );
				if( item == null )
				{
					item = new FindItem();
					currentItem.addSubItem( digit, item );
				}
				currentItem = item;
			}
			// A later item with the same code overwrites the earlier zone.
			currentItem.setId( mapItem.getZone() );
		}
	}

	/**
	 * Найти зону номера в карте зон.
	 */
	public void find( ZoneDestFindRequest req )
	{
		// whatSet 2 makes FindItem write only req.zone, and the reset lets a reused request start
		// again from the first digit.
		req.currentPosition = 0;
		req.whatSet = 2;
		rootItem.find( req );
	}
}
