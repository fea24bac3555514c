/*
 * Adds to LegoDevice what the Bluetooth layer needs: data from the scan (signal strength and scan
 * record), the platform device, and the two GATT operations that service classes such as
 * BluetoothIO use to queue writes and switch notifications on or off.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;
import dk.alnolin.devicesdk.device.LegoDevice;

/**
 * A LegoDevice reached over Bluetooth LE.
 */
public interface LegoBluetoothDevice extends LegoDevice {
    int getRSSIValue();
    BluetoothDevice getAndroidBluetoothDevice();
    ScanRecord getScanRecord();

    void addWriteOfCharacteristicToQueue(BluetoothGattCharacteristic characteristic, byte[] value, int writeType);
    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled);
}
