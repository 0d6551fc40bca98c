/*
 * Stand-in for the GPU driver under Robolectric: glGenVertexArrays hands out fresh positive
 * vertex array names, as a driver does. Every other GL call stays Robolectric's.
 */
package com.velnenor.wallpaper.liquid.host;

import android.opengl.GLES30;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(GLES30.class)
public class GpuShadowGLES30 {

    private static final AtomicInteger sVertexArrayNames = new AtomicInteger();

    @Implementation
    protected static void glGenVertexArrays(int n, int[] arrays, int offset) {
        for (int i = 0; i < n; i++) {
            arrays[offset + i] = sVertexArrayNames.incrementAndGet();
        }
    }
}
