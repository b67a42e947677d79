/*
 * An error kind plus a message; toString gives text such as "Request: No bid: 204".
 */
package com.evrovel.sdk;

public class NError
{
	public final NErrorSubType _subType;
	public final String _message;

	public NError(NErrorSubType subType, String message)
	{
		_subType = subType;
		_message = message;
	}

	@Override
	public String toString()
	{
		return _subType + ": " + _message;
	}
}
