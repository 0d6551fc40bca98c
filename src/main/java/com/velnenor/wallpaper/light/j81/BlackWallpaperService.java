/*
 * Wallpaper service whose engines use colour id 88 with useHwCid false; COLOR_ID is protected so a
 * subclass can reuse it.
 */
package com.velnenor.wallpaper.light.j81;

import com.velnenor.wallpaper.liquid.LiveWallpaperService;

public class BlackWallpaperService extends LiveWallpaperService {

    protected final int COLOR_ID = 88;

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine(COLOR_ID, false);
    }
}
