package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.bluetooth.IoCallbackHelper;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;

/**
 * Abstract class to represent the IO interface on a LEGO Device
 */
public abstract class IO {

    protected LegoBluetoothDevice associatedDevice;
    /**
     * Each IO has its own callback helper, so listeners registered on one IO hear nothing from
     * another.
     */
    protected IoCallbackHelper callbackHelper = new IoCallbackHelper();


    public void registerCallbackListener(IOCallbackListener listener) {
        callbackHelper.registerCallbackListener(listener);
    }

    public void unregisterCallbackListener(IOCallbackListener listener) {
        callbackHelper.unregisterCallbackListener(listener);
    }


    /**
     * Default IO commands:
     */

    public abstract void readValueForConnectId(int connectId);

    public abstract void resetStateForConnectId(int connectId);

    public abstract void readInputFormatForConnectId(int connectId);

    public abstract void writeInputFormat(InputFormat format, int connectId);

    public abstract void writeData(byte[] command, int connectId);

    /**
     * Overloads: this one lifts a non-zero power by the firmware's offset, the next one sends the
     * power as given. Both address the target by connectId.
     */
    public abstract void writeMotorPower(int power, int offset, int connectId);

    public abstract void writeMotorPower(int power, int connectId);

    /**
     * Units follow the parameter names: hertz for frequency, milliseconds for duration.
     */
    public abstract void writePiezoToneFrequency(int frequencyHz, int durationMS, int connectId);

    public abstract void writePiezoToneStop(int connectId);

    /**
     * Sets the colour by component; writeColorIndex selects it by index instead.
     */
    public abstract void writeColor(int red, int green, int blue, int connectId);

    public abstract void writeColorIndex(int index, int connectId);
}
