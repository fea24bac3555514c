/*
 * Describes the standard Bluetooth Battery Service as a single eagerly created instance that
 * exposes one characteristic, the battery level, under its standard UUID.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

public class BatteryServiceDefinition extends BluetoothServiceDefinition {

    /**
     * The instance is created when the class loads, so getInstance never returns null.
     */
    private static final BatteryServiceDefinition instance = new BatteryServiceDefinition();

    private final BluetoothCharacteristicDefinition batteryLevel = new BluetoothCharacteristicDefinition("00002a19-0000-1000-8000-00805f9b34fb");

    private BatteryServiceDefinition() {
        super("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
    }

    public static BatteryServiceDefinition getInstance() {
        return instance;
    }

    public BluetoothCharacteristicDefinition getBatteryLevel() {
        return batteryLevel;
    }
}
