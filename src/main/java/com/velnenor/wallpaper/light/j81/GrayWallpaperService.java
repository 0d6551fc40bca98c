package com.velnenor.wallpaper.light.j81;

import com.velnenor.wallpaper.liquid.LiveWallpaperService;

/**
 * Service for live wallpaper.
 */
public class GrayWallpaperService extends LiveWallpaperService {

    private final int COLOR_ID = 81;

    @Override
    public Engine onCreateEngine() {
        // Differs from the other services only in COLOR_ID; useHwCid stays false.
        return new WallpaperEngine(COLOR_ID, false);
    }
}
