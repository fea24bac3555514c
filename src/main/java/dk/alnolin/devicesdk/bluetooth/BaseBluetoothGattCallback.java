package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

/**
 * Base of the connection callbacks; logs the connection events before a subclass acts on them.
 */
public class BaseBluetoothGattCallback extends BluetoothGattCallback {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LDSDKLogger.d(String.format("Connection state changed to %d with status %d", newState, status));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        LDSDKLogger.d(String.format("Services discovered with status %d", status));
    }
}
