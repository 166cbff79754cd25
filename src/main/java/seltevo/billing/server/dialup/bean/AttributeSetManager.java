package seltevo.billing.server.dialup.bean;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.radius.AttributeParams;
import seltevo.billing.server.radius.RadiusAttribute;
import seltevo.billing.server.radius.RadiusAttributes;
import seltevo.billing.server.radius.RadiusVendorAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Utils;

public final class AttributeSetManager
{
	public static final class AttributeSet
	{
		public final List<RadiusAttribute> attrList;
		public final List<RadiusVendorAttribute> vendorAttrList;
		
		public final String title;
		
		public AttributeSet(String title)
		{
			this.title = title;
			attrList = new ArrayList<RadiusAttribute>();
			vendorAttrList = new ArrayList<RadiusVendorAttribute>();
		}
		
		public AttributeSet(String title, List<RadiusAttribute> attrList, List<RadiusVendorAttribute> vendorAttrList)
		{
			this.title = title;
			this.attrList = attrList;
			this.vendorAttrList = vendorAttrList;
		}
	}
	
	private static final AttributeSet nullEntry = new AttributeSet("?");
	
	private static final Pattern csPat = Pattern.compile(";");
	
	private HashMap<Integer, AttributeSet> attrMap = new HashMap<Integer, AttributeSet>();
	        
	public AttributeSetManager(DefaultSetup setup)
	{
		for(Map<String, String> map : setup.parseObjects( "attrset."))
		{
			String attributes = map.get("attributes");
			int id = Utils.parseInt(map.get("id"));
			String title = map.get("title");
			
			AttributeSet entry = new AttributeSet(title);
			try 
			{
				if(id > 0 && Utils.notBlankString(title) && Utils.notBlankString(attributes))
				{
					for(String attrString : csPat.split(attributes))
					{
						int pos = attrString.indexOf("=");
						if(pos <= 0)
							continue;
						String attrName = attrString.substring(0, pos);
						String attrValue = attrString.substring(pos+1);
						AttributeParams ap = RadiusAttributes.findAttribute(attrName);
						if(ap != null)
						{
							if(ap.getVendorCode() == 0)
							{
								int code = ap.getCode();
								RadiusAttribute ra = new RadiusAttribute(code);
								switch (ap.getType())
								{
									case 0:
										ra.setStringValue(attrValue);
										break;
									case 1:
										ra.setIntValue(Utils.parseInt(attrValue, -1));
										break;
									case 2:
										ra.setIntValue(IPUtils.convertStringIPtoInt(attrValue));
										break;
									default:
										break;
								}
								entry.attrList.add(ra);
							}
							else
							{
								RadiusVendorAttribute rva = new RadiusVendorAttribute(ap.getVendorCode(), ap.getCode());
								switch (ap.getType())
								{
									case 0:
										rva.setStringValue(attrValue);
										break;
									case 1:
										rva.setIntValue(Utils.parseInt(attrValue, -1));
										break;
									case 2:
										rva.setIntValue(IPUtils.convertStringIPtoInt(attrValue));
										break;
									default:
										break;
								}
								entry.vendorAttrList.add(rva);
							}
						}
					}
				}
			} 
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			attrMap.put(id, entry);
		}
	}

	public Map<Integer, AttributeSet> getAttributeSetMap()
	{
		return attrMap;
	}
	
	public AttributeSet getAttributeSet(Integer i)
	{
		AttributeSet entry = attrMap.get(i);
		if(entry != null)
		{
			List<RadiusAttribute> attrList = new ArrayList<RadiusAttribute>(entry.attrList.size());
			List<RadiusVendorAttribute> vendorAttrList = new ArrayList<RadiusVendorAttribute>(entry.vendorAttrList.size());
			for(RadiusAttribute ra : entry.attrList)
				attrList.add(ra.clone());
			for(RadiusVendorAttribute ra : entry.vendorAttrList)
				vendorAttrList.add(ra.clone());
			return new AttributeSet(entry.title, attrList, vendorAttrList);
		}
		return nullEntry;
	}
	

}
