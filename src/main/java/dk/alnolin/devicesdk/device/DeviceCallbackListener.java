/*
 * Receives per-device events: low-voltage, name, button and battery changes, device information
 * updates with an optional error, and services being added, removed or failing to be added. Each
 * method takes the device the event concerns as its first argument.
 */
package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.services.LegoService;

public interface DeviceCallbackListener {
    void didUpdateLowVoltageState(LegoDevice device, boolean isLowVoltage);
    void didChangeNameFrom(LegoDevice device, String oldName, String name);
    void didChangeButtonState(LegoDevice device, boolean buttonIsPressed);
    void didUpdateBatteryLevel(LegoDevice device, int batteryLevel);
    void didUpdateDeviceInfo(LegoDevice device, DeviceInfo deviceInfo, LDSDKError error);

    void didAddService(LegoDevice device, LegoService service);
    void didRemoveService(LegoDevice device, LegoService service);
    void didFailToAddServiceWithError(LegoDevice device, LDSDKError error);
}
