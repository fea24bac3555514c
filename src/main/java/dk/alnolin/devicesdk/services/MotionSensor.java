/*
 * Wraps a motion sensor service that reports in one of two modes, a detected distance or a running
 * count. The mode is not stored here; it is read from and written to the current input format held
 * by LegoService. When new value bytes arrive, handleUpdatedValueData captures the old distance,
 * lets the base class store the bytes, and then fires either the distance callback or the count
 * callback. The getters use the current mode, so a value is only reported in the mode it belongs
 * to.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.DataFormat;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;

public class MotionSensor extends LegoService {

    public static final int MIN_DISTANCE = 0;
    public static final int MAX_DISTANCE = 10;
    private static final String SERVICE_MOTION_SENSOR_NAME = "Motion Sensor";


    public enum MotionSensorMode {
        MOTION_SENSOR_MODE_DETECT(0),
        MOTION_SENSOR_MODE_COUNT(1),
        MOTION_SENSOR_MODE_UNKNOWN(2);

        private int value;

        MotionSensorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The numeric mode comes from the input format, so values outside 0 and 1 are possible.
         * They map to UNKNOWN instead of failing; for example, 5 gives MOTION_SENSOR_MODE_UNKNOWN.
         */
        public static MotionSensorMode fromInteger(int value) {
            switch (value) {
                case 0:
                    return MOTION_SENSOR_MODE_DETECT;
                case 1:
                    return MOTION_SENSOR_MODE_COUNT;
                default:
                    return MOTION_SENSOR_MODE_UNKNOWN;
            }
        }
    }

    /**
     * The valid data formats are registered at construction, so they exist before any input format
     * is chosen or any value arrives.
     */
    private MotionSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
        addValidDataFormats();
    }

    public static MotionSensor createService(ConnectInfo connectInfo, IO io) {
        return new MotionSensor(connectInfo, io);
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // The default subscription uses Detect mode with the SI unit. This matches getDistance,
        // which only reports in Detect mode.
        return InputFormat.inputFormat(getConnectInfo().getConnectId(), getConnectInfo().getType(),
                MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), 1, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, true);
    }

    /**
     * Registers six formats, one for each pairing of the Detect and Count modes with the raw,
     * percentage and SI units.
     */
    private void addValidDataFormats() {
        // Mode: Detect
        addValidDataFormat(DataFormat.create("Detect", MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 1, 1));
        addValidDataFormat(DataFormat.create("Detect", MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 1, 1));
        addValidDataFormat(DataFormat.create("Detect", MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 4, 1));

        // Mode: Count
        addValidDataFormat(DataFormat.create("Count", MotionSensorMode.MOTION_SENSOR_MODE_COUNT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 4, 1));
        addValidDataFormat(DataFormat.create("Count", MotionSensorMode.MOTION_SENSOR_MODE_COUNT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 1, 1));
        addValidDataFormat(DataFormat.create("Count", MotionSensorMode.MOTION_SENSOR_MODE_COUNT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 4, 1));

    }

    // Returns the last read distance
    // Returns 0 if the current mode is not Detect
    public float getDistance() {
        // Distance and count share the same stored value bytes, so the mode decides how they are
        // read. In any other mode, including UNKNOWN, this returns 0.
        if (getMotionSensorMode() != MotionSensorMode.MOTION_SENSOR_MODE_DETECT)
            return 0;
        // Returns 0 when the base class cannot produce a number from the stored bytes, such as
        // before any value has arrived.
        Number n = getNumberFromValueData();
        if (n != null)
            return n.floatValue();
        return 0;
    }

    // Returns the current counter value
    // Returns 0 if the current mode is not Count
    public int getCount() {
        if (getMotionSensorMode() != MotionSensorMode.MOTION_SENSOR_MODE_COUNT)
            return 0;
        // The stored value is truncated to an int, so a reading of 3.7 is returned as a count of
        // 3.
        Number n = getNumberFromValueData();
        if (n != null)
            return n.intValue();
        return 0;
    }

    /**
     * Derived on every call from the mode of the current input format, so it changes as soon as
     * that format is replaced.
     */
    public MotionSensorMode getMotionSensorMode() {
        return MotionSensorMode.fromInteger(getInputFormatMode());
    }

    /**
     * This only requests a new input format. Values read before new data arrives may still reflect
     * the previous mode.
     */
    public void setMotionSensorMode(MotionSensorMode mode) {
        updateCurrentInputFormatWithNewMode(mode.getValue());
    }

    @Override
    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        // The old distance must be read before super stores the new bytes; read afterwards, it
        // would equal the new distance.
        float oldDistance = getDistance();
        super.handleUpdatedValueData(valueData);
        // Any mode other than Detect takes the count branch, including UNKNOWN. In UNKNOWN mode
        // getCount returns 0, so listeners receive a count of 0.
        if (getMotionSensorMode() == MotionSensorMode.MOTION_SENSOR_MODE_DETECT)
            callbackHelper.performDidUpdateMotionSensorDistanceCallback(this, oldDistance, getDistance());
        else
            callbackHelper.performDidUpdateMotionSensorCountCallback(this, getCount());
    }

    @Override
    public boolean equals(Object otherObject)
    {
        return super.equals(otherObject);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public String getServiceName() {
        return SERVICE_MOTION_SENSOR_NAME;
    }
}
