/*
 * Keeps a concurrent set of manager listeners and fans each connection-lifecycle event out to all
 * of them. Each perform method iterates the set synchronously on the caller's thread, so a
 * listener that blocks delays both the other listeners and the caller. The backing
 * ConcurrentHashMap lets listeners register or unregister during a dispatch without an exception.
 * That iteration may or may not see such a change.
 */
package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.LDSDKError;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls every registered listener at once, on the calling thread. A listener registered twice is
 * kept once.
 */
class BluetoothDeviceManagerCallbackHelper {

    /**
     * This is a set view over a ConcurrentHashMap, so listeners are told apart by equals, and a
     * null listener is rejected by the map with a NullPointerException.
     */
    private final Set<LegoBluetoothDeviceManagerCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<LegoBluetoothDeviceManagerCallbackListener, Boolean>());

    void registerCallbackListener(LegoBluetoothDeviceManagerCallbackListener listener) {
        callbackListeners.add(listener);
    }

    void unregisterCallbackListener(LegoBluetoothDeviceManagerCallbackListener listener) {
        callbackListeners.remove(listener);
    }

    /**
     * An exception thrown by one listener leaves the loop, so listeners later in the iteration are
     * not called; this holds for every perform method here.
     */
    void performDeviceDidAppearCallback(LegoBluetoothDevice device) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : callbackListeners) {
            listener.onDeviceDidAppear(device);
        }
    }

    void performDeviceDidDisappearCallback(LegoBluetoothDevice device) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : callbackListeners) {
            listener.onDeviceDidDisappear(device);
        }
    }

    void performWillStartConnectingToDeviceCallback(LegoBluetoothDevice device) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : callbackListeners) {
            listener.onWillStartConnectingToDevice(device);
        }
    }

    void performDidStartInterrogatingDeviceCallback(LegoBluetoothDevice device) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : callbackListeners) {
            listener.onDidStartInterrogatingDevice(device);
        }
    }

    void performDidFinishInterrogatingDeviceCallback(LegoBluetoothDevice device) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : callbackListeners) {
            listener.onDidFinishInterrogatingDevice(device);
        }
    }

    /**
     * willAutoReconnect and error are passed through unchanged with no check, so a null error
     * reaches listeners as null.
     */
    void performDidDisconnectFromDeviceCallback(LegoBluetoothDevice device, boolean willAutoReconnect, LDSDKError error) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : callbackListeners) {
            listener.onDidDisconnectFromDevice(device, willAutoReconnect, error);
        }
    }

    void performDidFailToConnectToDeviceCallback(LegoBluetoothDevice device, boolean willAutoReconnect, LDSDKError error) {
        for (LegoBluetoothDeviceManagerCallbackListener listener : callbackListeners) {
            listener.onDidFailToConnectToDevice(device, willAutoReconnect, error);
        }
    }
}
