/*
 * Downloads the image bytes on the executor and decodes them. On the main thread it then sets the
 * bitmap and ends loading. Any exception ends loading with a Request error instead.
 */
package com.evrovel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

// An image downloaded on the executor, shown in an ImageView.
public class ImageCreative extends Creative
{
	private final String _uri;

	public ImageCreative(NAd ad, int width, int height, String uri)
	{
		super(ad, width, height);
		// trim removes surrounding whitespace, such as newlines around a URL taken from markup.
		_uri = uri.trim();
		_view = new ImageView(EvrovelPlugin._instance._context);
		_view.setOnClickListener(this);
	}

	@Override
	public void Load()
	{
		super.Load();
		final EvrovelPlugin plugin = EvrovelPlugin._instance;
		plugin._restHelper._executor.execute(() ->
		{
			try
			{
				byte[] data = plugin._restHelper.Request(_uri, null);
				// On a 204, data is null and data.length throws, so the load takes the failure
				// path.
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				plugin._handler.post(() ->
				{
					((ImageView)_view).setImageBitmap(bitmap);
					OnLoadingEnd(null);
				});
			}
			catch (Exception e)
			{
				plugin._handler.post(() -> OnLoadingEnd(new NError(NErrorSubType.Request, e.toString())));
			}
		});
	}
}
