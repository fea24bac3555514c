package dk.alnolin.devicesdk.unity;

import android.content.Context;

/**
 * Wrapper to expose the public API of {@link LegoDeviceManagerImpl} to the Unity wrapper interface.
 */
public interface LegoDeviceManagerWrapper {
    
    Context getContext();
    
    /**
     * Must be set before scan or connectToDevice, which hand this context to the device manager.
     */
    void setContext(Context context);
    
    void scan();
    
    void stopScanning();
    
    void connectToDevice(String deviceId);
    
    void disconnectDevice(String deviceId);
    
    String getAllDevices();
}
