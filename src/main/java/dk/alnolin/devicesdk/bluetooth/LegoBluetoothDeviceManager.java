package dk.alnolin.devicesdk.bluetooth;

import android.content.Context;

import dk.alnolin.devicesdk.device.LegoDevice.DeviceState;

import java.util.List;

/**
 * Declares the app-facing controls for Bluetooth hubs: scanning, connecting and cancelling, the
 * reconnect setting, timing settings in milliseconds, lookup of devices by state, and listener
 * registration. scan declares IllegalStateException, so callers must be ready for it. The results
 * of these calls arrive through LegoBluetoothDeviceManagerCallbackListener.
 */
public interface LegoBluetoothDeviceManager {
    void scan(Context context) throws IllegalStateException;
    void stopScanning();

    void connectToDevice(Context context, LegoBluetoothDevice device);
    void cancelDeviceConnection(LegoBluetoothDevice device);

    boolean isAutomaticReconnectOnConnectionLostEnabled();
    void setAutomaticReconnectOnConnectionLostEnabled(boolean enabled);
    long getConnectRequestTimeoutInterval();
    void setConnectRequestTimeoutInterval(long intervalInMillis);
    long getAdvertisingDevicesInterval();
    void updateAdvertisingDevicesInterval(long updateAdvertisingDevicesIntervalInMillis);

    List<LegoBluetoothDevice> devicesInState(DeviceState filter);
    List<LegoBluetoothDevice> allDevices();

    void registerCallbackListener(LegoBluetoothDeviceManagerCallbackListener listener);
    void unregisterCallbackListener(LegoBluetoothDeviceManagerCallbackListener listener);
}
