/*
 * Implements the adapter wrapper over the platform BluetoothAdapter taken from the
 * BluetoothManager system service. A single shared LeScanCallback receives scan results. It wraps
 * each found device and passes it, with RSSI and scan record, to the one connected listener.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class AndroidBluetoothAdapterWrapperImpl implements AndroidBluetoothAdapterWrapper {

    private final BluetoothAdapter adapter;
    private AndroidBluetoothScanCallbackListener listener = null;

    /**
     * A null system service fails here with IllegalStateException, but a null adapter is still
     * accepted and is only reported by isBluetoothAvailable.
     */
    public AndroidBluetoothAdapterWrapperImpl(Context context) throws IllegalStateException {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new IllegalStateException("getSystemService() retuned null");
        }
        adapter = bluetoothManager.getAdapter();
    }

    @Override
    public void startLeScan() {
        // The same callback instance goes to start and stop, because the platform stops only the
        // scan registered with that exact callback object.
        adapter.startLeScan(leScanCallback);
    }

    @Override
    public void stopLeScan() {
        adapter.stopLeScan(leScanCallback);
    }

    @Override
    public boolean isBluetoothAvailable() {
        // getAdapter returns null on hardware without Bluetooth; the other methods dereference the
        // adapter unchecked, so callers check this first.
        return adapter != null;
    }

    @Override
    public boolean isBluetoothEnabledOnDevice() {
        return adapter.isEnabled();
    }

    //region Listener connection

    @Override
    public void connectCallbackListener(AndroidBluetoothScanCallbackListener listener) {
        // Holds one listener only, and a new call replaces the previous one; it must be set before
        // startLeScan because onLeScan dereferences it.
        this.listener = listener;
    }

    //endregion

    //region onLeScan callback

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A fresh wrapper is built for each scan result; synchronized on the callback
            // serialises delivery of results to the listener.
            AndroidBluetoothDeviceWrapperImpl wrapper = new AndroidBluetoothDeviceWrapperImpl(device);
            listener.onLeScan(wrapper, rssi, scanRecord);
        }
    };

    //endregion
}
