/*
 * Each video failure kind carries the code string sent with the error trackers.
 */
package com.evrovel.sdk;

// _code is the VAST error code that replaces [ERRORCODE]
public enum VideoError
{
	ParsingError("100"), GeneralLinearError("400"), UnableToFetchResources("401");

	public final String _code;

	VideoError(String code)
	{
		_code = code;
	}
}
