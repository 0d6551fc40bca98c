/*
 * Hosts the live wallpaper: each engine builds an OpenGL ES 3 surface view and a
 * WallpaperRenderer, passing on the colour id and useHwCid it was given. The engine treats the
 * device as locked when the keyguard is up or the screen is not interactive. It calls the
 * renderer's onLocked only when that state changes, or once forcibly at creation. Resyncs come
 * from screen-on, screen-off and user-present broadcasts and from each pause or resume of the GL
 * view. The renderer is cleaned when the surface is destroyed.
 */
package com.velnenor.wallpaper.liquid;

import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Service for live wallpaper.
 */
public class LiveWallpaperService extends WallpaperService {

    /**
     * The default engine uses 64 with useHwCid true; subclasses pass their own COLOR_ID.
     */
    @Override
    public Engine onCreateEngine() {
        // The base engine gets colour id 64 with useHwCid true.
        return new WallpaperEngine(64, true);
    }


    /**
     * Engine to setup and run the live wallpaper.
     */
    protected class WallpaperEngine extends Engine {

        private WallpaperGLSurfaceView mGlView = null;

        private KeyguardManager mKeyGuardManager = null;

        private PowerManager mPowerManager = null;

        private DeviceLockedReceiver mDeviceLockedReceiver = null;

        private WallpaperRenderer mRenderer = null;

        /**
         * Starts as locked; onCreate forces the first notification anyway, so this value only
         * matters for later comparisons.
         */
        private boolean mLocked = true;
        private final int mCid;
        private final boolean mUseHwCid;

        public WallpaperEngine(int cid, boolean useHwCid) {
            mCid = cid;
            mUseHwCid = useHwCid;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // An IOException while building the view or renderer is rethrown unchecked, so engine
            // creation fails outright.
            try {
                mGlView = new WallpaperGLSurfaceView(LiveWallpaperService.this);
                mRenderer = new WallpaperRenderer(LiveWallpaperService.this, mGlView,
                        isPreview(), mCid, mUseHwCid);
                mGlView.setRenderer(mRenderer);
                mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // Must follow the manager lookups, which isDeviceLocked reads; forcing makes the
            // renderer receive the initial state even when it equals the default true.
            syncLockedState(true);
            // Preview engines register no receiver and rely on visibility changes alone; the null
            // check in onDestroy covers this.
            if (!isPreview()) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.setPriority(999);
                mDeviceLockedReceiver = new DeviceLockedReceiver();
                registerReceiver(mDeviceLockedReceiver, filter);
            }

        }

        private boolean isDeviceLocked() {
            return mKeyGuardManager.isKeyguardLocked() || !mPowerManager.isInteractive();
        }

        private void syncLockedState(boolean force) {
            boolean keyguardLocked = isDeviceLocked();
            // Repeated broadcasts with an unchanged state are ignored unless forced.
            if (mLocked != keyguardLocked || force) {
                mRenderer.onLocked(keyguardLocked);
                mLocked = keyguardLocked;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mDeviceLockedReceiver != null) {
                unregisterReceiver(mDeviceLockedReceiver);
            }
            mGlView.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Both paths go through WallpaperGLSurfaceView, which resyncs the locked state before
            // pausing or resuming.
            if (visible) {
                mGlView.onResume();
            } else {
                mGlView.onPause();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Renderer resources are released before the base class handles the surface teardown.
            mRenderer.clean();
            super.onSurfaceDestroyed(surfaceHolder);
        }

        @Override
        public WallpaperColors onComputeColors() {
            Color color = new Color();
            WallpaperColors hints = new WallpaperColors(color, color, color);
            setDarkColorHints(hints);
            return hints;
        }

        // HINT_SUPPORTS_DARK_THEME is set through reflection.
        private void setDarkColorHints(WallpaperColors hints) {
            try {
                // If setColorHints is not found the hints are returned unchanged; any other
                // reflection failure is swallowed below.
                Class wallpaperColorsClass = Class.forName("android.app.WallpaperColors");
                Method setColorHintsMethod = ReflectionUtils.getMethod(wallpaperColorsClass,
                        "setColorHints", void.class, int.class);
                if (setColorHintsMethod == null) {
                    return;
                }
                Field darkTheme = wallpaperColorsClass.getDeclaredField("HINT_SUPPORTS_DARK_THEME");
                // The hint constant is static, so the instance passed to get is ignored.
                ReflectionUtils.invokeMethod(setColorHintsMethod, hints, null, void.class,
                        darkTheme.get(hints));
            } catch (Exception e) {
                // Ignore any failure to set dark theme hint.
            }
        }

        private class DeviceLockedReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                syncLockedState(false);
            }
        }

        private class WallpaperGLSurfaceView extends GLSurfaceView {

            public WallpaperGLSurfaceView(Context context) {
                super(context);
                // Requests an ES 3 context and asks to keep it across pauses, so GL objects can
                // survive visibility changes.
                setEGLContextClientVersion(3);
                setPreserveEGLContextOnPause(true);
            }

            @Override
            public void onPause() {
                syncLockedState(false);
                super.onPause();
            }

            @Override
            public void onResume() {
                syncLockedState(false);
                super.onResume();
            }

            @Override
            public SurfaceHolder getHolder() {
                // Rendering targets the wallpaper engine's surface instead of a surface of the
                // view's own.
                return WallpaperEngine.this.getSurfaceHolder();
            }

            public void onDestroy() {
                // Runs GLSurfaceView's window-detach teardown directly to end rendering when the
                // engine is destroyed.
                super.onDetachedFromWindow();
            }
        }
    }
}
