// Stand-in for SafeDK's Logger: logs to logcat.
package com.safedk.android.utils;

public class Logger
{
	public static void d(String message)
	{
		android.util.Log.d("SafeDK", message);
	}
}
