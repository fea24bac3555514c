/*
 * Keeps a concurrent set of device listeners and relays device-level events to each of them: name,
 * button, battery, low voltage, device info, and service added, removed or failed. Registration is
 * public while the perform methods are package-private, so only classes in this package raise the
 * events. Each dispatch runs synchronously on the caller's thread, over a set that tolerates
 * changes during the iteration.
 */
package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.DeviceCallbackListener;
import dk.alnolin.devicesdk.device.DeviceInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.services.LegoService;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls every registered DeviceCallbackListener at once, on the calling thread, so listeners have
 * heard of a new service before the device acts on it.
 */
public class DeviceCallbackHelper {

    /**
     * Listeners are told apart by equals, and a null listener is rejected by the backing map with
     * a NullPointerException.
     */
    private final Set<DeviceCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<DeviceCallbackListener, Boolean>());

    public void registerCallbackListener(DeviceCallbackListener listener) {
        callbackListeners.add(listener);
    }

    public void unregisterCallbackListener(DeviceCallbackListener listener) {
        callbackListeners.remove(listener);
    }

    /**
     * oldName and newName are passed as given, with no check that they differ.
     */
    void performDidChangeNameCallback(LegoDevice device, String oldName, String newName) {
        for (DeviceCallbackListener listener : callbackListeners) {
            listener.didChangeNameFrom(device, oldName, newName);
        }
    }

    /**
     * An exception from one listener stops the loop, so the remaining listeners miss the event;
     * this holds for every perform method here.
     */
    void performDidChangeButtonStateCallback(LegoDevice device, boolean buttonPressed) {
        for (DeviceCallbackListener listener : callbackListeners) {
            listener.didChangeButtonState(device, buttonPressed);
        }
    }

    void performDidUpdateBatteryLevelCallback(LegoDevice device, int batteryLevel) {
        for (DeviceCallbackListener listener : callbackListeners) {
            listener.didUpdateBatteryLevel(device, batteryLevel);
        }
    }

    void performDidUpdateLowVoltageStateCallback(LegoDevice device, boolean lowVoltage) {
        for (DeviceCallbackListener listener : callbackListeners) {
            listener.didUpdateLowVoltageState(device, lowVoltage);
        }
    }

    /**
     * deviceInfo and error are forwarded together without checks, so listeners must handle
     * whichever combination of them the caller set.
     */
    void performDidUpdateDeviceInfoCallack(LegoDevice device, DeviceInfo deviceInfo, LDSDKError error) {
        for (DeviceCallbackListener listener : callbackListeners) {
            listener.didUpdateDeviceInfo(device, deviceInfo, error);
        }
    }

    void performDidAddServiceCallback(LegoDevice device, LegoService service) {
        for (DeviceCallbackListener listener : callbackListeners) {
            listener.didAddService(device, service);
        }
    }

    void performDidRemoveServiceCallback(LegoDevice device, LegoService service) {
        for (DeviceCallbackListener listener : callbackListeners) {
            listener.didRemoveService(device, service);
        }
    }

    /**
     * A failed service is reported without a service object, so only the error describes what
     * failed.
     */
    void performDidFailToAddServiceWithErrorCallback(LegoDevice device, LDSDKError error) {
        for (DeviceCallbackListener listener : callbackListeners) {
            listener.didFailToAddServiceWithError(device, error);
        }
    }
}
