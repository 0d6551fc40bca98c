package com.velnenor.wallpaper.liquid;

import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Class representing a quad to be used with indexed rendering.
 */
public class IndexedQuad {

    private int mVertexBufferHandle = -1;

    private int mIndexBufferHandle = -1;

    public IndexedQuad() {
    }

    /**
     * Initialize and setup buffers for rendering.
     *
     * @param xMin minimum x value of quad
     * @param yMin minimum y value of quad
     * @param xMax maximum x value of quad
     * @param yMax maximum y value of quad
     * @param zpos z value of quad
     * @throws Utils.InvalidHandleException if handles of quad could not be created
     */
    public void init(float xMin, float yMin, float xMax, float yMax, float zpos)
            throws Utils.InvalidHandleException {
        // Coordinates defined as a location in world space followed by uv coordinate.
        float[] quadVertices = new float[] {
                xMin, yMin, zpos, 0f, 0f,
                xMax, yMin, zpos, 1f, 0f,
                xMax, yMax, zpos, 1f, 1f,
                xMin, yMax, zpos, 0f, 1f
        };
        // The vertex buffer
        int[] buffers = new int[]{-1, -1};
        // Both buffers come from one call, and verifyHandle throws InvalidHandleException for a
        // handle that could not be created, before any data is uploaded.
        GLES30.glGenBuffers(buffers.length, buffers, 0);
        mVertexBufferHandle = Utils.verifyHandle(buffers[0], "VertexBuffer");
        mIndexBufferHandle = Utils.verifyHandle(buffers[1], "IndexBuffer");

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mVertexBufferHandle);
        // Five floats per vertex (x, y, z, u, v) at four bytes each: 4 vertices x 5 = 20 floats,
        // 80 bytes. GL needs direct, native-order storage to read it.
        FloatBuffer quadFloatBuffer = ByteBuffer.allocateDirect(quadVertices.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        quadFloatBuffer.put(quadVertices);
        // Rewind so glBufferData reads from the first float, not from past the end.
        quadFloatBuffer.position(0);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, quadVertices.length * Float.BYTES,
                quadFloatBuffer, GLES30.GL_STATIC_DRAW);
        // Unbind so later array-buffer calls elsewhere cannot modify this buffer.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        // Vertex indices for rendering
        short[] triangleIndices = new short[] {0, 1, 2, 0, 2, 3};
        // Two triangles, (0,1,2) and (0,2,3), share the diagonal from corner 0 to corner 2; six
        // shorts take 12 bytes.
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferHandle);
        ShortBuffer triangleShortBuffer = ByteBuffer
                .allocateDirect(triangleIndices.length * Short.BYTES)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        triangleShortBuffer.put(triangleIndices);
        triangleShortBuffer.position(0);
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, triangleIndices.length * Short.BYTES,
                triangleShortBuffer, GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Clean up resources used by IndexedQuad.
     */
    public void clean() {
        // Handles start at -1, so nothing is deleted when init never ran.
        if (mVertexBufferHandle > 0) {
            int[] buffers = new int[] {mVertexBufferHandle, mIndexBufferHandle};
            GLES30.glDeleteBuffers(buffers.length, buffers, 0);
        }
    }

    /**
     * Render using this quad's vertices, uv coordinates and indices.
     */
    public void render() {
        // Draws six indices from offset 0. init leaves no element buffer bound, so one must be
        // bound when this runs.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_SHORT, 0);
    }

    /**
     * Get quad's vertex buffer handle.
     *
     * @return handle of the vertex buffer
     */
    public int getVertexBufferHandle() {
        return mVertexBufferHandle;
    }

    /**
     * Get quad's index buffer handle.
     *
     * @return handle of the index buffer
     */
    public int getIndexBufferHandle() {
        return mIndexBufferHandle;
    }
}
