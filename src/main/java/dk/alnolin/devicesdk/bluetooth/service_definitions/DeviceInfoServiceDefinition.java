/*
 * Describes the standard Device Information Service as one eagerly built instance. It exposes four
 * characteristic definitions: firmware, hardware and software revision, and manufacturer name.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

public class DeviceInfoServiceDefinition extends BluetoothServiceDefinition {

    private static final DeviceInfoServiceDefinition instance = new DeviceInfoServiceDefinition();

    /**
     * Each UUID is a short standard id placed in the Bluetooth base UUID, the same form ScanRecord
     * builds for 16-bit service data.
     */
    private final BluetoothCharacteristicDefinition firmwareRevision = new BluetoothCharacteristicDefinition("00002a26-0000-1000-8000-00805f9b34fb");
    private final BluetoothCharacteristicDefinition hardwareRevision = new BluetoothCharacteristicDefinition("00002a27-0000-1000-8000-00805f9b34fb");
    private final BluetoothCharacteristicDefinition softwareRevision = new BluetoothCharacteristicDefinition("00002a28-0000-1000-8000-00805f9b34fb");
    private final BluetoothCharacteristicDefinition manufacturerName = new BluetoothCharacteristicDefinition("00002a29-0000-1000-8000-00805f9b34fb");

    private DeviceInfoServiceDefinition() {
        super("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
    }

    /**
     * The instance is built when the class loads, so this never returns null.
     */
    public static DeviceInfoServiceDefinition getInstance() {
        return instance;
    }

    public BluetoothCharacteristicDefinition getFirmwareRevision() {
        return firmwareRevision;
    }

    public BluetoothCharacteristicDefinition getHardwareRevision() {
        return hardwareRevision;
    }

    public BluetoothCharacteristicDefinition getSoftwareRevision() {
        return softwareRevision;
    }

    public BluetoothCharacteristicDefinition getManufacturerName() {
        return manufacturerName;
    }
}
