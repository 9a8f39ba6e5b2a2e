/*
 * Stand-in for the gamepad device's SDK (outside code that this project can't have): it keeps the listener
 * that registers, to which the device's rocker events go.
 */
package com.ireadygo.api.device.rocker;

public class Rocker {

    public static RockerEventListener listener;

    public void registerCallback(RockerEventListener listener) {
        Rocker.listener = listener;
    }
}
