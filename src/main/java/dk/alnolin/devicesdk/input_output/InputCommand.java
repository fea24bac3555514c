/*
 * Builds the byte packet for an input request: a three-byte header of command id, command type
 * (read or write) and connect id, followed by an optional payload. Read requests carry no payload.
 * Writing an input format appends the eight bytes from InputFormat.writeFormatData, which gives an
 * 11-byte packet.
 */
package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InputCommand {

    private static final int COMMAND_ID_INPUT_VALUE = 0x00;
    private static final int COMMAND_ID_INPUT_FORMAT = 0x01;

    private static final int COMMAND_TYPE_READ = 0x01;
    private static final int COMMAND_TYPE_WRITE = 0x02;

    /**
     * The constructor writes exactly three header bytes before the payload, and the buffer size is
     * computed from this value.
     */
    private static final int HEADER_SIZE = 3;     // Don't change this!

    private final byte[] data;

    public static InputCommand commandWriteInputFormat(InputFormat inputFormat, int connectId) {

        return new InputCommand(COMMAND_ID_INPUT_FORMAT, COMMAND_TYPE_WRITE, connectId, inputFormat.writeFormatData());
    }

    public static InputCommand commandReadInputFormatForConnectId(int connectId) {

        return new InputCommand(COMMAND_ID_INPUT_FORMAT, COMMAND_TYPE_READ, connectId, new byte[0]);
    }

    public static InputCommand commandReadValueForConnectId(int connectId) {

        return new InputCommand(COMMAND_ID_INPUT_VALUE, COMMAND_TYPE_READ, connectId, new byte[0]);
    }

    private InputCommand(int commandId, int commandType, int connectId, byte[] payload) {

        // The buffer is allocated to the exact length, so the backing array returned by array()
        // has no unused bytes.
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + payload.length).order(ByteOrder.LITTLE_ENDIAN);

        ByteUtils.putUnsignedByte(buffer, commandId);
        ByteUtils.putUnsignedByte(buffer, commandType);
        ByteUtils.putUnsignedByte(buffer, connectId);
        buffer.put(payload);

        data = buffer.array();
    }

    public byte[] getData() {
        // Returns a copy, so callers cannot change the stored packet.
        return data == null ? null : data.clone();
    }
}
