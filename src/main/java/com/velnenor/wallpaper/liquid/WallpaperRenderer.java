/*
 * Renders a live wallpaper through a GLSurfaceView: a full-screen video quad drawn by a video
 * shader, with a logo blended on top. The constructor builds these objects on the main thread.
 * onSurfaceCreated releases earlier GL objects and sets up new ones, then gives the video player a
 * fresh texture. onSurfaceChanged rebuilds the logo projection and tracks orientation. onDrawFrame
 * updates the video, draws it with the orientation transform, then draws the logo. Frames render
 * only when requested.
 */
package com.velnenor.wallpaper.liquid;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.support.annotation.MainThread;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WallpaperRenderer implements GLSurfaceView.Renderer {

    private final Context mContext;
    private final GLSurfaceView mSurfaceView;

    private final boolean mIsPreview;

    private final IndexedQuad mVideoQuad;
    private final VideoShader mVideoShader;
    private final VideoPlayer mUnlockVideo;

    private final Logo mLogo;

    private int mWidth = 0;
    private int mHeight = 0;

    private boolean mPortrait = true;
    /**
     * Starts true so the first onDrawFrame fills mTransform, which otherwise holds only zeros.
     */
    private boolean mRotationChanged = true;

    private final float[] mTransform = new float[16];
    private float[] mProjection = new float[16];

    @MainThread
    public WallpaperRenderer(Context context, GLSurfaceView glSurface, boolean isPreview,
                             int cid, boolean useHwCid) throws IOException {
        Utils.setAssetPath(context, cid, useHwCid);

        // Build renderer connected objects.
        mContext = context;
        mSurfaceView = glSurface;
        mIsPreview = isPreview;

        mVideoQuad = new IndexedQuad();
        mVideoShader = new VideoShader(context);

        mUnlockVideo = new VideoPlayer(context.getAssets(),
                context.getString(R.string.unlock_video), mSurfaceView, mVideoShader, mVideoQuad);

        mLogo = new Logo(context, mSurfaceView);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            // Any setup failure is rethrown unchecked so it leaves the GL callback instead of
            // leaving a half-built renderer.
            setupResources();
        } catch (Exception e) {
            // Terminate wallpaper immediately.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;

        int logoX = mContext.getResources().getInteger(R.integer.logo_x);
        int logoY = mContext.getResources().getInteger(R.integer.logo_y);
        mLogo.setPosition(logoX, logoY);

        // Holds two matrices in one array. Offset 16 is a view with the camera at z=1 looking at
        // the origin, y up. Offset 0 is an ortho mapping x 0..width and y height..0, so y=0 is the
        // top edge. mProjection receives ortho times view.
        float[] projection = new float[16 * 2];
        Matrix.setLookAtM(projection, 16, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        Matrix.orthoM(projection, 0, 0.0f, width, height, 0.0f, 0.1f, 10.0f);
        Matrix.multiplyMM(mProjection, 0, projection, 0, projection, 16);

        // For example, 1080x1920 is portrait and a square surface counts as landscape. A render is
        // requested because the view draws only on demand.
        boolean portrait = width < height;
        if (mPortrait != portrait) {
            mPortrait = portrait;
            mRotationChanged = true;
            mSurfaceView.requestRender();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        mUnlockVideo.update();

        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glDisable(GLES30.GL_CULL_FACE);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glDisable(GLES30.GL_BLEND);

        GLES30.glViewport(0, 0, mWidth, mHeight);

        // Landscape rotates the video -90 degrees about z; the matrix is rebuilt only after an
        // orientation flip.
        if (mRotationChanged) {
            mRotationChanged = false;
            if (mPortrait)
                Matrix.setIdentityM(mTransform, 0);
            else
                Matrix.setRotateEulerM(mTransform, 0, 0.0f, 0.0f, -90.0f);
        }

        mUnlockVideo.render(mTransform);

        // Blending is enabled only after the opaque video pass, so the logo is alpha-composited
        // over it.
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        mLogo.render(mProjection);
    }

    @MainThread
    public void onLocked(boolean locked) {
        if (locked) {
            mUnlockVideo.stop();
            mUnlockVideo.prepare();
            mLogo.hide();
        } else {
            mUnlockVideo.play();
            mLogo.show();
        }
    }

    public void clean() {
        mVideoQuad.clean();
        mVideoShader.clean();
        mLogo.clean();
        if (mUnlockVideo != null) {
            mUnlockVideo.reset();
            // The player's texture name is deleted after reset, so the next setupResources can
            // generate a new one.
            int[] textures = {
                    mUnlockVideo.getTextureHandle()
            };
            GLES30.glDeleteTextures(textures.length, textures, 0);
        }
    }

    // ============================ Setup Resources ============================= \\

    private void setupResources() throws Exception {
        // Releases objects from any earlier surface before they are created again.
        clean();

        mVideoQuad.init(-1f, -1f, 1f, 1f, 0f);
        mVideoShader.init(mVideoQuad);
        // The preview skips the logo.
        if (!mIsPreview) mLogo.init();

        // The -1 is overwritten by glGenTextures.
        int[] textures = {-1};
        GLES30.glGenTextures(textures.length, textures, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);

        mUnlockVideo.init(textures[0]);

        // Render only when a frame is requested.
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
}
