/*
 * Receives each scan hit with its wrapped device, its signal strength and the raw advertisement
 * bytes that ScanRecord parses.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

public interface AndroidBluetoothScanCallbackListener {
    void onLeScan(AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper, int rssi, byte[] scanRecord);
}
