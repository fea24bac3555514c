/*
 * Describes the hub's Device Service as one eagerly built instance, exposing characteristic
 * definitions for the name, the button, attached IO and the low-voltage alert.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

public class DeviceServiceDefinition extends BluetoothServiceDefinition {

    private static final DeviceServiceDefinition instance = new DeviceServiceDefinition();

    /**
     * These are full 128-bit UUIDs sharing one base, differing only in the first group. They are
     * compared whole, so any changed character here stops them from matching the hub.
     */
    private final BluetoothCharacteristicDefinition deviceName = new BluetoothCharacteristicDefinition("00001524-1212-efde-1523-785feabcd123");
    private final BluetoothCharacteristicDefinition deviceButton = new BluetoothCharacteristicDefinition("00001526-1212-efde-1523-785feabcd123");
    private final BluetoothCharacteristicDefinition attachedIO = new BluetoothCharacteristicDefinition("00001527-1212-efde-1523-785feabcd123");
    private final BluetoothCharacteristicDefinition lowVoltageAlert = new BluetoothCharacteristicDefinition("00001528-1212-efde-1523-785feabcd123");

    private DeviceServiceDefinition() {
        super("00001523-1212-efde-1523-785feabcd123", "Device Service");
    }

    public static DeviceServiceDefinition getInstance() {
        return instance;
    }

    public BluetoothCharacteristicDefinition getDeviceName() {
        return deviceName;
    }

    public BluetoothCharacteristicDefinition getDeviceButton() {
        return deviceButton;
    }

    public BluetoothCharacteristicDefinition getAttachedIO() {
        return attachedIO;
    }

    public BluetoothCharacteristicDefinition getLowVoltageAlert() {
        return lowVoltageAlert;
    }
}
