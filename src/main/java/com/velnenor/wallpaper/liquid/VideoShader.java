/*
 * A shader for the video quad that samples the external video texture on unit 1 and can switch to
 * a backup JPEG from the asset path on unit 0. Sources are read from raw resources at
 * construction. init compiles them through the base class, then resolves five uniforms. The backup
 * texture is created by useBackup(true) and deleted by useBackup(false) or clean().
 */
package com.velnenor.wallpaper.liquid;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.support.annotation.MainThread;

import java.io.IOException;

public class VideoShader extends Shader {

    private static final String BACKUP_BITMAP_NAME = "backup.jpg";
    // to flip Y coordinate
    private static final float[] sBackupTransform = new float[16];

    private int mTextureLocation;
    private int mCrossFadeLocation;
    private int mBackupTextureLocation;
    private int mUvTransformLocation;
    private int mTransformLocation = -1;

    /**
     * True while the backup is shown; drives uCrossFade and the backup binding in bind.
     */
    private boolean mUseBackup;
    private int mBackupTextureHandle = -1;

    private final Context mContext;

    static {
        // translateM and scaleM post-multiply, giving T(0,-0.5)·S(1,-1)·T(0,0.5), which maps y to
        // -y-1 (0 to -1, 1 to -2). Under the default GL_REPEAT wrap that samples like 1-y,
        // flipping the image.
        Matrix.setIdentityM(sBackupTransform, 0);
        Matrix.translateM(sBackupTransform, 0, 0f, -.5f, 0f);
        Matrix.scaleM(sBackupTransform, 0, 1f, -1f, 1f);
        Matrix.translateM(sBackupTransform, 0, 0f, .5f, 0f);
    }

    /**
     * Prepare a shader which can be used for rendering a two-dimensional object in OpenGL ES 3.0
     */
    @MainThread
    public VideoShader(final Context context) throws IOException {
        super(Utils.loadStringFromRawResource(context, R.raw.video_vs), Utils.loadStringFromRawResource(context, R.raw.video_fs));
        mContext = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final IndexedQuad quad) throws Utils.InvalidHandleException, Shader.ShaderCompilationException {
        super.init(quad);

        // Each lookup throws if the linked program has no active uniform of that name, since
        // glGetUniformLocation then returns -1.
        mTransformLocation = Utils.verifyHandle(GLES30.glGetUniformLocation(mProgram, "uTransform"), "uTransform");
        mTextureLocation = Utils.verifyHandle(GLES30.glGetUniformLocation(mProgram, "uTexture"), "uTexture");
        mUvTransformLocation = Utils.verifyHandle(GLES30.glGetUniformLocation(mProgram, "uUvTransform"), "uUvTransform");
        mCrossFadeLocation = Utils.verifyHandle(GLES30.glGetUniformLocation(mProgram, "uCrossFade"), "uCrossFade");
        mBackupTextureLocation = Utils.verifyHandle(GLES30.glGetUniformLocation(mProgram, "uBackupTexture"), "uBackupTexture");
    }

    @Override
    public synchronized void clean() {
        super.clean();

        cleanBackup();
        // The texture is gone, so the next useBackup(true) loads it again.
        mUseBackup = false;
        mTransformLocation = -1;
    }

    private void cleanBackup() {
        if (mBackupTextureHandle > -1) {
            int[] backupTextureHandle = {mBackupTextureHandle};
            GLES30.glDeleteTextures(1, backupTextureHandle, 0);
            mBackupTextureHandle = -1;
        }
    }

    @Override
    public synchronized void bind(final float[] transform) {
        super.bind(transform);
        GLES30.glUniform1i(mTextureLocation, 1); // always bind texture to same location
        // uCrossFade is set to exactly 1 or 0, never in between.
        GLES30.glUniform1f(mCrossFadeLocation, mUseBackup ? 1f : 0f);
        GLES30.glUniformMatrix4fv(mTransformLocation, 1, false, transform, 0);

        // The flip matrix replaces the video UV matrix only while the backup is on.
        if (mUseBackup) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mBackupTextureHandle);
            GLES30.glUniform1i(mBackupTextureLocation, 0);
            GLES30.glUniformMatrix4fv(mUvTransformLocation, 1, false, sBackupTransform, 0);
        }
    }

    /**
     * Sets the texture transform matrix. This is used to move texture coordinates when
     * playing the video on the quad so that it does not get upside down in OpenGL.
     *
     * @param uvTransform the texture's transform matrix
     */
    public void setUvTransform(final float[] uvTransform) {
        GLES30.glUniformMatrix4fv(mUvTransformLocation, 1, false, uvTransform, 0);
    }

    /**
     * Enables the backup texture when the video stream is not available.
     *
     * @param use true to use the backup texture
     */
    public void useBackup(final boolean use) {
        // Acts only on a change, so calling it every frame with the same value neither reloads nor
        // deletes the texture.
        if (use != mUseBackup) {
            if (use) {
                activateBackup();
            } else {
                deactivateBackup();
            }
            mUseBackup = use;
        }
    }

    private void activateBackup() {
        initBackup();
        final float[] identityMatrix = new float[16];
        Matrix.setIdentityM(identityMatrix, 0);
        // While the backup stays on, bind overwrites this identity with sBackupTransform.
        setUvTransform(identityMatrix);
    }

    private void deactivateBackup() {
        cleanBackup();
    }

    private void initBackup() {
        if (mBackupTextureHandle > -1) {
            return;
        }

        Bitmap backup;
        try {
            // true prefixes the path from Utils.setAssetPath; if loading fails, the method returns
            // without making a texture.
            backup = Utils.loadTexture(mContext.getAssets(), BACKUP_BITMAP_NAME, true);
        } catch (Utils.BitmapNotLoadedException e) {
            return;
        }

        final int[] backupTexture = {-1};
        GLES30.glGenTextures(backupTexture.length, backupTexture, 0);
        mBackupTextureHandle = backupTexture[0];
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mBackupTextureHandle);
        // No mipmaps are built, so both filters use a non-mipmap mode.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, backup, 0);
        // texImage2D has copied the pixels into the texture, so the bitmap memory is freed at
        // once.
        backup.recycle();
    }
}
