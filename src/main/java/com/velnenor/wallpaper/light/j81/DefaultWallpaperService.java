package com.velnenor.wallpaper.light.j81;

public class DefaultWallpaperService extends BlackWallpaperService {

    @Override
    public Engine onCreateEngine() {
        // Same COLOR_ID as the parent, but passes useHwCid true instead of false.
        return new WallpaperEngine(COLOR_ID, true);
    }
}
