/*
 * Loads HTML into a WebView with JavaScript enabled. The page-finished callback ends loading.
 * Every navigation the page attempts is reported to the ad as a click instead of being followed.
 */
package com.evrovel.sdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

// HTML markup, or the URL of a page, in a WebView. A link opened in it is a click.
public class WebCreative extends Creative
{
	private final String _markup;
	private final WebView _webView;

	public WebCreative(NAd ad, int width, int height, String markup)
	{
		super(ad, width, height);
		_markup = markup.trim();
		_webView = new WebView(EvrovelPlugin._instance._context);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				OnLoadingEnd(null);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				_ad.OnClick(url);
				// Returning true keeps the WebView on the ad's content.
				return true;
			}
		});
		_view = _webView;
	}

	@Override
	public void Load()
	{
		super.Load();
		// Markup beginning with "http", https included, is loaded as a page. Anything else is
		// treated as inline HTML with no base URL.
		if (_markup.startsWith("http"))
		{
			_webView.loadUrl(_markup);
		}
		else
		{
			_webView.loadDataWithBaseURL(null, _markup, "text/html", "UTF-8", null);
		}
	}

	@Override
	public void Dispose()
	{
		super.Dispose();
		// Runs after the base class has detached the view; the WebView cannot be used afterwards.
		_webView.destroy();
	}

	@Override
	public void OnPause(boolean isPaused)
	{
		if (isPaused)
		{
			_webView.onPause();
		}
		else
		{
			_webView.onResume();
		}
	}
}
