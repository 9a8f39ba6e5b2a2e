/*
 * Passes the player's typed text to the native engine in one call.
 */
package com.dorvito.armedwarriors;

/**
 * Hands the text that the player typed to the engine.
 */
public class AInputConnection {
    public static native void nativeSetInputString(String text);
}
