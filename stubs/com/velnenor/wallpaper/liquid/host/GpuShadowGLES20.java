/*
 * Stand-in for the GPU driver under Robolectric: glGenBuffers (GLES30's is GLES20's) hands out
 * fresh positive buffer names, as a driver does. Every other GL call stays Robolectric's.
 */
package com.velnenor.wallpaper.liquid.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(GLES20.class)
public class GpuShadowGLES20 extends ShadowGLES20 {

    private static final AtomicInteger sBufferNames = new AtomicInteger();

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = sBufferNames.incrementAndGet();
        }
    }
}
