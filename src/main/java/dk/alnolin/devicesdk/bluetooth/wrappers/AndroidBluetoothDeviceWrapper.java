/*
 * Describes a wrapped Bluetooth device: its address and name, the underlying platform device, and
 * opening a GATT connection with a callback.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

public interface AndroidBluetoothDeviceWrapper {
    void connectGatt(Context context, boolean autoConnect, BluetoothGattCallback gattCallback);
    String getAddress();
    String getName();
    BluetoothDevice getDevice();
}
