/*
 * Dispatches engine message codes. Exit sends message 0 to the activity's dialog handler, and the
 * two record codes start or stop the one AudioRecorder that this handler owns.
 */
package com.dorvito.armedwarriors;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the engine's messages that every game shares; a game's own handler extends it.
 */
public class NativeMessageHandler {

    final static int MESSAGE_EXIT = 1;
    final static int MESSAGE_RECORD_START = 2;
    final static int MESSAGE_RECORD_STOP = 3;

    private final AudioRecorder recorder = new AudioRecorder();

    public void handleMessage(int what, String[] message, BaseActivity delegate) {
        try {
            // Unknown codes fall through with no effect, and any exception is logged with its code
            // instead of reaching the engine's call.
            switch (what) {
            case MESSAGE_EXIT:
                delegate.getHandlerDialog().sendEmptyMessage(0);
                break;
            case MESSAGE_RECORD_START:
                recorder.start();
                break;
            case MESSAGE_RECORD_STOP:
                recorder.stop();
                break;
            }
        } catch (Exception e) {
            Logger.getLogger(NativeMessageHandler.class.getName()).log(Level.WARNING, "message " + what, e);
        }
    }
}
