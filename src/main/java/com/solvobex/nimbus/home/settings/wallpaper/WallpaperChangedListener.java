/*
 * Callback a wallpaper preview uses to tell its host a wallpaper was applied.
 */
package com.solvobex.nimbus.home.settings.wallpaper;

public interface WallpaperChangedListener
{
	void onWallpaperChanged();
}
