/*
 * Holds the type of one ad unit, as read from the server's placements list.
 */
package com.evrovel.sdk;

public class Placement
{
	public enum Types
	{
		Uninitialized, Banner, Interstitial
	}

	public Types _type;

	public Placement(Types type)
	{
		_type = type;
	}
}
