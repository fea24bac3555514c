/*
 * Drives a motor service by sending signed power values through IO and remembering the last power
 * and direction sent. The public commands (run, brake and drift) all go through sendPower.
 * sendPower writes the power, adds a firmware-dependent offset for ordinary speeds, records the
 * value, and feeds it back through handleUpdatedValueData so that value listeners see what was
 * sent. The getters work only from that remembered state, not from anything read back from the
 * motor.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Motor extends LegoService {

    /**
     * Drift (0) and brake (127) are special power codes sent unchanged. Ordinary speeds are
     * clamped to at most 100, so they never collide with the brake code.
     */
    public static final int MOTOR_POWER_DRIFT = 0;
    public static final int MOTOR_POWER_BRAKE = 127;
    public static final int MOTOR_MIN_SPEED = 1;
    public static final int MOTOR_MAX_SPEED = 100;
    public static final int MOTOR_POWER_OFFSET = 35;
    private static final String SERVICE_MOTOR_NAME = "Motor";

    /**
     * Motor direction, as last set by run, brake or drift.
     */
    public enum MotorDirection {
        MOTOR_DIRECTION_DRIFTING(0),
        MOTOR_DIRECTION_LEFT(1),
        MOTOR_DIRECTION_RIGHT(2),
        MOTOR_DIRECTION_BRAKING(3);

        private int value;

        MotorDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unexpected value logs a warning and maps to DRIFTING, so callers always get a
         * direction.
         */
        public static MotorDirection fromInteger(int value) {
            switch (value) {
                case 0:
                    return MOTOR_DIRECTION_DRIFTING;
                case 1:
                    return MOTOR_DIRECTION_LEFT;
                case 2:
                    return MOTOR_DIRECTION_RIGHT;
                case 3:
                    return MOTOR_DIRECTION_BRAKING;
                default:
                    LDSDKLogger.w(String.format("Reached default case when trying to determine MotorDirection for value: %s " +
                            "direction set to %s", value, MOTOR_DIRECTION_DRIFTING.name()));
                    return MOTOR_DIRECTION_DRIFTING;
            }
        }
    }

    public static Motor createService(ConnectInfo pConnectInfo, IO pIo) {
        return new Motor(pConnectInfo, pIo);
    }

    /**
     * Null until the first call to run, brake or drift.
     */
    private MotorDirection direction;
    /**
     * Signed: negative when the last run was LEFT. For example, run(LEFT, 60) stores -60.
     */
    private int mostRecentSendPower;

    protected Motor(ConnectInfo pConnectInfo, IO pIo) {
        super(pConnectInfo, pIo);
    }

    /**
     * Returns the magnitude, so -60 gives 60. Both special codes give 0.
     */
    public int getPower() {
        if (mostRecentSendPower == MOTOR_POWER_BRAKE || mostRecentSendPower == MOTOR_POWER_DRIFT)
            return 0;
        else
            return Math.abs(mostRecentSendPower);
    }

    public MotorDirection getDirection() {
        return direction;
    }

    public boolean isBraking() {
        return mostRecentSendPower == MOTOR_POWER_BRAKE;
    }

    public boolean isDrifting() {
        return mostRecentSendPower == MOTOR_POWER_DRIFT;
    }

    /**
     * A power of 0 is routed to drift, which records the DRIFTING direction instead of the
     * requested one.
     */
    public void run(MotorDirection pDirection, int pPower) {
        if (pPower == MOTOR_POWER_DRIFT)
            drift();
        else {
            sendPower(convertUnsignedMotorPowerToSigned(pPower, pDirection));
            direction = pDirection;
        }
    }

    public void brake() {
        sendPower(MOTOR_POWER_BRAKE);
        direction = MotorDirection.MOTOR_DIRECTION_BRAKING;
    }

    public void drift() {
        sendPower(MOTOR_POWER_DRIFT);
        direction = MotorDirection.MOTOR_DIRECTION_DRIFTING;
    }

    private void sendPower(int power) {
        LDSDKLogger.d(String.format("Setting motor power %d for connectID %d", power, connectInfo.getConnectId()));
        // The special codes are written without an offset. The offset applies only to ordinary
        // speeds.
        if (power == MOTOR_POWER_BRAKE || power == MOTOR_POWER_DRIFT) {
            io.writeMotorPower(power, connectInfo.getConnectId());
        }
        else {
            int offset = 0;
            // A null anywhere in the device, device info or firmware chain ends in the catch,
            // leaving the offset at 0.
            try {
                if (getDevice().getDeviceInfo().getFirmwareRevision().getMajorVersion() >= 1)
                    offset = MOTOR_POWER_OFFSET;
            } catch (NullPointerException e) {
                // Device info not available; send without offset
            }

            io.writeMotorPower(power, offset, connectInfo.getConnectId());
        }
        mostRecentSendPower = power;
        try {
            // The sent power is encoded as a 4-byte little-endian int. For example, -60 becomes C4
            // FF FF FF, which then reaches value-data listeners.
            handleUpdatedValueData(ByteBuffer.allocate(4).order( ByteOrder.LITTLE_ENDIAN ).putInt(mostRecentSendPower).array());
        } catch (LDSDKError e) {
            LDSDKLogger.e(e.getMessage());
        }
    }

    /**
     * Clamps only the upper end and then applies the sign for LEFT. For example, run(LEFT, 150)
     * sends -100, and a requested 127 becomes 100 rather than the brake code.
     */
    private int convertUnsignedMotorPowerToSigned(int pMotorPowerUnsigned, MotorDirection pDirection) {
        int motorPower = pMotorPowerUnsigned;
        if (motorPower >= Motor.MOTOR_MAX_SPEED)
            motorPower = Motor.MOTOR_MAX_SPEED;
        return (pDirection == MotorDirection.MOTOR_DIRECTION_LEFT) ? -motorPower : motorPower;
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
        return SERVICE_MOTOR_NAME;
    }
}
