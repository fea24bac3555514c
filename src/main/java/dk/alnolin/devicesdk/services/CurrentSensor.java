/*
 * Reads a current sensor. Its default format asks for mode 0 in SI units, and each value update
 * goes first to the base class and then to current-sensor listeners as a float in milliamps.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

public class CurrentSensor extends LegoService {

    private static final String SERVICE_CURRENT_SENSOR_NAME = "Current Sensor";

    private CurrentSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    public static CurrentSensor createService(ConnectInfo connectInfo, IO io) {
        return new CurrentSensor(connectInfo, io);
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // Mode 0 in SI units is the only configuration in which getValueAsMilliAmps returns a
        // reading.
        return InputFormat.inputFormat(getConnectInfo().getConnectId(), getConnectInfo().getType(), 0, 30, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, true);
    }

    /**
     * Reads the value as one little-endian float through getValueAsFloat, which gives 0 when the
     * value is missing or is not 4 bytes long. Outside mode 0 with SI units it logs a warning and
     * returns 0, so 0 alone does not mean no current.
     */
    public float getValueAsMilliAmps() {
        if (inputFormat.getMode() == 0 && inputFormat.getUnit() == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI) {
            return getValueAsFloat();
        } else {
            LDSDKLogger.w("Can only retrieve milli amps from Current Sensor when sensor is in mode 0 and uses SI units");
            return 0f;
        }
    }

    @Override
    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        super.handleUpdatedValueData(valueData);
        // Runs after super so that the stored value, which getValueAsMilliAmps reads, is already
        // the new one. Value-data listeners therefore hear of an update before milliamp listeners
        // do.
        callbackHelper.performDidUpdateMilliAmps(this, getValueAsMilliAmps());
    }

    @Override
    public String getServiceName() {
        return SERVICE_CURRENT_SENSOR_NAME;
    }
}
