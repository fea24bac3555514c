/*
 * Abstracts LE scanning, adapter availability and enabled checks, and delivery of scan results to
 * one listener.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

public interface AndroidBluetoothAdapterWrapper {
    void startLeScan();
    void stopLeScan();
    boolean isBluetoothAvailable();
    boolean isBluetoothEnabledOnDevice();

    void connectCallbackListener(AndroidBluetoothScanCallbackListener listener);
}
