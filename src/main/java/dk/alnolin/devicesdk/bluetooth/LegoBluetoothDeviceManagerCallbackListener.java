package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.LDSDKError;

/**
 * Receives the manager's device events: appearing and disappearing during scans, the connect and
 * interrogation steps, and the two end states of disconnect and failed connect. Each end state
 * says whether a reconnect will follow and carries an error.
 */
public interface LegoBluetoothDeviceManagerCallbackListener {
    void onDeviceDidAppear(LegoBluetoothDevice device);
    void onDeviceDidDisappear(LegoBluetoothDevice device);

    void onWillStartConnectingToDevice(LegoBluetoothDevice device);
    void onDidStartInterrogatingDevice(LegoBluetoothDevice device);
    void onDidFinishInterrogatingDevice(LegoBluetoothDevice device);

    void onDidDisconnectFromDevice(LegoBluetoothDevice device, boolean willAutoReconnect, LDSDKError reason);
    void onDidFailToConnectToDevice(LegoBluetoothDevice device, boolean willAutoReconnect, LDSDKError reason);
}
