package com.velnenor.wallpaper.liquid;

import android.opengl.GLES30;
import android.support.annotation.MainThread;

public class Shader {

    protected int mProgram = -1;
    private int mVao = -1;

    private final String mVertexShaderCode;
    private final String mFragmentShaderCode;

    /**
     * Prepare a shader which can be used for rendering a two-dimensional object in OpenGL ES 3.0
     *
     * @param vertexShaderCode   The content of a glsl file to be used as vertex shader
     * @param fragmentShaderCode The content of a glsl file to be used as fragment shader
     */
    @MainThread
    public Shader(final String vertexShaderCode, final String fragmentShaderCode) {
        mVertexShaderCode = vertexShaderCode;
        mFragmentShaderCode = fragmentShaderCode;
    }

    /**
     * Compiles and links the shader program and sets up the vertex array for the given quad.
     *
     * @throws Utils.InvalidHandleException if an OpenGL ES function returns an invalid handle
     * @throws ShaderCompilationException   if a shader cannot be compiled
     */
    public void init(final IndexedQuad quad) throws Utils.InvalidHandleException, ShaderCompilationException {

        // Releases any previous program and VAO so that calling init again does not leak GL
        // objects.
        clean();

        final int vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, mVertexShaderCode);
        final int fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, mFragmentShaderCode);

        mProgram = Utils.verifyHandle(GLES30.glCreateProgram(), "Program");
        GLES30.glAttachShader(mProgram, vertexShader);
        GLES30.glAttachShader(mProgram, fragmentShader);
        GLES30.glLinkProgram(mProgram);
        // Once the program is linked the shader objects are no longer needed, so they are detached
        // and deleted here and only mProgram has to be released later.
        GLES30.glDetachShader(mProgram, vertexShader);
        GLES30.glDetachShader(mProgram, fragmentShader);
        GLES30.glDeleteShader(vertexShader);
        GLES30.glDeleteShader(fragmentShader);

        GLES30.glUseProgram(mProgram);

        int[] vao = new int[]{-1};
        GLES30.glGenVertexArrays(vao.length, vao, 0);
        mVao = Utils.verifyHandle(vao[0], "VAO");
        GLES30.glBindVertexArray(mVao);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, quad.getVertexBufferHandle());
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, quad.getIndexBufferHandle());

        // Feed inPosition with data from the array buffer
        final int positionAtt = Utils.verifyHandle(
                GLES30.glGetAttribLocation(mProgram, "inPosition"), "inPosition");
        GLES30.glEnableVertexAttribArray(positionAtt);
        // Each vertex is 20 bytes: three position floats (12 bytes) followed by two UV floats (8
        // bytes), so position starts at offset 0.
        GLES30.glVertexAttribPointer(positionAtt, 3, GLES30.GL_FLOAT,
                false, 20, 0);

        // Feed inUV with data from the array buffer
        final int uvAtt = Utils.verifyHandle(
                GLES30.glGetAttribLocation(mProgram, "inUV"), "inUV");
        GLES30.glEnableVertexAttribArray(uvAtt);
        // UV follows the three position floats, so its offset is 3 * 4 = 12 bytes, with the same
        // 20-byte stride.
        GLES30.glVertexAttribPointer(uvAtt, 2, GLES30.GL_FLOAT, false,
                20, 12);

        // The attribute pointers have already captured the array buffer, so it can be unbound. The
        // element-array binding is stored in the VAO, so the VAO is unbound last to keep later
        // buffer binds from changing it.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glBindVertexArray(0);
    }

    public void clean() {
        // -1 marks "not allocated"; a handle of 0 is skipped as well.
        if (mProgram > 0) {
            GLES30.glDeleteProgram(mProgram);
            mProgram = -1;
        }

        if (mVao > 0) {
            int[] vao = new int[]{mVao};
            GLES30.glDeleteVertexArrays(vao.length, vao, 0);
            mVao = -1;
        }
    }

    /**
     * Selects the program and VAO for drawing. The transform is not used here; subclasses apply
     * it.
     */
    public void bind(final float[] transform) {
        GLES30.glUseProgram(mProgram);
        GLES30.glBindVertexArray(mVao);
    }

    public void unbind() {
        GLES30.glBindVertexArray(0);
    }

    private int compileShader(final int type, final String shaderCode) throws Utils.InvalidHandleException, ShaderCompilationException {

        final int shader = Utils.verifyHandle(GLES30.glCreateShader(type), shaderCode);
        GLES30.glShaderSource(shader, shaderCode);
        GLES30.glCompileShader(shader);

        final int[] compiled = new int[]{-1};
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);

        // A failed shader is deleted before throwing, and its info log becomes the exception
        // message.
        if (compiled[0] == 0) {
            final String errorMessage = GLES30.glGetShaderInfoLog(shader);
            GLES30.glDeleteShader(shader);
            throw new ShaderCompilationException(errorMessage);
        }
        return shader;
    }

    public static class ShaderCompilationException extends Exception {
        public ShaderCompilationException(final String message) {
            super(message);
        }
    }
}
