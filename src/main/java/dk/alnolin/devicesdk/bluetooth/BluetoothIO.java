/*
 * Drives a hub's IO GATT service. The factory looks up four characteristics by the UUIDs in the IO
 * service definition and turns on notifications for the input-value and input-format
 * characteristics. Each read or write request is built as an InputCommand or an OutputCommand and
 * queued on the associated device with the default write type, so the device's queue decides the
 * order of the writes. Incoming notifications go to handleUpdatedInputServiceCharacteristic, which
 * records input formats per connect id and uses them to split value notifications before passing
 * the results to the callback helper.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.IOServiceDefinition;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputCommand;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.OutputCommand;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The IO service of a hub. Commands are written through the device's operation queue; input
 * values and formats arrive as notifications.
 */
public class BluetoothIO extends IO {

    /**
     * This is the shared singleton definition; its characteristic UUIDs both find the
     * characteristics here and tell incoming notifications apart.
     */
    private final IOServiceDefinition ioServiceDefinition = BluetoothServiceDefinition.ioServiceDefinition();
    /**
     * Each of these four is null when the service has no characteristic with that UUID.
     */
    private final BluetoothGattCharacteristic inputValueCharacteristic;
    private final BluetoothGattCharacteristic inputFormatCharacteristic;
    private final BluetoothGattCharacteristic inputCommandCharacteristic;
    private final BluetoothGattCharacteristic outputCommandCharacteristic;

    /**
     * The last input format received for each connect id; its numberOfBytes splits the readings.
     */
    private final Map<Integer, InputFormat> inputFormats = new HashMap<>();

    /**
     * The constructor is private, so instances come only from bluetoothIO, which also enables the
     * notifications.
     */
    private BluetoothIO(BluetoothGattService service, LegoBluetoothDevice device) {
        associatedDevice = device;
        inputValueCharacteristic = BluetoothHelper.create(ioServiceDefinition.getInputValue().getUuid(), service);
        inputFormatCharacteristic = BluetoothHelper.create(ioServiceDefinition.getInputFormat().getUuid(), service);
        inputCommandCharacteristic = BluetoothHelper.create(ioServiceDefinition.getInputCommand().getUuid(), service);
        outputCommandCharacteristic = BluetoothHelper.create(ioServiceDefinition.getOutputCommand().getUuid(), service);
    }

    /**
     * Notifications are enabled for the two input characteristics only; the command
     * characteristics are written, never listened to.
     */
    public static BluetoothIO bluetoothIO(BluetoothGattService service, LegoBluetoothDevice device) {
        BluetoothIO io = new BluetoothIO(service, device);
        device.setCharacteristicNotification(io.inputValueCharacteristic, true);
        device.setCharacteristicNotification(io.inputFormatCharacteristic, true);
        return io;
    }

    @Override
    public void readValueForConnectId(int connectId) {
        writeInputCommand(InputCommand.commandReadValueForConnectId(connectId));
    }

    /**
     * Only the local state is cleared and nothing is sent to the hub. Until a new format arrives,
     * later values for this id run to the end of their notification.
     */
    @Override
    public void resetStateForConnectId(int connectId) {
        inputFormats.remove(connectId);
    }

    @Override
    public void readInputFormatForConnectId(int connectId) {
        writeInputCommand(InputCommand.commandReadInputFormatForConnectId(connectId));
    }

    @Override
    public void writeInputFormat(InputFormat format, int connectId) {
        writeInputCommand(InputCommand.commandWriteInputFormat(format, connectId));
    }

    @Override
    public void writeData(byte[] command, int connectId) {
        writeOutputCommand(OutputCommand.commandWithDirectWriteThroughData(command, connectId));
    }

