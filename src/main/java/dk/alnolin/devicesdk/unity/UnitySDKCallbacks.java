/*
 * Defines the event names as string constants, grouped into device-manager discovery and
 * connection events, device state events, service add and remove events, generic service value
 * events and sensor or light readings. Every value is spelled exactly like its field name, so the
 * text received for an event matches the constant that declares it. Because the fields are static
 * but not final, any code in the package could reassign them.
 */
package dk.alnolin.devicesdk.unity;

class UnitySDKCallbacks
{
    /**
     * Discovery and interrogation events for a device as the manager sees it appear, get
     * interrogated and vanish.
     */
    static String LEDeviceManagerDeviceDidAppear = "LEDeviceManagerDeviceDidAppear";
    static String LEDeviceManagerDeviceDidDisappear = "LEDeviceManagerDeviceDidDisappear";
    static String LEDeviceManagerDidStartInterrogatingDevice = "LEDeviceManagerDidStartInterrogatingDevice";
    static String LEDeviceManagerDidFinishInterrogatingDevice = "LEDeviceManagerDidFinishInterrogatingDevice";

    /**
     * Connection lifecycle events; there is no matching constant for a successful connection.
     */
    static String LEDeviceManagerWillStartConnectingToDevice = "LEDeviceManagerWillStartConnectingToDevice";
    static String LEDeviceManagerDidDisconnectFromDevice = "LEDeviceManagerDidDisconnectFromDevice";
    static String LEDeviceManagerDidFailToConnectToDevice = "LEDeviceManagerDidFailToConnectToDevice";

    /**
     * Per-device state changes, from battery level and name to button and low-voltage state.
     */
    static String LEDeviceDidUpdateBatteryLevel = "LEDeviceDidUpdateBatteryLevel";
    static String LEDeviceDidChangeName = "LEDeviceDidChangeName";
    static String LEDeviceDidChangeButtonState = "LEDeviceDidChangeButtonState";
    static String LEDeviceDidUpdateLowVoltageState = "LEDeviceDidUpdateLowVoltageState";
    static String LEDeviceDidUpdateDeviceInfo = "LEDeviceDidUpdateDeviceInfo";

    /**
     * Service attach and detach events, including the failure case.
     */
    static String LEDeviceDidAddService = "LEDeviceDidAddService";
    static String LEDeviceDidFailToAddServiceWithError = "LEDeviceDidFailToAddServiceWithError";
    static String LEDeviceDidRemoveService = "LEDeviceDidRemoveService";

    static String LEServiceDidUpdateValueData = "LEServiceDidUpdateValueData";
    static String LEServiceDidUpdateInputFormat = "LEServiceDidUpdateInputFormat";
    static String LEServiceUpdateServiceData = "LEServiceUpdateServiceData";

    /**
     * Readings specific to one kind of service, named after the service that reports them.
     */
    static String LEMotionSensorDidUpdateDistance = "LEMotionSensorDidUpdateDistance";
    static String LEMotionSensorDidUpdateCount = "LEMotionSensorDidUpdateCount";
    static String LERGBLightDidUpdateColor = "LERGBLightDidUpdateColor";
    static String LERGBLightDidUpdateColorIndex = "LERGBLightDidUpdateColorIndex";
    static String LETiltSensorDidUpdateDirection = "LETiltSensorDidUpdateDirection";
    static String LETiltSensorDidUpdateAngle = "LETiltSensorDidUpdateAngle";
    static String LETiltSensorDidUpdateCrash = "LETiltSensorDidUpdateCrash";
    static String LEVoltageSensorDidUpdateMilliVolts = "LEVoltageSensorDidUpdateMilliVolts";
    static String LECurrentSensorDidUpdateMilliAmp = "LECurrentSensorDidUpdateMilliAmp";
}
