/*
 * Receives manager-level events: devices appearing and disappearing, connection and interrogation
 * progress, and disconnects or failed connects, which report whether a reconnect will follow and
 * an error.
 */
package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;

public interface DeviceManagerCallbackListener {
    void onDeviceAppeared(LegoDevice legoDevice);
    void onDeviceDisappeared(LegoDevice legoDevice);

    void onWillStartConnectingToDevice(LegoDevice legoDevice);
    void onDidStartInterrogatingDevice(LegoDevice legoDevice);
    void onDidFinishInterrogatingDevice(LegoDevice legoDevice);

    void onDidDisconnectFromDevice(LegoDevice legoDevice, boolean willAutoReconnect, LDSDKError error);
    void onDidFailToConnectToDevice(LegoDevice legoDevice, boolean willAutoReconnect, LDSDKError error);
}
