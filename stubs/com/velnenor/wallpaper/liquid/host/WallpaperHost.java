/*
 * Stand-in for Android's wallpaper framework, the part that Robolectric lacks: it binds a
 * wallpaper service, creates its engine, attaches it (in preview or not) and calls onCreate with
 * the engine's surface holder. Android's GL thread would then drive the engine's renderer; EGL
 * cannot run here, so the caller makes those calls on renderer().
 */
package com.velnenor.wallpaper.liquid.host;

import android.service.wallpaper.WallpaperService;

import com.velnenor.wallpaper.liquid.WallpaperRenderer;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public final class WallpaperHost {

    public final WallpaperService.Engine engine;

    private WallpaperHost(WallpaperService.Engine engine) {
        this.engine = engine;
    }

    public static WallpaperHost start(Class<? extends WallpaperService> serviceClass,
                                      boolean preview) {
        WallpaperService service = Robolectric.setupService(serviceClass);
        WallpaperService.Engine engine = service.onCreateEngine();
        // The framework's own attach needs WallpaperManager, which cannot load here; the engine
        // only needs its wrapper to tell whether it is a preview.
        Object wrapper = allocate(WallpaperService.class.getName() + "$IWallpaperEngineWrapper");
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        engine.onCreate(engine.getSurfaceHolder());
        return new WallpaperHost(engine);
    }

    /** The renderer that the engine set on its GL view. */
    public WallpaperRenderer renderer() {
        return ReflectionHelpers.getField(engine, "mRenderer");
    }

    private static Object allocate(String className) {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return ((Unsafe) field.get(null)).allocateInstance(Class.forName(className));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
