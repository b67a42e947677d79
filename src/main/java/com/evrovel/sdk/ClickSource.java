/*
 * Tags where a click came from, passed with the URL to OnClickMain.
 */
package com.evrovel.sdk;

public enum ClickSource
{
	Creative, StoreBanner, Control, Auto
}
