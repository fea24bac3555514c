/*
 * Describes one I/O attached to a hub: its connect id, hub index, raw numeric type code and
 * optional hardware and firmware revisions. The nested IOType enum maps type codes to named kinds
 * and treats any unlisted code as generic. The constructor builds a list of every known code,
 * which getTypeEnum checks before converting the raw code. Equality and hashing cover all five
 * stored values, with null revisions allowed.
 */
package dk.alnolin.devicesdk.device;

import java.util.ArrayList;
import java.util.List;

public class ConnectInfo {

    /**
     * Each constant carries the numeric code used on the wire; fromInteger is the reverse mapping.
     */
    public enum IOType {
        IO_TYPE_MOTOR(0x01),
        IO_TYPE_VOLTAGE(0x14), // voltage
        IO_TYPE_CURRENT(0x15), // current
        IO_TYPE_PIEZO_TONE_PLAYER(0x16),
        IO_TYPE_RGB_LIGHT(0x17),
        IO_TYPE_TILT_SENSOR(0x22),
        IO_TYPE_MOTION_SENSOR(0x23),
        IO_TYPE_GENERIC(0x00);

        private int value;

        IOType(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes outside the listed seven fall to IO_TYPE_GENERIC, so 0x30 and 0x00 both give
         * IO_TYPE_GENERIC.
         */
        public static IOType fromInteger(int i) {
            switch (i) {
                case 0x01:
                    return IO_TYPE_MOTOR;
                case 0x14:
                    return IO_TYPE_VOLTAGE;
                case 0x15:
                    return IO_TYPE_CURRENT;
                case 0x16:
                    return IO_TYPE_PIEZO_TONE_PLAYER;
                case 0x17:
                    return IO_TYPE_RGB_LIGHT;
                case 0x22:
                    return IO_TYPE_TILT_SENSOR;
                case 0x23:
                    return IO_TYPE_MOTION_SENSOR;
                default:
                    return IO_TYPE_GENERIC;
            }
        }
    }

    private int connectId;
    private int hubIndex;
    /**
     * Kept as the raw int, so an unknown code still counts in equals, hashCode and toString while
     * the getters report it as generic.
     */
    private int type;
    private List<Integer> validTypes;
    private Revision hardwareVersion;
    private Revision firmwareVersion;

    public ConnectInfo(int connectId, int hubIndex, int type, Revision hardwareVersion, Revision firmwareVersion) {
        this.connectId = connectId;
        this.hubIndex = hubIndex;
        this.type = type;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;

        populateValidTypes();
    }

    /**
     * Convenience form that stores the enum's code and leaves both revisions null.
     */
    public ConnectInfo(int connectId, int hubIndex, IOType type) {
        this(connectId, hubIndex, type.getValue(), null, null);
    }

    /**
     * Switching on the constant IO_TYPE_MOTOR enters the first case and falls through all the
     * others, so validTypes ends up holding all eight codes in declaration order on every
     * instance.
     */
    private void populateValidTypes() {
        validTypes = new ArrayList<>();
        switch(IOType.IO_TYPE_MOTOR) // intentional trickle down
        {
            case IO_TYPE_MOTOR: {
                validTypes.add(IOType.IO_TYPE_MOTOR.getValue());
            }
            case IO_TYPE_VOLTAGE: {
                validTypes.add(IOType.IO_TYPE_VOLTAGE.getValue());
            }
            case IO_TYPE_CURRENT: {
                validTypes.add(IOType.IO_TYPE_CURRENT.getValue());
            }
            case IO_TYPE_PIEZO_TONE_PLAYER: {
                validTypes.add(IOType.IO_TYPE_PIEZO_TONE_PLAYER.getValue());
            }
            case IO_TYPE_RGB_LIGHT: {
                validTypes.add(IOType.IO_TYPE_RGB_LIGHT.getValue());
            }
            case IO_TYPE_TILT_SENSOR: {
                validTypes.add(IOType.IO_TYPE_TILT_SENSOR.getValue());
            }
            case IO_TYPE_MOTION_SENSOR: {
                validTypes.add(IOType.IO_TYPE_MOTION_SENSOR.getValue());
            }
            case IO_TYPE_GENERIC: {
                validTypes.add(IOType.IO_TYPE_GENERIC.getValue());
            }
        }
    }

    public int getConnectId() {
        return connectId;
    }

    public int getHubIndex() {
        return hubIndex;
    }

    /**
     * Gives the same answer as getTypeEnum, since validTypes holds every code fromInteger names
     * and both paths turn other codes into IO_TYPE_GENERIC.
     */
    public IOType getType() {
        return IOType.fromInteger(type);
    }

    public Revision getHardwareVersion() {
        return hardwareVersion;
    }

    public Revision getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Uses the enum constant's name, so a raw type of 0x17 yields "IO_TYPE_RGB_LIGHT" and an
     * unknown code yields "IO_TYPE_GENERIC".
     */
    public String getTypeString() {
        return getTypeEnum().name();
    }

    public IOType getTypeEnum() {
        // The int is autoboxed and compared with Integer.equals against the listed codes.
        if(validTypes.contains(type)) {
            return IOType.fromInteger(type);
        }
        else {
            return IOType.IO_TYPE_GENERIC;
        }
    }

    @Override
    public String toString() {
        return "ConnectInfo{" +
                ", connectId=" + connectId +
                ", hubIndex=" + hubIndex +
                ", type=" + type +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectInfo that = (ConnectInfo) o;

        // Compares the raw type code, not the mapped enum, so two unknown codes that both map to
        // generic are still unequal.
        if (connectId != that.connectId) return false;
        if (hubIndex != that.hubIndex) return false;
        if (type != that.type) return false;
        if (firmwareVersion != null ? !firmwareVersion.equals(that.firmwareVersion) : that.firmwareVersion != null)
            return false;
        if (hardwareVersion != null ? !hardwareVersion.equals(that.hardwareVersion) : that.hardwareVersion != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with the usual multiplier of 31, keeping equal
        // objects on equal hashes.
        int result = connectId;
        result = 31 * result + hubIndex;
        result = 31 * result + type;
        result = 31 * result + (hardwareVersion != null ? hardwareVersion.hashCode() : 0);
        result = 31 * result + (firmwareVersion != null ? firmwareVersion.hashCode() : 0);
        return result;
    }
}
