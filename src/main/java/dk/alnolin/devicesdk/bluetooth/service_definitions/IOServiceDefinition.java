/*
 * Describes the hub's IO service as one eagerly built instance whose four characteristics
 * BluetoothIO uses: input value and input format arrive as notifications, while input command and
 * output command are written.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

public class IOServiceDefinition extends BluetoothServiceDefinition {

    private static final IOServiceDefinition instance = new IOServiceDefinition();

    /**
     * BluetoothIO tells the two notified characteristics apart by these UUIDs; the two command
     * characteristics take the encoded command bytes.
     */
    private final BluetoothCharacteristicDefinition inputValue = new BluetoothCharacteristicDefinition("00001560-1212-efde-1523-785feabcd123");
    private final BluetoothCharacteristicDefinition inputFormat = new BluetoothCharacteristicDefinition("00001561-1212-efde-1523-785feabcd123");
    private final BluetoothCharacteristicDefinition inputCommand = new BluetoothCharacteristicDefinition("00001563-1212-efde-1523-785feabcd123");
    private final BluetoothCharacteristicDefinition outputCommand = new BluetoothCharacteristicDefinition("00001565-1212-efde-1523-785feabcd123");

    private IOServiceDefinition() {
        super("00004f0e-1212-efde-1523-785feabcd123", "IO Service");
    }

    public static IOServiceDefinition getInstance() {
        return instance;
    }

    public BluetoothCharacteristicDefinition getInputValue() {
        return inputValue;
    }

    public BluetoothCharacteristicDefinition getInputFormat() {
        return inputFormat;
    }

    public BluetoothCharacteristicDefinition getInputCommand() {
        return inputCommand;
    }

    public BluetoothCharacteristicDefinition getOutputCommand() {
        return outputCommand;
    }
}
