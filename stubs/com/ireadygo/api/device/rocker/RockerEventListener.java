/*
 * Stand-in for the gamepad device's SDK (outside code that this project can't have): its rocker listener.
 */
package com.ireadygo.api.device.rocker;

public interface RockerEventListener {
    void onRockerChanged(int type, int value, int choice);
}
