/*
 * The callbacks an app implements to follow an ad through loading, showing, clicks and closing.
 */
package com.evrovel.sdk;

public interface NAdListener
{
	void OnLoadStart(NAd ad);
	void OnLoad(NAd ad, int width, int height);
	void OnLoadFail(NAd ad, NError error);
	void OnShow(NAd ad);
	void OnShowFail(NAd ad, NError error);
	void OnClick(NAd ad);
	void OnClose(NAd ad);
}
