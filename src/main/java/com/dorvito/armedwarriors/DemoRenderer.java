/*
 * Runs on GLSurfaceView's render thread. Surface creation initialises the engine and size changes
 * resize it. Each frame either renders through the engine or, once isFinish is true, finishes the
 * activity instead.
 */
package com.dorvito.armedwarriors;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL thread's frames to the engine; once isFinish is set, the next frame ends the game.
 */
public class DemoRenderer implements GLSurfaceView.Renderer {

    public boolean isFinish;
    private final Activity activity;

    public DemoRenderer(Activity activity) {
        this.activity = activity;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nativeInit();
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
        nativeResize(w, h);
    }

    public void onDrawFrame(GL10 gl) {
        // Returns before rendering, so no engine frame is drawn once finishing has begun.
        if (isFinish) {
            activity.finish();
            return;
        }
        nativeRender();
    }

    public static native String nativeGetWord(int index);
    public static native void nativeSendRecordData(byte[] data);
    private static native void nativeInit();
    private static native void nativeResize(int w, int h);
    private static native void nativeRender();
}
