package com.velnenor.wallpaper.liquid;

import android.support.annotation.NonNull;

/**
 * Renderable containing a shader and a 2D quad.
 */
public abstract class Renderable {

    protected final Shader mShader;

    protected final IndexedQuad mQuad;

    public Renderable(@NonNull Shader shader, @NonNull IndexedQuad quad) {
        mShader = shader;
        mQuad = quad;
    }

    /**
     * Bind the shader and quad in order to render it in a later stage.
     *
     * @param viewProjection The view-projection transformation matrix
     */
    protected void bind(float[] viewProjection) {
        mShader.bind(viewProjection);
    }

    /**
     * Render the shader using the quad.
     *
     * @param viewProjection The view-projection transformation matrix
     */
    public void render(float[] viewProjection) {
        // The order is bind, draw, then unbind. Subclasses override bind to add their own state,
        // as Logo does with its texture.
        bind(viewProjection);
        mQuad.render();
        mShader.unbind();
    }

}
