/*
 * Immutable holder for a session realm, fixed at construction.
 */
package ru.seltevo.bgbilling.modules.dialup.radius;

public class DialUpRadiusSessionParams
{
	public final String realm;

	public DialUpRadiusSessionParams(String realm)
	{
		this.realm = realm;
	}
}
