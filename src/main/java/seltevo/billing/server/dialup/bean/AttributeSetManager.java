/*
 * Builds RADIUS attribute sets from the "attrset." setup objects and keys them by integer id. Each
 * attribute goes into the standard list or the vendor list by its vendor number. getAttributeSet
 * hands out copies whose attributes are cloned, while getAttributeSetMap exposes the stored sets
 * themselves.
 */
package seltevo.billing.server.dialup.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.common.Utils;

public final class AttributeSetManager
{
	public static final class AttributeSet
	{
		public final List<RadiusAttribute> attrList;
		public final List<RadiusAttribute> vendorAttrList;
		
		public final String title;
		
		public AttributeSet(String title)
		{
			this.title = title;
			attrList = new ArrayList<RadiusAttribute>();
			vendorAttrList = new ArrayList<RadiusAttribute>();
		}
		
		public AttributeSet(String title, List<RadiusAttribute> attrList, List<RadiusAttribute> vendorAttrList)
		{
			this.title = title;
			this.attrList = attrList;
			this.vendorAttrList = vendorAttrList;
		}
	}
	
	/**
	 * The same instance, with title "?" and empty lists, is returned for every unknown id, so its
	 * lists are shared by all callers.
	 */
	private static final AttributeSet nullEntry = new AttributeSet("?");
	
	private static final Pattern csPat = Pattern.compile(";");
	
	private HashMap<Integer, AttributeSet> attrMap = new HashMap<Integer, AttributeSet>();
	        
	public AttributeSetManager(DefaultSetup setup)
	{
		// Each object supplies id, title and attributes, for example
		// "Framed-MTU=1500;Session-Timeout=3600", which is split on ';' into name=value pairs.
		for(Map<String, String> map : setup.parseObjects( "attrset."))
		{
			String attributes = map.get("attributes");
			int id = Utils.parseInt(map.get("id"));
			String title = map.get("title");
			
			AttributeSet entry = new AttributeSet(title);
			try 
			{
				// An entry with an id of 0 or less, a blank title or blank attributes is still
				// stored under its parsed id, with empty lists.
				if(id > 0 && Utils.notBlankString(title) && Utils.notBlankString(attributes))
				{
					for(String attrString : csPat.split(attributes))
					{
						int pos = attrString.indexOf("=");
						// A piece with no '=' or with '=' first is skipped.
						if(pos <= 0)
							continue;
						String attrName = attrString.substring(0, pos);
						String attrValue = attrString.substring(pos+1);
						RadiusAttribute ra = RadiusDictionary.newRadiusAttribute(attrName, attrValue);
						if(ra != null)
						{
							if(ra.getVendor() <= 0)
								entry.attrList.add(ra);
							else
								entry.vendorAttrList.add(ra);
						}
					}
				}
			} 
			catch(Exception ex)
			{
				// A parse failure leaves the entry partly filled, and it is still put into the
				// map.
				ex.printStackTrace();
			}
			attrMap.put(id, entry);
		}
	}

	/**
	 * Returns the internal map and its uncloned sets.
	 */
	public Map<Integer, AttributeSet> getAttributeSetMap()
	{
		return attrMap;
	}
	
	public AttributeSet getAttributeSet(Integer i)
	{
		AttributeSet entry = attrMap.get(i);
		if(entry != null)
		{
			// Each attribute is cloned, so a caller can change the returned set without altering
			// the stored one.
			List<RadiusAttribute> attrList = new ArrayList<RadiusAttribute>(entry.attrList.size());
			List<RadiusAttribute> vendorAttrList = new ArrayList<RadiusAttribute>(entry.vendorAttrList.size());
			for(RadiusAttribute ra : entry.attrList)
				attrList.add(ra.clone());
			for(RadiusAttribute ra : entry.vendorAttrList)
				vendorAttrList.add(ra.clone());
			return new AttributeSet(entry.title, attrList, vendorAttrList);
		}
		return nullEntry;
	}
	

}
