/*
 * Starts each wallpaper service through WallpaperHost and checks the engine's reactions. It checks
 * the lock state at creation, which broadcast receiver is registered, drawing in portrait and
 * landscape, visibility changes, and teardown. Keyguard and power state are set through
 * Robolectric shadows with setLocked, which VideoPlaybackTest also uses. The engine reads that
 * state when it is created or its visibility changes. Because EGL cannot run here, the test calls
 * the renderer's surface and frame methods itself. It inspects the renderer's private fields
 * (mUnlockVideo, mSurfaceView, mTransform) by reflection.
 */
package com.velnenor.wallpaper.liquid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;

import com.velnenor.wallpaper.light.j81.BlackWallpaperService;
import com.velnenor.wallpaper.light.j81.DefaultWallpaperService;
import com.velnenor.wallpaper.light.j81.GrayWallpaperService;
import com.velnenor.wallpaper.light.j81.PurpleWallpaperService;
import com.velnenor.wallpaper.light.j81.WhiteWallpaperService;
import com.velnenor.wallpaper.liquid.host.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The engines in their host, the stand-in for Android's wallpaper framework and GL thread. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {

    /**
     * The five services that the portrait/landscape test loops over.
     */
    private static final List<Class<? extends WallpaperService>> SERVICES = Arrays.asList(
            DefaultWallpaperService.class, BlackWallpaperService.class, GrayWallpaperService.class,
            PurpleWallpaperService.class, WhiteWallpaperService.class);

    /**
     * The application's shadow records registered receivers, so the tests can count receivers and
     * check the intents they match.
     */
    private final ShadowApplication mApplication = shadowOf(RuntimeEnvironment.getApplication());

    /** The lock state reaches the renderer; only a wallpaper outside preview listens. */
    @Test
    public void onCreateForwardsLockStateAndRegistersOutsidePreview() {
        // Locked-and-on and unlocked-but-off both start without playing. Both starts are previews,
        // so the zero receiver count below shows that a preview registers nothing.
        setLocked(true, true);
        assertFalse(isPlaying(WallpaperHost.start(BlackWallpaperService.class, true)));
        setLocked(false, false);
        assertFalse(isPlaying(WallpaperHost.start(BlackWallpaperService.class, true)));
        assertEquals(0, mApplication.getRegisteredReceivers().size());

        // Unlocked and interactive outside preview, the engine plays at once and registers one
        // receiver that matches all three actions.
        setLocked(false, true);
        assertTrue(isPlaying(WallpaperHost.start(BlackWallpaperService.class, false)));
        assertEquals(1, mApplication.getRegisteredReceivers().size());
        for (String action : new String[]{Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_ON,
                Intent.ACTION_SCREEN_OFF}) {
            assertTrue(action, mApplication.hasReceiverForIntent(new Intent(action)));
        }
    }

    /** Each wallpaper from its start: surface created and changed, then frames drawn. */
    @Test
    public void eachWallpaperDrawsUprightInPortraitAndRotatedInLandscape() {
        for (Class<? extends WallpaperService> service : SERVICES) {
            WallpaperRenderer renderer = WallpaperHost.start(service, false).renderer();
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1080, 1920);
            renderer.onDrawFrame(null);
            // In portrait the quad's right edge stays at x 1, meaning the video is not rotated.
            assertEquals(service.getSimpleName(), 1f, transformedX(renderer), 1e-5f);

            Object glThread = ReflectionHelpers.getField(glView(renderer), "mGLThread");
            // Clearing the request flag first means a true value afterwards can only come from the
            // landscape onSurfaceChanged asking for a new frame.
            ReflectionHelpers.setField(glThread, "mRequestRender", false);
            renderer.onSurfaceChanged(null, 1920, 1080);
            assertTrue(ReflectionHelpers.<Boolean>getField(glThread, "mRequestRender"));
            renderer.onDrawFrame(null);
            // In landscape the right edge lands at x 0, where a quarter-turn rotation maps the
            // point (1, 0).
            assertEquals(service.getSimpleName(), 0f, transformedX(renderer), 1e-5f);
        }
    }

    /** Hiding and showing the wallpaper re-read the lock state. */
    @Test
    public void visibilityChangesRereadTheLockState() {
        WallpaperHost host = WallpaperHost.start(WhiteWallpaperService.class, false);
        assertTrue(isPlaying(host));

        setLocked(true, true);
        // The lock state changes before the visibility call, so mIsPlaying follows the state
        // re-read at that moment, not the state at start.
        host.engine.onVisibilityChanged(false);
        assertFalse(isPlaying(host));

        setLocked(false, true);
        host.engine.onVisibilityChanged(true);
        assertTrue(isPlaying(host));
    }

    /** Tear down releases the renderer, the receiver and the GL thread. */
    @Test
    public void tearDownReleasesRendererReceiverAndGlThread() {
        WallpaperHost host = WallpaperHost.start(GrayWallpaperService.class, false);
        WallpaperRenderer renderer = host.renderer();
        renderer.onSurfaceCreated(null, null);
        Thread glThread = ReflectionHelpers.getField(glView(renderer), "mGLThread");
        VideoShader shader = ReflectionHelpers.getField(renderer, "mVideoShader");
        assertTrue(glThread.isAlive());

        // Destroying the surface drops the video handler and resets the shader program to -1,
        // while the receiver and GL thread stay until onDestroy.
        host.engine.onSurfaceDestroyed(host.engine.getSurfaceHolder());
        assertNull(player(renderer).getVideoHandler());
        assertEquals(-1, shader.mProgram);

        host.engine.onDestroy();
        assertFalse(mApplication.hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertFalse(glThread.isAlive());
    }

    /**
     * Package-visible and static so VideoPlaybackTest can set the same keyguard and power state.
     */
    static void setLocked(boolean keyguardLocked, boolean interactive) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(keyguardLocked);
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIsInteractive(interactive);
    }

    private static boolean isPlaying(WallpaperHost host) {
        return ReflectionHelpers.<Boolean>getField(player(host.renderer()), "mIsPlaying");
    }

    static VideoPlayer player(WallpaperRenderer renderer) {
        return ReflectionHelpers.getField(renderer, "mUnlockVideo");
    }

    private static GLSurfaceView glView(WallpaperRenderer renderer) {
        return ReflectionHelpers.getField(renderer, "mSurfaceView");
    }

    /** Where the video transform puts the quad's right edge (1, 0): x 1 upright, 0 rotated. */
    private static float transformedX(WallpaperRenderer renderer) {
        // The corner (1, 0) gets w = 1, so the matrix's translation also applies; only the
        // transformed x is returned.
        float[] corner = new float[4];
        Matrix.multiplyMV(corner, 0, ReflectionHelpers.getField(renderer, "mTransform"), 0,
                new float[]{1f, 0f, 0f, 1f}, 0);
        return corner[0];
    }
}
