/*
 * Checks the logo that WallpaperRenderer draws. A build whose has_logo resource is false never
 * initialises it. A context that forces has_logo to true gives a renderer whose logo fades in
 * along a quadratic Bezier curve. The test fakes elapsed time by moving the logo's mTime back,
 * then draws a frame and reads mAlpha and mPosition by reflection. Fields are read only after
 * onSurfaceCreated and onSurfaceChanged have run, because the logo is sized and placed from the
 * surface.
 */
package com.velnenor.wallpaper.liquid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;

import com.velnenor.wallpaper.light.j81.BlackWallpaperService;
import com.velnenor.wallpaper.liquid.host.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogoTest {

    /** A logo build fades its logo in along its path; this build draws none. */
    @Test
    public void logoFadesInAlongItsPathOnlyWhenTheBuildHasOne() throws Exception {
        WallpaperRenderer withoutLogo = WallpaperHost.start(BlackWallpaperService.class, false)
                .renderer();
        withoutLogo.onSurfaceCreated(null, null);
        // onSurfaceCreated alone already leaves mInitialized false, because the Black build's
        // has_logo is false.
        assertFalse(ReflectionHelpers.<Boolean>getField(logo(withoutLogo), "mInitialized"));

        Context context = logoBuildContext();
        GLSurfaceView view = new GLSurfaceView(context);
        // The renderer is built directly rather than through the host, so that it gets the wrapped
        // context with has_logo forced on.
        WallpaperRenderer renderer = new WallpaperRenderer(context, view, false, 88, false);
        view.setRenderer(renderer);
        renderer.onSurfaceCreated(null, null);
        // With a 1080-wide surface the end x checked below is 540, half the width, and the end y
        // is 1600.
        renderer.onSurfaceChanged(null, 1080, 1920);
        Logo logo = logo(renderer);
        assertTrue(ReflectionHelpers.<Boolean>getField(logo, "mInitialized"));
        int width = ReflectionHelpers.getField(logo, "mWidth");
        assertEquals(64, width);

        // Alpha starts at -2 and grows by one a second; x follows the Bezier path with it.
        passTime(logo, 2500);
        renderer.onDrawFrame(null);
        float alpha = ReflectionHelpers.getField(logo, "mAlpha");
        assertTrue(alpha >= 0.5f && alpha < 0.75f);
        float x = 540;
        float onPath = (1 - alpha) * (1 - alpha) * (x + width * 0.5f)
                + 2 * alpha * (1 - alpha) * (x + width * 0.2f) + alpha * alpha * x;
        assertEquals(onPath, position(logo)[0], 1e-3f);

        // Another second would take alpha to at least 1.5; it is asserted to be exactly 1, so it
        // is clamped, and the logo sits at the path's end point (540, 1600).
        passTime(logo, 1000);
        renderer.onDrawFrame(null);
        assertEquals(1f, ReflectionHelpers.<Float>getField(logo, "mAlpha"), 0f);
        assertEquals(x, position(logo)[0], 0f);
        assertEquals(1600, position(logo)[1], 0f);
    }

    /** Moves the logo's last frame time back, as if that much wall-clock time had passed. */
    private static void passTime(Logo logo, long millis) {
        // The next frame measures elapsed time from mTime, so moving it back by millis makes the
        // frame behave as if that much time had passed.
        ReflectionHelpers.setField(logo, "mTime", System.currentTimeMillis() - millis);
    }

    private static Logo logo(WallpaperRenderer renderer) {
        return ReflectionHelpers.getField(renderer, "mLogo");
    }

    private static float[] position(Logo logo) {
        return ReflectionHelpers.getField(logo, "mPosition");
    }

    /** The application, but with has_logo true, as a logo build has it. */
    @SuppressWarnings("deprecation")
    private static Context logoBuildContext() {
        Context application = RuntimeEnvironment.getApplication();
        Resources base = application.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Only has_logo is forced to true; every other boolean still comes from the real
                // resources.
                return id == R.bool.has_logo || super.getBoolean(id);
            }
        };
        // The wrapper changes only getResources, so assets, services and everything else still
        // come from the application.
        return new ContextWrapper(application) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
