/*
 * Checks the SDK's byte-level rules without a hub: revisions from text and bytes, reading an input
 * format package, the bytes of input and output commands, and parsing of Bluetooth LE
 * advertisement records. Robolectric supplies the Android classes, such as ParcelUuid, that these
 * calls use.
 */
package dk.alnolin.devicesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;

import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.input_output.InputCommand;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.OutputCommand;
import dk.alnolin.devicesdk.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    private static String hex(byte[] bytes) {
        return ByteUtils.toHexString(bytes);
    }

    @Test
    public void revisionsComeFromTextAndBytes() {
        assertEquals("1.0.6.0", Revision.createFromString("1.0.6.0").toString());
        assertEquals("2.1.0.0", Revision.createFromString("2.1").toString());
        assertEquals("0.0.0.0", Revision.createFromString("v1.2").toString());
        // Bytes are read signed, so 0xFF gives -1; a single byte fills only the first part.
        assertEquals("1.2.3.-1", Revision.createFromData(new byte[]{1, 2, 3, (byte) 0xFF}).toString());
        assertEquals("5.0.0.0", Revision.createFromData(new byte[]{5}).toString());
    }

    @Test
    public void inputFormatIsReadOnlyFromAnElevenBytePackage() {
        // Any length other than eleven, and null, gives null instead of a format.
        assertNull(InputFormat.inputFormat(new byte[10]));
        assertNull(InputFormat.inputFormat((byte[]) null));

        InputFormat format = InputFormat.inputFormat(new byte[]{1, 6, 0x17, 1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 2, 1, 3});
        assertEquals(6, format.getConnectId());
        assertEquals(ConnectInfo.IOType.IO_TYPE_RGB_LIGHT, format.getType());
        // The four 0xFF bytes are read unsigned: 4294967295, not -1.
        assertEquals(4294967295L, format.getDeltaInterval());
        assertEquals(InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, format.getUnit());
        assertEquals(3, format.getNumberOfBytes());
    }

    @Test
    public void commandPacketsHaveTheirHeaders() {
        InputFormat format = InputFormat.inputFormat(2, ConnectInfo.IOType.IO_TYPE_TILT_SENSOR, 1, 300, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, true);
        // After the two-byte prefix come connect id 02, type 22, mode 01, interval 300 as
        // little-endian 2C 01 00 00, unit 02 and the notification flag 01; unit byte 2 is the same
        // one read as SI above.
        assertEquals("01020222012C0100000201", hex(InputCommand.commandWriteInputFormat(format, 2).getData()));
        assertEquals("010102", hex(InputCommand.commandReadInputFormatForConnectId(2).getData()));
        assertEquals("000101", hex(InputCommand.commandReadValueForConnectId(1).getData()));
        assertEquals("030503AABBCC", hex(OutputCommand.commandWithDirectWriteThroughData(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC}, 3).getData()));
    }

    @Test
    public void scanRecordKeepsWhatPrecedesTruncatedOrPaddedData() {
        // AD structures: name 'Hu' (type 0x08), 16-bit service data for 0x1523 stored
        // little-endian, manufacturer 0x0397 with value 9, then zero padding before a name field
        // that claims four bytes with two left; the name stays 'Hu'.
        byte[] record = {3, 0x08, 'H', 'u', 7, 0x16, 0x23, 0x15, 1, 2, 3, 4, 4, (byte) 0xFF, (byte) 0x97, 0x03, 9, 0, 0, 4, 0x09, 'X'};
        ScanRecord scanRecord = ScanRecord.parseFromBytes(record);
        assertEquals("Hu", scanRecord.getDeviceName());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, scanRecord.getServiceData(ParcelUuid.fromString("00001523-0000-1000-8000-00805f9b34fb")));
        assertArrayEquals(new byte[]{9}, scanRecord.getManufacturerSpecificData().get(0x0397));

        // The 0x21 field claims nine bytes but only two follow, so the name before it survives and
        // no manufacturer data is reported.
        ScanRecord truncated = ScanRecord.parseFromBytes(new byte[]{3, 0x09, 'A', 'B', 9, 0x21, 1, 2});
        assertEquals("AB", truncated.getDeviceName());
        assertNull(truncated.getManufacturerSpecificData());
    }

    @Test
    public void scanRecordReads128BitServiceDataUuids() {
        byte[] record = new byte[19];
        record[0] = 18;
        record[1] = 0x21;
        for (int i = 0; i < 16; i++) {
            // Length 18 covers type, 16-byte UUID and one data byte; the UUID is stored
            // little-endian, so bytes 15 down to 0 read back as 00010203-...-0e0f.
            record[2 + i] = (byte) (15 - i);
        }
        record[18] = 42;
        assertArrayEquals(new byte[]{42}, ScanRecord.parseFromBytes(record).getServiceData(ParcelUuid.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f")));
    }
}
