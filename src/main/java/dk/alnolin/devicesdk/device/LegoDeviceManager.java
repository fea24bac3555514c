/*
 * Declares the manager that discovers and connects devices: SDK version, automatic reconnect and
 * connect-timeout settings, scanning with an Android context, listing all devices or those in one
 * state, connecting and cancelling, and manager listener registration.
 */
package dk.alnolin.devicesdk.device;

import android.content.Context;

import java.util.List;

public interface LegoDeviceManager {
    /**
     * Implicitly public static final, like every interface field; a default value for the connect
     * request timeout.
     */
    long DEFAULT_CONNECT_REQUEST_TIMEOUT = 10000;

    String getSDKVersion();
    boolean isAutomaticReconnectOnConnectionLostEnabled();
    void setAutomaticReconnectOnConnectionLostEnabled(boolean automaticReconnectOnConnectionLostEnabled);
    long getConnectRequestTimeoutInterval();
    void setConnectRequestTimeoutInterval(long connectRequestTimeoutInterval);

    void scan(Context context);
    void stopScanning();
    List<? extends LegoDevice> allDevices();
    List<? extends LegoDevice> devicesInState(LegoDevice.DeviceState deviceState);

    void connectToDevice(Context context, LegoDevice legoDevice);
    void cancelDeviceConnection(LegoDevice legoDevice);

    void registerCallbackListener(DeviceManagerCallbackListener callbackListener);
    void unregisterCallbackListener(DeviceManagerCallbackListener callbackListener);
}
