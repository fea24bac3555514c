/*
 * Holds the state shared by all device implementations and serves the state getters of LegoDevice.
 * The constructor sets defaults that subclasses are expected to update as they learn about the
 * device. Listener registration is handed to a DeviceCallbackHelper after null checks. Internal
 * and external services are computed on each call by filtering the one service list.
 */
package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.bluetooth.DeviceCallbackHelper;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;

import java.util.ArrayList;
import java.util.List;

public abstract class LegoDeviceImpl implements LegoDevice {

    /**
     * Placeholder id held until a subclass assigns the real one.
     */
    public static final String UNDEFINED_DEVICE_ID = "Undefined";

    protected DeviceState connectState;
    protected String deviceId;
    protected String name;
    protected boolean buttonPressed;
    protected boolean lowVoltage;
    protected Integer batteryLevel;

    protected DeviceInfo deviceInfo;

    protected List<LegoService> services;

    protected DeviceCategory category;
    protected DeviceFunction supportedFunctions;
    protected int lastConnectedNetworkId;

    protected DeviceCallbackHelper callbackHelper;

    /**
     * Defaults: disconnected and not advertising, undefined id, empty device info, no services,
     * unknown category and function, network id -1, and name and battery level left null.
     */
    public LegoDeviceImpl() {
        connectState = DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING;

        deviceId = UNDEFINED_DEVICE_ID;
        deviceInfo = new DeviceInfo();
        services = new ArrayList<>();

        lowVoltage = false;

        category = DeviceCategory.DEVICE_CATEGORY_UNKNOWN;
        supportedFunctions = DeviceFunction.DEVICE_FUNCTION_UNKNOWN;
        lastConnectedNetworkId = -1;

        callbackHelper = new DeviceCallbackHelper();
    }

    //region Services
    @Override
    public List<LegoService> getServices() {
        // Returns the backing list itself, not a copy, so a caller's changes alter the device's
        // services.
        return services;
    }

    @Override
    public List<LegoService> getInternalServices() {
        return getFilteredServices(true);
    }

    @Override
    public List<LegoService> getExternalServices() {
        return getFilteredServices(false);
    }
    //endregion

    //region Device information
    @Override
    public DeviceState getConnectState() {
        return this.connectState;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isButtonPressed() {
        return buttonPressed;
    }

    @Override
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    //endregion

    //region Device callbacks
    @Override
    public void registerCallbackListener(DeviceCallbackListener deviceCallbackListener) {
        // Null listeners are logged and dropped rather than passed to the helper.
        if (deviceCallbackListener != null) {
            callbackHelper.registerCallbackListener(deviceCallbackListener);
        }
        else {
            LDSDKLogger.w("Ignoring attempt to add null callback listener to LegoDeviceImpl");
        }
    }

    @Override
    public void unregisterCallbackListener(DeviceCallbackListener deviceCallbackListener) {
        if (deviceCallbackListener != null) {
            callbackHelper.unregisterCallbackListener(deviceCallbackListener);
        }
        else {
            LDSDKLogger.w("Ignoring attempt to remove null callback listener to LegoDeviceImpl");
        }

    }
    //endregion

    //region Helper methods
    private List<LegoService> getFilteredServices(boolean isInternal) {
        // Builds a new list per call, keeping the original order; each service lands in exactly
        // one of the internal or external results.
        List<LegoService> filteredServices = new ArrayList<>();
        for (LegoService service : services) {
            if (service.isInternalService()) {
                if (isInternal) {
                    filteredServices.add(service);
                }
            } else {
                if (!isInternal) {
                    filteredServices.add(service);
                }
            }
        }
        return filteredServices;
    }
    //endregion
}
