/*
 * Wraps a voltage sensor service whose reading is given in millivolts only when the input format
 * is in mode 0 with SI units, which is also its default format. Each value update first lets the
 * base class store the bytes, then pushes the current millivolt reading to the callback helper.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

public class VoltageSensor extends LegoService{

    private static final String SERVICE_VOLTAGE_SENSOR_NAME = "Voltage Sensor";

    /**
     * Private, so createService is the only way to get an instance.
     */
    private VoltageSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);

    }

    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(getConnectInfo().getConnectId(), getConnectInfo().getType(), 0, 30, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, true);
    }

    public static VoltageSensor createService(ConnectInfo connectInfo, IO io) {
        return new VoltageSensor(connectInfo, io);
    }

    /**
     * In any other mode or unit this logs a warning and returns 0, so a reading of 0 does not by
     * itself mean zero voltage.
     */
    public float getValueAsMilliVolts(){
        if (inputFormat.getMode() == 0 && inputFormat.getUnit() == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI) {
            return getValueAsFloat();
        }else{
            LDSDKLogger.w("Can only retrieve milli volts from Voltage Sensor when sensor is in mode 0 and uses SI units");
            return 0f;
        }
    }
    @Override
    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        super.handleUpdatedValueData(valueData);

        // Fires on every update, including in other modes, where listeners receive 0 and a warning
        // is logged each time.
        callbackHelper.performDidUpdateMilliVolts(this, getValueAsMilliVolts());
    }

    @Override
    public String getServiceName() {
        return SERVICE_VOLTAGE_SENSOR_NAME;
    }
}
