/*
 * Reads two GLSL sources from raw resources, compiles each one into a shader object and links both
 * into one program wrapped in a GLShader. Compile errors are only logged, so a bad source shows up
 * at the link check, which replaces the program with 0. Callers must test for 0 before drawing.
 */
package com.renrinix.freeflight3.engine3d;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.support.annotation.RawRes;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Builds a {@link GLShader} from the GLSL sources of a vertex and a fragment shader kept as raw
 * resources</p>
 * <p>Must run on the OpenGL thread, with a context</p>
 */
public class GLShaderFactory {

    private static final String TAG = "GLShaderFactory";

    /**
     * <p>Compiles both shaders and links them into a program</p>
     * @return the shader wrapping the program; its program is 0 when compiling or linking failed
     */
    @WorkerThread
    public static GLShader load(final Resources res, @RawRes final int vertexShaderRes, @RawRes final int fragmentShaderRes) {
        final int vertexShader = compile(GLES20.GL_VERTEX_SHADER, readRaw(res, vertexShaderRes));
        final int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, readRaw(res, fragmentShaderRes));

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        // GL returns the link status through a one-element array; 0 means the link failed.
        final int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            // The failed program is freed at once. The shaders are deleted below in both cases.
            GLES20.glDeleteProgram(program);
            program = 0;
        }

        // The linked program keeps what it needs; the shader objects can go.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        return new GLShader(program);
    }

    private static int compile(final int type, final String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed shader is still returned; linking a program that holds it then fails, so load
        // reports 0.
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Copies the whole raw resource in 1024-byte chunks; try-with-resources closes the stream
     * whether or not reading succeeds.
     */
    private static String readRaw(final Resources res, @RawRes final int rawRes) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = res.openRawResource(rawRes)) {
            final byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            // On a read error the text read so far is returned, possibly empty, and compiling it
            // then fails.
            Log.e(TAG, "unable to read shader " + rawRes, e);
        }
        // Bytes are decoded with the platform's default charset.
        return out.toString();
    }
}
