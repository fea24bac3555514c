package dk.alnolin.devicesdk.unity;

import android.content.Context;

import java.util.Map;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.DeviceManagerCallbackListener;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;

/**
 * Primary implementation of {@link LegoDeviceManagerWrapper}.
 */
public class LegoDeviceManagerWrapperImpl implements LegoDeviceManagerWrapper, DeviceManagerCallbackListener {
    
    /**
     * Shared instance, created lazily by getInstance and reused after.
     */
    private static LegoDeviceManagerWrapperImpl instance;
    
    public static LegoDeviceManagerWrapperImpl getInstance() {
        if (instance == null) {
            instance = new LegoDeviceManagerWrapperImpl();
        }
        
        return instance;
    }
    
    private LegoDeviceManager deviceManager;
    
    private LegoDeviceWrapperImpl deviceWrapper;
    
    private WrapperSerialization wrapperSerialization;
    
    private UnityInvoker unityInvoker;
    
    private Context context;
    
    /**
     * Wires the shared device manager. The device wrapper is looked up when the first device
     * appears, because its own construction asks for this instance. UnityInvoker throws
     * RuntimeException when the Unity player class cannot be loaded, so this constructor fails
     * outside a Unity runtime.
     */
    private LegoDeviceManagerWrapperImpl() {
        this(
                LegoDeviceManagerImpl.getInstance(),
                null,
                new WrapperSerialization(),
                new UnityInvoker()
        );
    }
    
    /*package*/ LegoDeviceManagerWrapperImpl(
            LegoDeviceManager deviceManager,
            LegoDeviceWrapperImpl deviceWrapper,
            WrapperSerialization wrapperSerialization,
            UnityInvoker unityInvoker)
    {
        // The listener is registered during construction, so device-manager events are forwarded
        // to Unity from the moment the instance exists. finalize drops this registration.
        this.deviceManager = deviceManager;
        this.deviceManager.registerCallbackListener(this);
        this.deviceWrapper = deviceWrapper;
        this.wrapperSerialization = wrapperSerialization;
        this.unityInvoker = unityInvoker;
    }
    
    @Override
    public Context getContext() {
        return context;
    }
    
    @Override
    public void setContext(Context context) {
        this.context = context;
    }
    
    @Override
    protected void finalize() throws Throwable {
        deviceManager.unregisterCallbackListener(this);
        
        super.finalize();
    }
    
    // Exposed methods
    
    @Override
    public void scan() {
        // Any exception is only logged, so the caller gets no failure signal. The context is null
        // if setContext was never called.
        try {
            deviceManager.scan(context);
        } catch(final Exception e) {
            LDSDKLogger.e(String.format("Scanning for devices could not be started: %s", e.getMessage()));
        }
    }
    
    @Override
    public void stopScanning() {
        // As in scan, a failure is logged and swallowed.
        try {
            deviceManager.stopScanning();
        } catch(final Exception e) {
            LDSDKLogger.e(String.format("Scanning for devices could not be stopped: %s", e.getMessage()));
        }
    }
    
    /**
     * An unknown ID does nothing beyond the warning findDevice logs.
     */
    @Override
    public void connectToDevice(String deviceId) {
        LegoDevice device = findDevice(deviceId);
        if(device != null)
            deviceManager.connectToDevice(context, device);
    }
    
    @Override
    public void disconnectDevice(String deviceId) {
        LegoDevice device = findDevice(deviceId);
        if(device != null)
            deviceManager.cancelDeviceConnection(device);
    }
    
    /**
     * Serializes every device the manager currently reports into one JSON string.
     */
    @Override
    public String getAllDevices() {
        return wrapperSerialization.mapToJSONString(wrapperSerialization.serializeDevices(deviceManager.allDevices()));
    }
    
    // Helper methods
    
    private LegoDeviceWrapperImpl getDeviceWrapper() {
        if (deviceWrapper == null)
            deviceWrapper = LegoDeviceWrapperImpl.getInstance();
        return deviceWrapper;
    }
    
