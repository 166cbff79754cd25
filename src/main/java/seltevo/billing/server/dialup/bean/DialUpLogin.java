/*
 * Dial-up login that adds AVP pairs, a set of attribute-set ids, an attribute mode and a realm
 * group to the base login. rpMode starts as GLOBAL_AND_LOCAL_RA, and the other fields start null.
 */
package seltevo.billing.server.dialup.bean;

import seltevo.billing.server.call.bean.Login;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DialUpLogin extends Login
{
	public static final int GLOBAL_AND_LOCAL_RA = 0;
	public static final int ONLY_LOCAL_RA = 1;

	private Map<String, List<String[]>> avpPairs;

	private Set<Integer> attributeSets;

	private int rpMode = GLOBAL_AND_LOCAL_RA;

	private String realmGroup;

	public Map<String, List<String[]>> getAvpPairs()
	{
		return avpPairs;
	}

	public void setAvpPairs(Map<String, List<String[]>> avpPairs)
	{
		this.avpPairs = avpPairs;
	}

	public Set<Integer> getAttributeSets()
	{
		return attributeSets;
	}

	public void setAttributeSets(Set<Integer> attributeSets){
		this.attributeSets = attributeSets;
	}

	public int getRpMode()
	{
		return rpMode;
	}

	public void setRpMode(int rpMode)
	{
		this.rpMode = rpMode;
	}

	public String getRealmGroup()
	{
		// A null or empty realm group is reported as "default"; the setter stores whatever it is
		// given.
		return realmGroup != null && realmGroup.length() != 0 ? realmGroup : "default";
	}

	public void setRealmGroup(String realmGroup)
	{
		this.realmGroup = realmGroup;
	}
}
