/*
 * Starts fetching a wallpaper image and may return its URI.
 */
package com.solvobex.nimbus.home.settings.wallpaper;

import android.net.Uri;

public interface WallpaperUriFetcher {
	public Uri getBitmapUri();
	public void fetchBitmap();
}
