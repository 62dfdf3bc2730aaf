/*
 * Receives the URI of an image the user picked successfully.
 */
package com.solvobex.nimbus.home.settings.wallpaper;

import android.net.Uri;

public interface WallpaperSetter {

	public void onOkUri(Uri uri);

}
