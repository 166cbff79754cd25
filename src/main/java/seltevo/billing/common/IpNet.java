/*
 * Mutable IPv4 network value. Equality and hashing both use net and mask together, so two objects
 * with the same net and the same mask match as keys in hash collections.
 */
package seltevo.billing.common;

import java.io.Serializable;

/**
 * IPv4-сеть: адрес и маска в младших 32 битах long.
 */
public class IpNet
	implements Serializable
{
	public long net;
	public long mask;

	@Override
	public boolean equals( Object obj )
	{
		if( !(obj instanceof IpNet) )
		{
			return false;
		}
		IpNet other = (IpNet)obj;
		return net == other.net && mask == other.mask;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode( net ) * 31 + Long.hashCode( mask );
	}
}
