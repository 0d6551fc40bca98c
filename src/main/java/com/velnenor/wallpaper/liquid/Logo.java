/*
 * Draws an optional logo texture on a quad that fades in while sliding horizontally into place.
 * Each frame, alpha advances by elapsed wall-clock seconds, with negative alpha acting as a delay,
 * and the view is invalidated until alpha reaches 1. init needs a current GL context and must
 * succeed before render draws anything.
 */
package com.velnenor.wallpaper.liquid;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * This class displays a Logo in the live wallpaper.
 */
public class Logo extends Renderable {

    private static boolean DEBUG = BuildConfig.DEBUG;

    private final Context mContext;
    private final SurfaceView mView;

    /**
     * -1 marks no texture; clean deletes only when a handle was assigned.
     */
    private int mTextureHandle = -1;

    // Whether logo has been initialized.
    private boolean mInitialized = false;

    // Current position of logo.
    private float[] mPosition = new float[2];

    // Current alpha value of logo.
    private float mAlpha = -2f;

    // Is the logo hidden/shown.
    private boolean mHidden = false;

    // Time that the logo fade-in should last.
    private float mFadeInSeconds = 2.5f;

    // Width of logo in pixels.
    private int mWidth = 0;

    // Height of logo in pixels.
    private int mHeight = 0;

    // Time of the last alpha update, in milliseconds.
    private long mTime;

    private float mOffsetFactor1 = 0;
    private float mOffsetFactor2 = 0;
    // Control points of the x path followed while the logo fades in.
    private final float[] mOffsetPath = new float[3];

    public Logo(Context context, SurfaceView view) throws IOException{
        super(new LogoShader(context), new IndexedQuad());
        mContext = context;
        mView = view;
    }

    public void init() {
        // Without a logo mInitialized stays false, so render does nothing.
        if (!Utils.hasLogo()) {
            return;
        }
        try {
            Bitmap logo = Utils.loadTexture(mContext.getAssets(), mContext.getString(
                    R.string.logo_file), false);
            mFadeInSeconds = Float.parseFloat(mContext.getString(
                    R.string.logo_fade_in_seconds));
            mOffsetFactor1 = Float.parseFloat(mContext.getString(
                    R.string.logo_move_factor_1));
            mOffsetFactor2 = Float.parseFloat(mContext.getString(
                    R.string.logo_move_factor_2));
            mWidth = logo.getWidth();
            mHeight = logo.getHeight();
            // The quad runs from (-width, -height) to the origin in bitmap pixel units; its
            // placement comes from the uPosition uniform.
            mQuad.init(-mWidth, -mHeight, 0, 0, 0);
            mShader.init(mQuad);
            int[] textureHandles = new int[] {-1};
            GLES30.glGenTextures(textureHandles.length, textureHandles, 0);
            mTextureHandle = textureHandles[0];
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureHandle);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
                    GLES30.GL_NEAREST);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
                    GLES30.GL_NEAREST);
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, logo, 0);
            logo.recycle();
        } catch (Utils.BitmapNotLoadedException | Utils.InvalidHandleException
                | Shader.ShaderCompilationException e) {
            // On failure mInitialized stays false and the logo is never drawn.
            if (DEBUG) {
                Log.e("Logo", "Could not setup logo");
            }
            return;
        }
        mInitialized = true;
        show();
    }

    public void clean() {
        mShader.clean();
        mQuad.clean();
        if (mTextureHandle > -1) {
            GLES30.glDeleteTextures(1, new int[] {mTextureHandle}, 0);
            mTextureHandle = -1;
        }
        mInitialized = false;
    }

    /**
     * Set position of logo (center of logo, 2D).
     *
     * @param x X position of logo
     * @param y Y position of logo
     */
    public void setPosition(float x, float y) {
        mPosition[0] = x;
        mPosition[1] = y;
        // Control points: start at x + width*factor1, middle at x + width*factor2, end at x; with
        // x=100, width 50 and factors 0.4 and 0.2 this gives 120, 110, 100. Called before init,
        // width and factors are zero, so all three equal x.
        mOffsetPath[0] = mPosition[0] + mWidth * mOffsetFactor1;
        mOffsetPath[1] = mPosition[0] + mWidth * mOffsetFactor2;
        mOffsetPath[2] = mPosition[0];
    }

    public void show() {
        mHidden = false;
        mView.invalidate();
        // Resets the clock so time spent hidden does not count toward the fade.
        mTime = System.currentTimeMillis();
    }

    public void hide() {
        // Alpha restarts at -(fadeIn - 1), so after show the fade spans fadeIn seconds: with 2.5,
        // that is 1.5 s invisible and then a 1 s ramp to full opacity.
        mAlpha = -(mFadeInSeconds - 1f);
        mHidden = true;
    }

    @Override
    public void render(float[] viewProjection) {
        if (!mInitialized || mHidden) {
            return;
        }
        // Zero or negative alpha is the delay phase, so nothing is drawn.
        if (mAlpha > 0f) {
            ((LogoShader) mShader).setAlpha(mAlpha);
            ((LogoShader) mShader).setPosition(mPosition[0], mPosition[1]);
            super.render(viewProjection);
        }
        // Alpha grows by elapsed seconds and is clamped at 1; invalidating keeps frames coming
        // until then.
        if (mAlpha < 1f) {
            long newTime = System.currentTimeMillis();
            float delta = (newTime - mTime) / 1000.0f;
            mTime = newTime;
            mAlpha = Math.min(1f, mAlpha + delta);
            mView.invalidate();
            if (mAlpha > 0) {
                // x = (1-t)^2 P0 + 2t(1-t) P1 + t^2 P2 with t = alpha; at t=0.5 with points 120,
                // 110, 100 it is 110. It is applied after drawing, so it shows on the next frame,
                // and y is not animated.
                float remaining = 1f - mAlpha;
                // Quadratic Bezier curves
                mPosition[0] = remaining * (remaining * mOffsetPath[0] + mAlpha * mOffsetPath[1]) +
                        mAlpha * (remaining * mOffsetPath[1] + mAlpha * mOffsetPath[2]);
            }
        }
    }

    @Override
    protected void bind(float[] viewProjection) {
        // Unit 2 matches the sampler index LogoShader sets for uTexture.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureHandle);
        super.bind(viewProjection);
    }
}
