/*
 * The kinds of failure an NError carries; toString prints the kind first.
 */
package com.evrovel.sdk;

public enum NErrorSubType
{
	Request, Expired, InvalidState, Parse, Timeout
}
