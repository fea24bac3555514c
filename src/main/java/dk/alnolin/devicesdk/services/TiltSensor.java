/*
 * Models a tilt sensor service that reports one of three kinds of reading, chosen by its input
 * mode: a direction code, a two-value angle or a three-value crash reading. The constructor caches
 * the mode from the default input format (tilt) and registers the data formats each mode accepts.
 * When new value bytes arrive, handleUpdatedValueData lets the base class store them, then uses
 * the cached mode to pick one getter, stores its result and hands the old and new values to the
 * matching callback. handleUpdatedInputFormat keeps the cached mode in step with format changes,
 * while the getters check the live input format instead.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.DataFormat;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.List;

public class TiltSensor extends LegoService {

    private static final String SERVICE_TILT_SENSOR_NAME = "Tilt Sensor";

    public enum TiltSensorMode {
        TILT_SENSOR_MODE_ANGLE(0),
        TILT_SENSOR_MODE_TILT(1),
        TILT_SENSOR_MODE_CRASH(2),
        TILT_SENSOR_MODE_UNKNOWN(4);

        private int value;

        TiltSensorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a raw mode number back to a constant; any number other than 0, 1 or 2 goes through
         * the default branch and logs a warning, and that includes 4, the value of UNKNOWN itself.
         */
        public static TiltSensorMode fromInteger(int value){
            switch(value) {

                case 0:
                    return TILT_SENSOR_MODE_ANGLE;
                case 1:
                    return TILT_SENSOR_MODE_TILT;
                case 2:
                    return TILT_SENSOR_MODE_CRASH;

                default:
                    LDSDKLogger.w(String.format("Reached default case when trying to determine TiltSensorMode for value: %s mode set to %s", value, TILT_SENSOR_MODE_UNKNOWN.name()));
                    return TILT_SENSOR_MODE_UNKNOWN;
            }

        }


    }

    public enum TiltSensorDirection {

        TILT_SENSOR_DIRECTION_NEUTRAL(0),
        TILT_SENSOR_DIRECTION_BACKWARD(3),
        TILT_SENSOR_DIRECTION_RIGHT(5),
        TILT_SENSOR_DIRECTION_LEFT(7),
        TILT_SENSOR_DIRECTION_FORWARD(9),
        TILT_SENSOR_DIRECTION_UNKNOWN(10);

        private int value;

        TiltSensorDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 0, 3, 5, 7 and 9 have constants; any other value, e.g. 4 or 10, logs a warning and
         * yields UNKNOWN.
         */
        public static TiltSensorDirection fromInteger(int value){
            switch(value) {

                case 0:
                    return TILT_SENSOR_DIRECTION_NEUTRAL;
                case 3:
                    return TILT_SENSOR_DIRECTION_BACKWARD;
                case 5:
                    return TILT_SENSOR_DIRECTION_RIGHT;
                case 7:
                    return TILT_SENSOR_DIRECTION_LEFT;
                case 9:
                    return TILT_SENSOR_DIRECTION_FORWARD;

                default:
                    LDSDKLogger.w(String.format("Reached default case when trying to determine TitlSensorDirection for value: %s direction set to %s", value, TILT_SENSOR_DIRECTION_UNKNOWN.name()));
                    return TILT_SENSOR_DIRECTION_UNKNOWN;
            }

        }

        @Override
        public String toString() {
            // The lookup runs fromInteger on the constant's own value, so UNKNOWN (value 10)
            // reaches fromInteger's default branch and logs a warning before "Unknown" is
            // returned.
            switch (TiltSensorDirection.fromInteger(this.value)) {
                case TILT_SENSOR_DIRECTION_NEUTRAL:
                    return "Neutral";
                case TILT_SENSOR_DIRECTION_BACKWARD:
                    return "Backward";
                case TILT_SENSOR_DIRECTION_FORWARD:
                    return "Forward";
                case TILT_SENSOR_DIRECTION_LEFT:
                    return "Left";
                case TILT_SENSOR_DIRECTION_RIGHT:
                    return "Right";
                default:
                    return "Unknown";
            }
        }
    }

    public static TiltSensorAngle tiltSensorAngleMake(float x, float y) {

        TiltSensorAngle tiltSensorAngle = new TiltSensorAngle();
        tiltSensorAngle.x = x;
        tiltSensorAngle.y = y;

        return tiltSensorAngle;
    }

    /**
     * Compares each axis with a tolerance of 0.01 rather than exact float equality, e.g. (1.000,
     * 2.0) and (1.005, 2.0) count as equal because both differences are under 0.01; a null
     * argument throws NullPointerException.
     */
    public static boolean tiltSensorAngleEqualToAngle(TiltSensorAngle tiltSensorAngle, TiltSensorAngle otherTiltSensorAngle) {
        return (Math.abs(tiltSensorAngle.x - otherTiltSensorAngle.x) < 0.01f && Math.abs(tiltSensorAngle.y - otherTiltSensorAngle.y) < 0.01f);
    }

    public static TiltSensorCrash tiltSensorCrashMake(int x, int y, int z) {

        TiltSensorCrash tiltSensorCrash = new TiltSensorCrash();
        tiltSensorCrash.x = x;
        tiltSensorCrash.y = y;
        tiltSensorCrash.z = z;

        return tiltSensorCrash;
    }

    /**
     * Crash values are integers, so all three axes must match exactly, with no tolerance as for
     * angles.
     */
    public static boolean tiltSensorCrashEqualToCrash(TiltSensorCrash tiltSensorCrash, TiltSensorCrash otherTiltSensorCrash) {
        return (tiltSensorCrash.x == otherTiltSensorCrash.x && tiltSensorCrash.y == otherTiltSensorCrash.y && tiltSensorCrash.z == otherTiltSensorCrash.z);
    }


    public static final class TiltSensorAngle {

        public float x = 0.0f;
        public float y = 0.0f;

        @Override
        public String toString() {
            return String.format("[%s, %s]", x, y);
        }
    }

    public static final class TiltSensorCrash {

        public int x = 0;
        public int y = 0;
        public int z = 0;

        @Override
        public String toString() {
            return String.format("[%s, %s, %s]", x, y, z);
        }
    }

    /**
     * Last values handed to the callbacks, one per mode; each stays null until the first update
     * arrives while the cached mode selects it, so that mode's first callback receives null as the
     * old value.
     */
    TiltSensorDirection direction;
    TiltSensorAngle angle;
    TiltSensorCrash crash;

    /**
     * Per-instance results returned when the mode or value count does not fit; callers get the
     * same object each time, so changing its public fields changes what later calls return.
     */
    TiltSensorAngle TiltSensorAngleZero = new TiltSensorAngle();
    TiltSensorCrash TiltSensorCrashZero = new TiltSensorCrash();


    /**
     * Cached mode that selects which getter and callback run in handleUpdatedValueData;
     * setTiltSensorMode does not write it directly.
     */
    TiltSensorMode tiltSensorMode;



    protected TiltSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
        // Starts in tilt mode because the default input format requests mode 1.
        tiltSensorMode = TiltSensorMode.fromInteger(getDefaultInputFormat().getMode());

        addValidDataFormats();
    }

    public static TiltSensor createService(ConnectInfo connectInfo, IO io) {

        return new TiltSensor(connectInfo, io);
    }

    public TiltSensorDirection getDirection() {

        // The live input format must be in tilt mode; otherwise the value bytes belong to another
        // mode and are not read as a direction.
        if (getInputFormat().getMode() != TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue()) {
            return TiltSensorDirection.TILT_SENSOR_DIRECTION_UNKNOWN;
        }

        // With no reading yet the direction is unknown.
        Number directionNumber = getNumberFromValueData();
        if (directionNumber == null) {
            return TiltSensorDirection.TILT_SENSOR_DIRECTION_UNKNOWN;
        }

        int directionValue = directionNumber.intValue();

        // Values of 10 and above are reported as unknown
        if (directionValue < 10) {
            // Values below 10 that have no constant, such as 4 or a negative number, also end as
            // UNKNOWN through fromInteger, which logs a warning.
            return TiltSensorDirection.fromInteger(directionValue);
        }

        return TiltSensorDirection.TILT_SENSOR_DIRECTION_UNKNOWN;
    }

    public TiltSensorAngle getAngle() {
        if (getInputFormat().getMode() != TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue()) {
            return this.TiltSensorAngleZero;
        }

        // Angle mode carries two values; any other count, e.g. an empty list before data arrives,
        // falls back to the zero angle.
        List<Number> numbers = getNumbersFromValueDataSet();

        if (numbers.size() == 2) {
            return TiltSensor.tiltSensorAngleMake(numbers.get(0).floatValue(), numbers.get(1).floatValue());
        }
        return this.TiltSensorAngleZero;
    }

    public TiltSensorCrash getCrash() {

        if (getInputFormat().getMode() != TiltSensorMode.TILT_SENSOR_MODE_CRASH.getValue()) {
            return this.TiltSensorCrashZero;
        }

        List<Number> numbers = getNumbersFromValueDataSet();

        if (numbers.size() == 3) {
            // Each value is narrowed to its low byte and read unsigned, giving 0 to 255: e.g. -1
            // becomes 255 and 300 becomes 44.
            return tiltSensorCrashMake(numbers.get(0).byteValue() & 0xFF, numbers.get(1).byteValue() & 0xFF, numbers.get(2).byteValue() & 0xFF);
        }

        return TiltSensorCrashZero;
    }

    public TiltSensorMode getTiltSensorMode() {
        // Reads the mode from the current input format rather than from the cached field that
        // drives callbacks.
        return TiltSensorMode.fromInteger(getInputFormatMode());
    }

    public void setTiltSensorMode(TiltSensorMode tiltSensorMode) {
        // Requests a format change through the base class; the cached mode is updated by
        // handleUpdatedInputFormat, not here.
        updateCurrentInputFormatWithNewMode(tiltSensorMode.getValue());
    }

    private void addValidDataFormats() {

        // Each mode is registered in three units; the final argument matches the value count each
        // getter checks: two for angle, one for tilt, three for crash.
        addValidDataFormat(DataFormat.create("Angle", TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 0x01, 2));
        addValidDataFormat(DataFormat.create("Angle", TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 0x01, 2));
        addValidDataFormat(DataFormat.create("Angle", TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 0x04, 2));

        addValidDataFormat(DataFormat.create("Tilt", TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 0x01, 1));
        addValidDataFormat(DataFormat.create("Tilt", TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 0x01, 1));
        addValidDataFormat(DataFormat.create("Tilt", TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 0x04, 1));

        addValidDataFormat(DataFormat.create("Crash", TiltSensorMode.TILT_SENSOR_MODE_CRASH.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 0x01, 3));
        addValidDataFormat(DataFormat.create("Crash", TiltSensorMode.TILT_SENSOR_MODE_CRASH.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 0x01, 3));
        addValidDataFormat(DataFormat.create("Crash", TiltSensorMode.TILT_SENSOR_MODE_CRASH.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 0x04, 3));
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(getConnectInfo().getConnectId(), getConnectInfo().getType(), TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue(), 0x01, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, true);
    }

    @Override
    public void addValidDataFormat(DataFormat dataFormat) {
        super.addValidDataFormat(dataFormat);
    }

    @Override
    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {

        // Take a snapshot of the previous values before super.handleUpdatedValueData is called
        TiltSensorDirection oldDirection = this.direction;
        TiltSensorAngle oldAngle = this.angle;
        TiltSensorCrash oldCrash = this.crash;

        super.handleUpdatedValueData(valueData);

        // Dispatch uses the cached mode, while each getter checks the live input format; if the
        // two disagree, the getter returns UNKNOWN or the zero value, and the callback receives
        // that.
        if (tiltSensorMode == TiltSensorMode.TILT_SENSOR_MODE_TILT) {
            direction = getDirection();
            callbackHelper.performDidUpdateTiltDirection(this, oldDirection, direction);
        } else if (tiltSensorMode == TiltSensorMode.TILT_SENSOR_MODE_ANGLE) {
            angle = getAngle();
            callbackHelper.performDidUpdateTiltAngle(this, oldAngle, angle);
        } else if (tiltSensorMode == TiltSensorMode.TILT_SENSOR_MODE_CRASH) {
            crash = getCrash();
            callbackHelper.performDidUpdateTiltCrash(this, oldCrash, crash);
        }
    }

    @Override
    public void handleUpdatedInputFormat(InputFormat inputFormat) {

        // The cached mode is set before the base class handles the format, so it already reflects
        // the new mode while that call runs.
        tiltSensorMode = TiltSensorMode.fromInteger(inputFormat.getMode());
        super.handleUpdatedInputFormat(inputFormat);
    }


    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String getServiceName() {
        return SERVICE_TILT_SENSOR_NAME;
    }
}
