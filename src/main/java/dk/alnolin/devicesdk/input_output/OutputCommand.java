/*
 * Builds the byte packet for an output action: a three-byte header of connect id, command id and
 * payload length, followed by the payload. Each static factory encodes the payload for one action:
 * motor power, starting or stopping a piezo tone, an RGB colour, a colour index, or raw
 * pass-through data. The private constructor then adds the header. The header order differs from
 * InputCommand, which puts the command id first.
 */
package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OutputCommand {

    private static final byte WRITE_MOTOR_POWER_COMMAND_ID = 0x01;
    private static final byte PLAY_PIEZO_TONE_COMMAND_ID = 0x02;
    private static final byte STOP_PIEZO_TONE_COMMAND_ID = 0x03;
    private static final byte WRITE_RGB_COMMAND_ID = 0x04;
    private static final byte WRITE_DIRECT_ID = 0x05;
    /**
     * The constructor writes the header into indices 0 to 2, so copying the payload starts at this
     * offset.
     */
    private static final byte HEADER_SIZE = 3;     // Don't change this!

    public static final int COMMAND_PAYLOAD_SIZE_RGB_LIGHT = 3;
    public static final int COMMAND_PAYLOAD_SIZE_PIEZO = 4;

    private final byte[] data;

    public static OutputCommand commandWriteMotorPower(int power, int connectId) {
        return new OutputCommand(connectId, WRITE_MOTOR_POWER_COMMAND_ID, ByteUtils.byteArrayFromByte(power));
    }

    public static OutputCommand commandWritePiezoToneFrequency(int frequencyHz, int durationMs, int connectId) {

        ByteBuffer buffer = ByteBuffer.allocate(COMMAND_PAYLOAD_SIZE_PIEZO).order(ByteOrder.LITTLE_ENDIAN);
        // Frequency and duration are each written as a two-byte unsigned field, which together
        // fill the four-byte payload; values above 65535 do not fit.
        ByteUtils.putUnsignedShort(buffer, frequencyHz);
        ByteUtils.putUnsignedShort(buffer, durationMs);

        return new OutputCommand(connectId, PLAY_PIEZO_TONE_COMMAND_ID, buffer.array());
    }

    public static OutputCommand commandWritePiezoToneStopForConnectId(int connectId) {
        return new OutputCommand(connectId, STOP_PIEZO_TONE_COMMAND_ID, new byte[0]);
    }

    public static OutputCommand commandWriteRGBLight(int red, int green, int blue, int connectId) {

        ByteBuffer buffer = ByteBuffer.allocate(COMMAND_PAYLOAD_SIZE_RGB_LIGHT).order(ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putUnsignedByte(buffer, red);
        ByteUtils.putUnsignedByte(buffer, green);
        ByteUtils.putUnsignedByte(buffer, blue);

        return new OutputCommand(connectId, WRITE_RGB_COMMAND_ID, buffer.array());
    }

    /**
     * Uses the same command id as the RGB colour; only the payload length in the header, 1 here
     * against 3, tells an index from a colour.
     */
    public static OutputCommand commandWriteRGBLightIndex(int index, int connectId) {

        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putUnsignedByte(buffer, index);

        return new OutputCommand(connectId, WRITE_RGB_COMMAND_ID, buffer.array());
    }

    /**
     * The given bytes become the payload unchanged; the constructor copies them into a new array
     * instead of keeping the caller's array.
     */
    public static OutputCommand commandWithDirectWriteThroughData(byte[] data, int connectId) {
        return new OutputCommand(connectId, WRITE_DIRECT_ID, data);
    }

    private OutputCommand(int connectId, int commandId, byte[] payload) {

        byte[] commandData = new byte[HEADER_SIZE + payload.length];
        // Copy positions: the payload lands right after the header, so a three-byte RGB payload
        // fills indices 3 to 5 of a six-byte packet.
        int commandDataIndex = HEADER_SIZE;
        int payloadIndex = 0;

        commandData[0] = (byte) connectId;
        commandData[1] = (byte) commandId;
        // The length is cast to one byte, so a payload of 256 bytes or more wraps around; 256
        // records 0.
        commandData[2] = (byte) payload.length;     // size of data package

        // Write the payload
        while(commandDataIndex < HEADER_SIZE + payload.length) {
            commandData[commandDataIndex] = payload[payloadIndex];
            commandDataIndex++;
            payloadIndex++;
        }

        data = commandData;
    }

    public byte[] getData() {
        // Returns a copy, so callers cannot change the stored packet.
        return data.clone();
    }
}
