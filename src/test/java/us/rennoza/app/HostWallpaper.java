package us.rennoza.app;

import android.app.WallpaperColors;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The home screen's wallpaper for the tests: none is set, so its colours are unknown. It stands in
 * for Robolectric's own WallpaperManager shadow, which names a class that this android-all lacks.
 */
@Implements(WallpaperManager.class)
public class HostWallpaper {
    @Implementation protected WallpaperColors getWallpaperColors(int which) { return null; }
}
