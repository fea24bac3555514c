/*
 * Bridges events from individual devices to Unity and handles device-level calls from Unity. The
 * device manager wrapper registers this singleton on each device as it appears. Each callback
 * serializes the device, or the device plus the changed values, and sends it through UnityInvoker
 * under a fixed callback name. When a service is added, the shared service wrapper is registered
 * on it so service events also reach Unity, and it is unregistered again when the service is
 * removed.
 */
package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.DeviceCallbackListener;
import dk.alnolin.devicesdk.device.DeviceInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.services.LegoService;

/**
 * Primary implementation of {@link LegoDeviceWrapper}.
 */
public class LegoDeviceWrapperImpl implements LegoDeviceWrapper, DeviceCallbackListener {
    
    private static LegoDeviceWrapperImpl instance;
    
    public static LegoDeviceWrapperImpl getInstance() {
        if (instance == null) {
            instance = new LegoDeviceWrapperImpl();
        }
        
        return instance;
    }
    
    private LegoDeviceManagerWrapperImpl deviceManagerWrapper;
    
    private LegoServiceWrapperImpl serviceWrapper;
    
    private WrapperSerialization wrapperSerialization;
    
    private UnityInvoker unityInvoker;
    
    /**
     * Looks up both other wrapper singletons, so building this one first builds the device manager
     * wrapper and the service wrapper if they do not exist yet. The device manager wrapper waits
     * until a device appears before looking up this class, which keeps the chain of getInstance
     * calls from looping.
     */
    private LegoDeviceWrapperImpl() {
        this(
                LegoDeviceManagerWrapperImpl.getInstance(),
                LegoServiceWrapperImpl.getInstance(),
                new WrapperSerialization(),
                new UnityInvoker()
        );
    }
    
    /*package*/ LegoDeviceWrapperImpl(
            LegoDeviceManagerWrapperImpl deviceManagerWrapper,
            LegoServiceWrapperImpl serviceWrapper,
            WrapperSerialization wrapperSerialization,
            UnityInvoker unityInvoker)
    {
        this.deviceManagerWrapper = deviceManagerWrapper;
        this.serviceWrapper = serviceWrapper;
        this.wrapperSerialization = wrapperSerialization;
        this.unityInvoker = unityInvoker;
    }
    
    // Exposed methods
    
    @Override
    public void changeDeviceName(String deviceId, String name) {
        // An unknown ID makes findDevice log a warning and return null, so the rename is skipped
        // without any message to Unity.
        LegoDevice device = deviceManagerWrapper.findDevice(deviceId);
        if(device != null)
            device.setName(name);
    }
    
    // DeviceCallbackListener
    
    @Override
    public void didUpdateDeviceInfo(LegoDevice device, DeviceInfo deviceInfo, LDSDKError error) {
        // The deviceInfo and error arguments are not forwarded; Unity receives the whole
        // serialized device instead.
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidUpdateDeviceInfo, wrapperSerialization.serializeDevice(device));
    }
    
    @Override
    public void didChangeNameFrom(LegoDevice device, String oldName, String newName) {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidChangeName, wrapperSerialization.serializeDeviceNameChange(device, oldName, newName));
    }
    
    @Override
    public void didChangeButtonState(LegoDevice device, boolean pressed) {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidChangeButtonState, wrapperSerialization.serializeDeviceButtonStateChange(device, pressed));
    }
    
    @Override
    public void didUpdateBatteryLevel(LegoDevice device, int batteryLevelPercentage) {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidUpdateBatteryLevel, wrapperSerialization.serializeDeviceBatteryLevel(device, batteryLevelPercentage));
    }
    
    @Override
    public void didUpdateLowVoltageState(LegoDevice device, boolean isLowVoltage) {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidUpdateLowVoltageState, wrapperSerialization.serializeDeviceLowVoltage(device, isLowVoltage));
    }
    
    @Override
    public void didAddService(LegoDevice device, LegoService service) {
        // Registration comes before the Unity message, so value callbacks the service raises from
        // this point on are forwarded to Unity through the service wrapper.
        service.registerCallbackListener(serviceWrapper);
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidAddService, wrapperSerialization.serializeService(service));
    }
    
    @Override
    public void didRemoveService(LegoDevice device, LegoService service) {
        // The service is detached from the service wrapper before the removal is announced, so no
        // further events from it are forwarded.
        service.unregisterCallbackListener(serviceWrapper);
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidRemoveService, wrapperSerialization.serializeService(service, true));
    }
    
    @Override
    public void didFailToAddServiceWithError(LegoDevice device, LDSDKError error) {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidFailToAddServiceWithError, wrapperSerialization.serializeDeviceError(device, error));
    }
}