    /**
     * A non-zero power p is sent as sign(p) * (offset + |p| * (100 - offset) / 100), so any power
     * at all is strong enough to turn the motor and 100 stays 100.
     */
    @Override
    public void writeMotorPower(int power, int offset, int connectId) {
        // For example, power 50 with offset 20 gives 20 + 50*80/100 = 60, and power -100 with
        // offset 20 gives -(20 + 80) = -100. Integer division truncates before the sign is
        // applied.
        int offsetPower = power == 0 ? 0 : Integer.signum(power) * (offset + Math.abs(power) * (100 - offset) / 100);
        writeMotorPower(offsetPower, connectId);
    }

    @Override
    public void writeMotorPower(int power, int connectId) {
        writeOutputCommand(OutputCommand.commandWriteMotorPower(power, connectId));
    }

    @Override
    public void writePiezoToneFrequency(int frequencyHz, int durationMS, int connectId) {
        writeOutputCommand(OutputCommand.commandWritePiezoToneFrequency(frequencyHz, durationMS, connectId));
    }

    @Override
    public void writePiezoToneStop(int connectId) {
        writeOutputCommand(OutputCommand.commandWritePiezoToneStopForConnectId(connectId));
    }

    @Override
    public void writeColor(int red, int green, int blue, int connectId) {
        writeOutputCommand(OutputCommand.commandWriteRGBLight(red, green, blue, connectId));
    }

    @Override
    public void writeColorIndex(int index, int connectId) {
        writeOutputCommand(OutputCommand.commandWriteRGBLightIndex(index, connectId));
    }

    /**
     * Both write helpers only queue the encoded bytes on the device and return without waiting for
     * the hub.
     */
    private void writeInputCommand(InputCommand command) {
        associatedDevice.addWriteOfCharacteristicToQueue(inputCommandCharacteristic, command.getData(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void writeOutputCommand(OutputCommand command) {
        associatedDevice.addWriteOfCharacteristicToQueue(outputCommandCharacteristic, command.getData(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * An input-values notification is [revision] followed by readings of [connectId][value]. Each
     * value is as long as the last input format of its connect id says; without one, it runs to
     * the end of the data.
     */
    public void handleUpdatedInputServiceCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Formats are checked first, then values; a notification from any other characteristic is
        // only logged.
        if (ioServiceDefinition.getInputFormat().matchesCharacteristic(characteristic)) {
            InputFormat inputFormat = InputFormat.inputFormat(data);
            // A null result from InputFormat.inputFormat is neither stored nor passed on.
            if (inputFormat != null) {
                inputFormats.put(inputFormat.getConnectId(), inputFormat);
                callbackHelper.performDidReceiveInputFormat(inputFormat);
            }
        } else if (ioServiceDefinition.getInputValue().matchesCharacteristic(characteristic)) {
            // Byte 0 is the revision and is skipped.
            int index = 1;
            while (index < data.length) {
                // The connect id byte is signed, so ids above 127 become negative map keys.
                int connectId = data[index++];
                InputFormat inputFormat = inputFormats.get(connectId);
                // The end is clamped to the data length. For example, 6 bytes of data and a 4-byte
                // format give value bytes 2 to 5, and the loop then ends at 6. Without a stored
                // format the value takes every remaining byte, so later readings in the same
                // notification are not separated. A trailing connect id with no bytes after it
                // yields an empty value.
                int end = inputFormat != null ? Math.min(index + inputFormat.getNumberOfBytes(), data.length) : data.length;
                callbackHelper.performDidReceiveValueData(connectId, Arrays.copyOfRange(data, index, end));
                index = end;
            }
        } else {
            LDSDKLogger.w(String.format("Received update for unknown IO characteristic %s: %s", characteristic.getUuid(), ByteUtils.toHexString(data)));
        }
    }

    /**
     * Only failures are logged; a successful write does nothing here.
     */
    public void handleWriteResponseFromIOServiceWithCharacteristic(BluetoothGattCharacteristic characteristic, LDSDKError error) {
        if (error != null) {
            LDSDKLogger.e(String.format("Failed to write %s to IO characteristic %s: %s", ByteUtils.toHexString(characteristic.getValue()), characteristic.getUuid(), error.getMessage()));
        }
    }
}
