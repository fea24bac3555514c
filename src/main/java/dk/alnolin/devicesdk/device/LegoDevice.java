/*
 * Declares the public view of a device: connection state, identity and name, button, voltage and
 * battery status, its services split into internal and external, and its category and supported
 * functions. Three nested enums name the connection states, the device categories and the
 * functions. The latter two map numeric codes to constants through fromInteger. Device listeners
 * are registered and unregistered here.
 */
package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.services.LegoService;

import java.util.List;

public interface LegoDevice {
    /**
     * The connection lifecycle, from disconnected (advertising or not) through connecting and
     * interrogating to interrogation finished.
     */
    enum DeviceState {
        DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING,
        DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING,
        DEVICE_CONNECTION_STATE_CONNECTING,
        DEVICE_CONNECTION_STATE_INTERROGATING,
        DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED
    }

    enum DeviceCategory {
        DEVICE_CATEGORY_WEDO(0),
        DEVICE_CATEGORY_DUPLO(1),
        DEVICE_CATEGORY_SYSTEM(2),
        DEVICE_CATEGORY_TECHNIC(3),
        DEVICE_CATEGORY_MINDSTORMS(4),
        DEVICE_CATEGORY_UNKNOWN(5);

        private int value;

        DeviceCategory (int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes 0 to 4 map to named categories; any other value, including 5 and negative numbers,
         * gives DEVICE_CATEGORY_UNKNOWN.
         */
        public static DeviceCategory fromInteger(int i) {
            switch (i) {
                case 0: return DEVICE_CATEGORY_WEDO;
                case 1: return DEVICE_CATEGORY_DUPLO;
                case 2: return DEVICE_CATEGORY_SYSTEM;
                case 3: return DEVICE_CATEGORY_TECHNIC;
                case 4: return DEVICE_CATEGORY_MINDSTORMS;
                default: return DEVICE_CATEGORY_UNKNOWN;
            }
        }
    }

    enum DeviceFunction {
        DEVICE_FUNCTION_CENTRAL_MODE(0),
        DEVICE_FUNCTION_PERIPHERAL_MODE(1),
        DEVICE_FUNCTION_IO_PORTS(2),
        DEVICE_FUNCTION_ACTS_AS_REMOTE_CONTROLLER(3),
        DEVICE_FUNCTION_UNKNOWN(4);

        private int value;

        DeviceFunction (int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes 0 to 3 map to named functions; every other value, such as 4 or 9, gives
         * DEVICE_FUNCTION_UNKNOWN.
         */
        public static DeviceFunction fromInteger(int i) {
            switch (i) {
                case 0: return DEVICE_FUNCTION_CENTRAL_MODE;
                case 1: return DEVICE_FUNCTION_PERIPHERAL_MODE;
                case 2: return DEVICE_FUNCTION_IO_PORTS;
                case 3: return DEVICE_FUNCTION_ACTS_AS_REMOTE_CONTROLLER;
                default: return DEVICE_FUNCTION_UNKNOWN;
            }
        }
    }

    boolean isButtonPressed();
    boolean isLowVoltage();
    DeviceState getConnectState();
    String getDeviceId();
    String getName();
    int getLastConnectedNetworkId();
    /**
     * Boxed Integer, so a device can report no battery level with null.
     */
    Integer getBatteryLevel();

    void setName(String name);

    List<LegoService> getServices();
    /**
     * Internal and external services are the two halves of getServices, split on each service's
     * own internal flag.
     */
    List<LegoService> getInternalServices();
    List<LegoService> getExternalServices();
    DeviceFunction getSupportedFunctions();
    DeviceCategory getCategory();

    DeviceInfo getDeviceInfo();

    void registerCallbackListener(DeviceCallbackListener deviceCallbackListener);
    void unregisterCallbackListener(DeviceCallbackListener deviceCallbackListener);
}
