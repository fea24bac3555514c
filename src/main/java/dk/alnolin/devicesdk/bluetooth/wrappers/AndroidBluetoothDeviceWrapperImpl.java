/*
 * Thin pass-through in which each method forwards to the wrapped platform BluetoothDevice.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

public class AndroidBluetoothDeviceWrapperImpl implements AndroidBluetoothDeviceWrapper {

    private final BluetoothDevice device;

    public AndroidBluetoothDeviceWrapperImpl(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void connectGatt(Context context, boolean autoConnect, BluetoothGattCallback gattCallback) {
        // The BluetoothGatt returned by the platform is discarded, so the connection handle
        // reaches the SDK only through the gatt argument of the callback's methods.
        device.connectGatt(context, autoConnect, gattCallback);
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }
}
