package com.renrinix.freeflight3.engine3d;

import android.opengl.GLES20;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Contains a OpenGL program with shaders code representing OpenGL Vertex and Fragment shaders code</p>
 */
public class GLShader {

    private static final String TAG = "GLShader";
    /**
     * <p>OpenGL program that use vertex and fragment shaders</p>
     * <p>This program is created and send to this object</p>
     */
    private final int program;

    /**
     * <p>Map that contains the uniform having their id from GLES20.glGetUniformLocation</p>
     */
    public final Map<String, Integer> uniforms;

    /**
     * <p>Map that contains the attributes having their id from GLES20.glGetAttribLocation</p>
     */
    public final Map<String, Integer> attributes;

    /**
     * <p>Wrap the given OpenGL program</p>
     * @param program OpenGL program with vertex and fragment shaders attached
     */
    public GLShader(final int program) {
        // The program id belongs to the caller; this class never deletes it. All calls must run on
        // the GL thread owning that context.
        this.program = program;
        this.attributes = new HashMap<>();
        this.uniforms = new HashMap<>();
    }

    /**
     * <p>Enable this program on the OpenGL context</p>
     */
    public void enable() {
        GLES20.glUseProgram(this.program);
    }

    /**
     * <p>No program for the OpenGL context</p>
     * <p>It's not mandatory, but it is a maintainability code achievement</p>
     * <p>It is used to indicate that code has switched from one shader to another</p>
     */
    public void disable() {
        // Program 0 unbinds any program from the context.
        GLES20.glUseProgram(0);
    }

    /**
     * <p>Retrieve given shader parameter through an OpenGL function call (uniform, attribute)</p>
     * @param identifier Uniform name used on the shader, and to identify the uniform
     * @return Return true, if the uniform was found on the program
     */
    public boolean retriveUniform(final String identifier) {
        // Returns -1 when the name is not an active uniform, including one the compiler dropped as
        // unused. Only names found are stored in the map.
        final int uniform = GLES20.glGetUniformLocation(this.program, identifier);

        if (uniform != -1) {
            this.uniforms.put(identifier, uniform);
        } else {
            Log.d(TAG, "retriveUniform: unable to find " + identifier);
            return false;
        }
        return true;
    }

    /**
     * <p>Retrieve given shader parameter through an OpenGL function call (uniform, attribute)</p>
     * @param identifier Attribute name used on the shader, and to identify the attribute
     * @return Return true, if the attribute was found on the program
     */
    public boolean retrieveAttribute(final String identifier) {
        // Returns -1 when the name is not an active attribute. A name that was never found has no
        // map entry, and a lookup gives null.
        final int attribute = GLES20.glGetAttribLocation(this.program, identifier);

        if (attribute != -1) {
            this.attributes.put(identifier, attribute);
        }  else {
            Log.d(TAG, "retrieveAttribute: unable to find " + identifier);
            return false;
        }
        return true;
    }
}
