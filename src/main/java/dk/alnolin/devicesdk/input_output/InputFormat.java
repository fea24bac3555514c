/*
 * Describes how an input on a device reports values: its connect id, type, mode, delta interval,
 * unit, and whether notifications are on. An instance is either decoded from an 11-byte package
 * received from the device or built locally with the static factory. The inputFormatBySetting
 * methods never change an instance; each returns a new copy with one setting replaced.
 * writeFormatData encodes the settable fields into the eight-byte payload that
 * InputCommand.commandWriteInputFormat sends, with the connect id carried in that command's
 * header.
 */
package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InputFormat {

    /**
     * The payload written by writeFormatData is type, mode, a four-byte delta interval, unit and
     * notification flag, so 1+1+4+1+1 = 8 bytes.
     */
    private static final int FORMAT_DATA_SIZE = 8;
    /**
     * The decoded package is revision, connect id, type, mode, a four-byte delta interval, unit,
     * notification flag and number of bytes, so 4+4+3 = 11 bytes.
     */
    public static final int INPUT_FORMAT_PACKAGE_SIZE = 11;

    public enum InputFormatUnit {
        INPUT_FORMAT_UNIT_RAW(0),
        INPUT_FORMAT_UNIT_PERCENTAGE(1),
        INPUT_FORMAT_UNIT_SI(2),
        INPUT_FORMAT_UNIT_UNKNOWN(3);

        private int value;

        InputFormatUnit(int value) { this.value = value; }

        public int getValue() { return value; }

        /**
         * Maps a raw unit number to the enum; 3 and any unlisted value, including negative ones,
         * become UNKNOWN.
         */
        public static InputFormatUnit fromInteger(int value) {

            switch(value) {
                case 0: { return INPUT_FORMAT_UNIT_RAW; }
                case 1: { return INPUT_FORMAT_UNIT_PERCENTAGE; }
                case 2: { return INPUT_FORMAT_UNIT_SI; }
                default: {
                    return INPUT_FORMAT_UNIT_UNKNOWN;
                }
            }
        }

        @Override
        public String toString() {

            // Switches on the stored value, so UNKNOWN prints as "?".
            switch(value) {
                case 0: { return "RAW"; }
                case 1: { return "%"; }
                case 2: { return "SI"; }
                default: return "?";
            }
        }
    }

    int revision;
    int connectId;
    int typeId;
    int mode;
    long deltaInterval;
    /**
     * Kept as the raw number rather than the enum, so getUnit converts it on each call while
     * writeFormatData sends the number exactly as received.
     */
    int unit;
    boolean notificationsEnabled;
    int numberOfBytes;

    public static InputFormat inputFormat(int connectId, ConnectInfo.IOType ioType, int mode, int deltaInterval,
                                          InputFormatUnit unit, boolean notificationsEnabled) {
        return new InputFormat(connectId, ioType.getValue(), mode, deltaInterval, unit.getValue(), notificationsEnabled);
    }

    public static InputFormat inputFormat(byte[] data) {

        // Null or wrong-length data is logged and answered with null instead of an exception, so
        // callers must check the result for null.
        if(data == null) {
            LDSDKLogger.e("Cannot instantiate InputFormat with null data");
            return null;
        } else if(data.length != INPUT_FORMAT_PACKAGE_SIZE) {
            LDSDKLogger.e(String.format("Cannot create InputFormat from package with size %d, expected size to be %d", data.length, INPUT_FORMAT_PACKAGE_SIZE));
            return null;
        }

        return new InputFormat(data);
    }

    private InputFormat(byte[] data) {

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        // Single-byte fields are read with get(), which is signed, so a byte of 0x80 or above
        // becomes negative; for example, 0xFF gives -1.
        revision = buffer.get();
        connectId = buffer.get();
        typeId = buffer.get();
        mode = buffer.get();
        deltaInterval = ByteUtils.getUnsignedInt(buffer);
        unit = buffer.get();
        // Only a flag byte of exactly 1 counts as enabled; 2 or 0xFF read as disabled.
        notificationsEnabled = (buffer.get() == 1);
        numberOfBytes = buffer.get();
    }

    /**
     * Leaves revision and numberOfBytes at 0, because only decoding a package sets them.
     */
    private InputFormat(int connectId, int typeId, int mode, long deltaInterval, int unit, boolean notificationsEnabled) {

        this.connectId = connectId;
        this.typeId = typeId;
        this.mode = mode;
        this.deltaInterval = deltaInterval;
        this.unit = unit;
        this.notificationsEnabled = notificationsEnabled;
    }

    /**
     * The copy keeps every field except revision and numberOfBytes, which fall back to 0, so a
     * copy of a decoded format may not equal the original even when the setting is unchanged.
     */
    public InputFormat inputFormatBySettingMode(int mode) {
        return new InputFormat(connectId, typeId, mode, deltaInterval, unit, notificationsEnabled);
    }

    public InputFormat inputFormatBySettingModeAndUnit(int mode, InputFormatUnit unit){
        return new InputFormat(connectId, typeId, mode, deltaInterval, unit.getValue(), notificationsEnabled);
    }

    public InputFormat inputFormatBySettingDeltaInterval(byte deltaInterval) {
        return new InputFormat(connectId, typeId, mode, deltaInterval, unit, notificationsEnabled);
    }

    public InputFormat inputFormatBySettingNotificationsEnabled(boolean enabled) {
        return new InputFormat(connectId, typeId, mode, deltaInterval, unit, enabled);
    }

    public int getRevision() {
        return revision;
    }

    public int getConnectId() {
        return connectId;
    }

    public ConnectInfo.IOType getType() {
        // Converts on each call; how an unknown type id maps is up to IOType.fromInteger.
        return ConnectInfo.IOType.fromInteger(typeId);
    }

    public int getMode() {
        return mode;
    }

    public long getDeltaInterval() {
        return deltaInterval;
    }

    public InputFormatUnit getUnit() {
        return InputFormatUnit.fromInteger(unit);
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public int getNumberOfBytes() {
        return numberOfBytes;
    }

    /**
     * Leaves out revision, connect id and numberOfBytes; the connect id travels in the
     * InputCommand header instead.
     */
    public byte[] writeFormatData() {

        ByteBuffer buffer = ByteBuffer.allocate(FORMAT_DATA_SIZE).order(ByteOrder.LITTLE_ENDIAN);

        ByteUtils.putUnsignedByte(buffer, typeId);
        ByteUtils.putUnsignedByte(buffer, mode);
        ByteUtils.putUnsignedInt(buffer, deltaInterval);
        ByteUtils.putUnsignedByte(buffer, unit);
        ByteUtils.putUnsignedByte(buffer, notificationsEnabled ? 1 : 0);

        return buffer.array();
    }

    @Override
    public String toString() {
        return "InputFormat{" +
                "revision=" + revision +
                ", connectId=" + connectId +
                ", typeId=" + typeId +
                ", mode=" + mode +
                ", deltaInterval=" + deltaInterval +
                ", unit=" + unit +
                ", notificationsEnabled=" + notificationsEnabled +
                ", numberOfBytes=" + numberOfBytes +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InputFormat that = (InputFormat) o;

        // Compares all eight fields, including revision and numberOfBytes, so a locally built
        // format and the device's decoded copy of it can differ.
        if (connectId != that.connectId) return false;
        if (deltaInterval != that.deltaInterval) return false;
        if (mode != that.mode) return false;
        if (notificationsEnabled != that.notificationsEnabled) return false;
        if (numberOfBytes != that.numberOfBytes) return false;
        if (revision != that.revision) return false;
        if (typeId != that.typeId) return false;
        return unit == that.unit;

    }

    @Override
    public int hashCode() {
        int result = revision;
        result = 31 * result + connectId;
        result = 31 * result + typeId;
        result = 31 * result + mode;
        // Folds the 64-bit delta interval into an int the same way Long.hashCode does.
        result = 31 * result + (int) (deltaInterval ^ (deltaInterval >>> 32));
        result = 31 * result + unit;
        result = 31 * result + (notificationsEnabled ? 1 : 0);
        result = 31 * result + numberOfBytes;
        return result;
    }
}
