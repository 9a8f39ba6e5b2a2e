/*
 * Hosts the engine's GL rendering and carries traffic between Java and the engine. Strings set
 * from Java are held until uploadNativeString passes them to native code. Engine messages that
 * arrive in nativeMessage are split into parts and handed to the view's NativeMessageHandler. Size
 * changes are reported to the activity's handler.
 */
package com.dorvito.armedwarriors;

import android.opengl.GLSurfaceView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine's GL view, and the entry through which the engine's messages reach Java.
 */
public class DemoGLSurfaceView extends GLSurfaceView {

    public DemoRenderer mRenderer;
    private final BaseActivity activity;
    private final NativeMessageHandler messageHandler;
    /**
     * The LinkedHashMap keeps the upload order equal to the order in which keys were first set;
     * setting a key again replaces its value in place.
     */
    private static final Map<String, String> nativeStrings = new LinkedHashMap<String, String>();

    public DemoGLSurfaceView(BaseActivity activity, NativeMessageHandler messageHandler) {
        super(activity);
        this.activity = activity;
        this.messageHandler = messageHandler;
        mRenderer = new DemoRenderer(activity);
        setRenderer(mRenderer);
    }

    // kept until the engine is loaded, then handed over by uploadNativeString
    public static synchronized void setNativeString(String key, String value) {
        nativeStrings.put(key, value);
    }

    public static synchronized void uploadNativeString() {
        for (Map.Entry<String, String> e : nativeStrings.entrySet()) {
            nativeSetString(e.getKey(), e.getValue());
        }
    }

    public void showMessage(final String message) {
        // Toasts must be shown on the UI thread, so this posts the toast there and may be called
        // from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // called by the engine: the message's parts are separated by '@'
    public static void nativeMessage(int what, String message) {
        DemoGLSurfaceView view = Bridge.main.getGLView();
        // split drops trailing empty parts, so "a@b@@" gives ["a","b"].
        view.messageHandler.handleMessage(what, message.split("@"), view.activity);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sends what 1, with the new width in arg1 and the height in arg2.
        activity.getHandler().obtainMessage(1, w, h).sendToTarget();
    }

    private static native void nativeSetString(String key, String value);
    public static native void nativePause();
    public static native void nativeResume();
    public static native void nativeKeyDown(int keyCode);
    public static native void nativeKeyUp(int keyCode);
    public static native void nativeKeyRock(int x, int y);
}
