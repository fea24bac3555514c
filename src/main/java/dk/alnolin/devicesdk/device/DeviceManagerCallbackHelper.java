/*
 * Keeps a set of manager listeners and fans each manager event out to all of them. Each perform
 * method wraps its loop in a Runnable and hands it to the shared HandlerHelper instead of calling
 * listeners directly. The listener set is read when the Runnable runs, not when the event is
 * raised.
 */
package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class DeviceManagerCallbackHelper {
    /**
     * A set backed by ConcurrentHashMap, so listeners can be added or removed while a dispatch
     * loop is iterating without ConcurrentModificationException. Registering the same listener
     * twice keeps one entry. A null listener is rejected with NullPointerException.
     */
    private final Set<DeviceManagerCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<DeviceManagerCallbackListener, Boolean>());

    protected void registerCallbackListener(DeviceManagerCallbackListener deviceManagerCallbackListener) {
        callbackListeners.add(deviceManagerCallbackListener);
    }

    protected void unregisterCallbackListener(DeviceManagerCallbackListener deviceManagerCallbackListener) {
        callbackListeners.remove(deviceManagerCallbackListener);
    }

    /**
     * Captures the device in the Runnable; a listener registered after this call but before the
     * Runnable runs still receives the event.
     */
    protected void performDeviceAppearedCallback(final LegoDevice legoDevice) {
        postRunnableFromSuitedHandler(new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener listener : callbackListeners) {
                    listener.onDeviceAppeared(legoDevice);
                }
            }
        });
    }

    protected void performDeviceDisappearedCallback(final LegoDevice legoDevice) {
        postRunnableFromSuitedHandler(new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener listener : callbackListeners) {
                    listener.onDeviceDisappeared(legoDevice);
                }
            }
        });
    }

    protected void performWillStartConnectingToDeviceCallback(final LegoDevice legoDevice) {
        postRunnableFromSuitedHandler(new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener listener : callbackListeners) {
                    listener.onWillStartConnectingToDevice(legoDevice);
                }
            }
        });
    }

    protected void performDidStartInterrogatingDevice(final LegoDevice legoDevice) {
        postRunnableFromSuitedHandler(new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener listener : callbackListeners) {
                    listener.onDidStartInterrogatingDevice(legoDevice);
                }
            }
        });
    }

    protected void performDidFinishInterrogratingDevice(final LegoDevice legoDevice) {
        postRunnableFromSuitedHandler(new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener listener : callbackListeners) {
                    listener.onDidFinishInterrogatingDevice(legoDevice);
                }
            }
        });
    }

    /**
     * The reconnect flag and error are passed to every listener unchanged, including a null error.
     */
    protected void performDidDisconnectFromDevice(final LegoDevice legoDevice,
                                                  final boolean willAutoReconnect, final LDSDKError error) {
        postRunnableFromSuitedHandler(new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener listener : callbackListeners) {
                    listener.onDidDisconnectFromDevice(legoDevice, willAutoReconnect, error);
                }
            }
        });
    }

    protected void performDidFailToConnectToDevice(final LegoDevice legoDevice, final boolean willAutoReconnect, final LDSDKError error) {
        postRunnableFromSuitedHandler(new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener listener : callbackListeners) {
                    listener.onDidFailToConnectToDevice(legoDevice, willAutoReconnect, error);
                }
            }
        });
    }

    /**
     * Every perform method routes through here, so how and where callbacks are delivered is
     * decided in this one place by HandlerHelper.
     */
    private void postRunnableFromSuitedHandler(Runnable runnable) {
        HandlerHelper.getInstance().post(runnable);
    }
}
