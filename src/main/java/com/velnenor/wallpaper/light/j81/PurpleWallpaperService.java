/*
 * Wallpaper service whose engines get colour id 82 and useHwCid false.
 */
package com.velnenor.wallpaper.light.j81;

import com.velnenor.wallpaper.liquid.LiveWallpaperService;

/**
 * Service for live wallpaper.
 */
public class PurpleWallpaperService extends LiveWallpaperService {

    private final int COLOR_ID = 82;

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine(COLOR_ID, false);
    }
}
