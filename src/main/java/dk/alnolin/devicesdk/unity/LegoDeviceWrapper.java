package dk.alnolin.devicesdk.unity;

/**
 * Wrapper to expose the public API of {@link dk.alnolin.devicesdk.device.LegoDevice} to the Unity wrapper interface.
 */
public interface LegoDeviceWrapper {

    void changeDeviceName(String deviceId, String name);
}