    /**
     * Finds the currently known device for an ID.
     *
     * The ID must be in the format returned by {@link LegoDevice#getDeviceId()}.
     *
     * @param deviceId The device ID to lookup.
     * @return The found device, or null if no device with the ID exists.
     */
    public LegoDevice findDevice(String deviceId) {
        // deviceId is the receiver of equals, so a null ID throws NullPointerException instead of
        // returning null. The first device with an equal ID wins.
        for (LegoDevice device : deviceManager.allDevices()) {
            if(deviceId.equals(device.getDeviceId()))
                return device;
        }
        
        LDSDKLogger.w(String.format("Device not found: %s", deviceId));
        return null;
    }
    
    /**
     * Finds a current service for a device and connect ID.
     *
     * The device ID must be in the format returned by {@link LegoDevice#getDeviceId()}.
     *
     * The service connect ID is the string representation of {@link LegoService#getConnectInfo()}
     * connect ID part.
     *
     * @param deviceId The device ID to find services for.
     * @param connectId The service connect ID to lookup.
     * @return The found service, or null if no such service exists.
     */
    public LegoService findService(String deviceId, String connectId) throws LDSDKError {
        // Find device for ID
        LegoDevice device;
        // The device is looked up first, so an unknown device returns null even when connectId is
        // malformed.
        if((device = findDevice(deviceId)) == null)
            return null;
        
        // Find service using the connect ID
        int connectIdInt;
        try {
            // Decimal parse: "2" and "02" both give 2. "abc" or "" becomes an LDSDKError, not a
            // null result.
            connectIdInt = Integer.parseInt(connectId);
        } catch (NumberFormatException e) {
            throw LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, String.format("Invalid service connect ID: %s", connectId));
        }
        // Returns the first service on the device whose connect ID equals the parsed value.
        for (LegoService service : device.getServices()) {
            if(connectIdInt == service.getConnectInfo().getConnectId())
                return service;
        }
        
        LDSDKLogger.w(String.format("Service not found for device %s: %s", deviceId, connectId));
        return null;
    }
    
    /**
     * Invokes a method in the Unity wrapper with data for {@link LegoDevice}.
     *
     * @param methodName The name of the method to invoke.
     * @param device The source object for data.
     */
    private void invokeUnityMethod(String methodName, LegoDevice device) {
        // The whole device is serialized on every call, so Unity always receives the device's
        // current state alongside the event name.
        Map<String, Object> deviceJSON = wrapperSerialization.serializeDevice(device);
        unityInvoker.invokeMethod(methodName, deviceJSON);
    }
    
    // DeviceManagerCallbackListener
    
    @Override
    public void onDeviceAppeared(LegoDevice device) {
        // The device wrapper listens to the device so it can attach the service wrapper to services as they are added
        device.registerCallbackListener(getDeviceWrapper());
        // The device wrapper is registered before Unity hears of the device, so service additions
        // that follow reach the service wrapper.
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDeviceDidAppear, device);
    }
    
    @Override
    public void onDeviceDisappeared(LegoDevice device) {
        // Unregistering first stops further device callbacks for a device that Unity is told is
        // gone.
        device.unregisterCallbackListener(getDeviceWrapper());
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDeviceDidDisappear, device);
    }
    
    @Override
    public void onWillStartConnectingToDevice(LegoDevice device) {
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerWillStartConnectingToDevice, device);
    }
    
    @Override
    public void onDidFailToConnectToDevice(LegoDevice device, boolean willAutoReconnect, LDSDKError error) {
        // Only the device is sent. willAutoReconnect and error do not reach Unity here or in
        // onDidDisconnectFromDevice.
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDidFailToConnectToDevice, device);
    }
    
    @Override
    public void onDidDisconnectFromDevice(LegoDevice device, boolean willAutoReconnect, LDSDKError error) {
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDidDisconnectFromDevice, device);
    }
    
    @Override
    public void onDidStartInterrogatingDevice(LegoDevice device)
    {
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDidStartInterrogatingDevice, device);
    }
    
    @Override
    public void onDidFinishInterrogatingDevice(LegoDevice device) {
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDidFinishInterrogatingDevice, device);
    }
}
