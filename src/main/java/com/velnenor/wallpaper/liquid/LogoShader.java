package com.velnenor.wallpaper.liquid;

import android.content.Context;
import android.opengl.GLES30;

import java.io.IOException;

/**
 * This class represents the shader used by the logo.
 */
public class LogoShader extends Shader {

    // The alpha value of the logotype.
    private float mAlpha = 1f;

    // The position of the logotype.
    private float[] mPosition = new float[2];

    // Texture location on GPU. This is set in init.
    private int mTextureLocation;

    // View projection location on GPU. This is set in init.
    private int mViewProjectionLocation;

    // Position location on GPU. This is set in init.
    private int mPositionLocation;

    // Alpha location on GPU. This is set in init.
    private int mAlphaLocation;

    /**
     * Both shader sources are read here; compilation happens later, in init.
     */
    public LogoShader(Context context) throws IOException {
        super(Utils.loadStringFromRawResource(context, R.raw.logo_vs),
                Utils.loadStringFromRawResource(context, R.raw.logo_fs));
    }

    @Override
    public void init(IndexedQuad quad) throws Utils.InvalidHandleException,
            Shader.ShaderCompilationException {
        super.init(quad);
        // Each uniform must be present in the linked program, or verifyHandle throws and init
        // fails.
        mTextureLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uTexture"), "uTexture");
        mViewProjectionLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uViewProjection"), "uViewProjection");
        mPositionLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uPosition"), "uPosition");
        mAlphaLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uAlpha"), "uAlpha");
    }

    /**
     * Sets the position of the logo which determines where the logo is rendered (world space).
     *
     * @param x the x position
     * @param y the y position
     */
    public void setPosition(float x, float y) {
        mPosition[0] = x;
        mPosition[1] = y;
    }

    /**
     * Sets the alpha of the logo.
     *
     * @param alpha A float between 0.0 and 1.0 denoting the opacity of the logo.
     */
    public void setAlpha(float alpha) {
        // Not clamped here; Logo only passes values above 0 and at most 1.
        mAlpha = alpha;
    }

    @Override
    public void bind(float[] viewProjection) {
        // Uniforms are set after super.bind; glUniform calls write to whichever program is
        // currently in use.
        super.bind(viewProjection);
        GLES30.glUniform2f(mPositionLocation, mPosition[0], mPosition[1]);
        GLES30.glUniform1f(mAlphaLocation, mAlpha);
        GLES30.glUniform1i(mTextureLocation, 2); // texture unit 2
        GLES30.glUniformMatrix4fv(mViewProjectionLocation, 1, false, viewProjection, 0);
    }
}
