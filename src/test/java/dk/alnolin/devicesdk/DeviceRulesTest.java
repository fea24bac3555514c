/*
 * Checks rules the SDK applies to what it receives and exposes. These cover which scan records
 * make a hub appear, how signal strength is smoothed, that a repeated attach is dropped, the motor
 * command for old firmware, how values are split by data format, colour serialization, and service
 * lookup through the wrapper. Scan records are handed straight to the scan callbacks on the
 * Robolectric adapter, so they bypass the hub's own advertise.
 */
package dk.alnolin.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;

import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.services.Motor;
import dk.alnolin.devicesdk.services.TiltSensor;
import dk.alnolin.devicesdk.unity.WrapperSerialization;

import hubstandin.HubStandIn;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeviceRulesTest extends HubFixture {

    /**
     * Gives the same record to every scan callback registered on the adapter, then drains the main
     * looper so the manager's posted work runs before the test checks anything.
     */
    private void scanRecord(int rssi, byte... record) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(HubStandIn.scanningAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(hub.device, rssi, record);
        }
        idle();
    }

    /**
     * Builds a record of the given length: two header bytes, then as many bytes of the fixed
     * 16-byte array as fit. A length of 12 keeps only 10 of them and a length of 18 keeps all 16.
     * Any bytes left unwritten stay 0.
     */
    private static byte[] deviceServiceUuidStructure(int length) {
        byte[] structure = new byte[length];
        structure[0] = 17;
        structure[1] = 0x07;
        byte[] uuid = {0x23, (byte) 0xD1, (byte) 0xBC, (byte) 0xEA, 0x5F, 0x78, 0x23, 0x15, (byte) 0xDE, (byte) 0xEF, 0x12, 0x12, 0x23, 0x15, 0x00, 0x00};
        System.arraycopy(uuid, 0, structure, 2, Math.min(16, length - 2));
        return structure;
    }

    @Test
    public void scannerKeepsOnlyHubsThatAdvertiseTheDeviceServiceInFull() {
        // The cut-short structure is dropped, so no device exists for the hub.
        scanRecord(-50, deviceServiceUuidStructure(12));
        assertNull(device(hub));

        // The full structure, padded with zeros to 62 bytes, makes the hub appear, and this is its
        // only event.
        scanRecord(-50, Arrays.copyOf(deviceServiceUuidStructure(18), 62));
        assertEquals(Collections.singletonList("appeared"), events.list);
    }

    @Test
    public void signalIsTheMedianOfTheLastTenSamples() {
        hub.advertise(-90);
        for (int rssi : new int[]{-80, -70, -60, -55}) {
            hub.advertise(rssi);
        }
        LegoBluetoothDevice device = (LegoBluetoothDevice) device(hub);
        assertEquals(-60, device.getRSSIValue());

        // Ten samples of -40 push every earlier sample out of the window, so the reading becomes
        // exactly -40.
        for (int i = 0; i < 10; i++) {
            hub.advertise(-40);
        }
        assertEquals(-40, device.getRSSIValue());
    }

    @Test
    public void repeatedAttachIsDropped() {
        hub.attach(1, 0, 0x01);
        LegoDevice device = connect(hub);
        hub.attach(1, 0, 0x01);
        idle();

        // The hub attaches port 1 both before and after the connect, yet the device holds one
        // service.
        assertEquals(1, device.getServices().size());
    }

    @Test
    public void motorPowerBeforeFirmwareOneIsSentWithoutOffset() {
        hub.firmwareRevision = "0.9.0.0";
        hub.attach(1, 0, 0x01);
        Motor motor = service(connect(hub), 1);
        motor.run(Motor.MotorDirection.MOTOR_DIRECTION_RIGHT, 50);
        idle();
        // Before firmware 1.0 the power of 50 is sent unchanged as the last byte, 0x32.
        assertEquals("01010132", hex(lastOutputCommand()));
    }

    @Test
    public void valuesAreSplitByTheDataFormatOfModeAndUnit() {
        hub.attach(2, 1, 0x22);
        TiltSensor tilt = service(connect(hub), 2);
        // In mode 0 with raw units the test expects two one-byte numbers: 0xFF reads as -1 and 20
        // reads as 20.
        tilt.handleUpdatedInputFormat(InputFormat.inputFormat(2, tilt.getConnectInfo().getType(), 0, 1, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, true));

        tilt.handleUpdatedValueData(new byte[]{(byte) 0xFF, 20});
        assertEquals(Arrays.asList((byte) -1, (byte) 20), tilt.getNumbersFromValueDataSet());
        // Three bytes do not fit that format's length, so the list is empty and
        // getNumberFromValueData returns null.
        tilt.handleUpdatedValueData(new byte[]{1, 2, 3});
        assertEquals(Collections.emptyList(), tilt.getNumbersFromValueDataSet());
        assertNull(tilt.getNumberFromValueData());

        tilt.handleUpdatedInputFormat(InputFormat.inputFormat(2, tilt.getConnectInfo().getType(), 3, 1, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, true));
        // In mode 3 with raw units, the one-byte value yields no numbers.
        tilt.handleUpdatedValueData(new byte[]{1});
        assertEquals(Collections.emptyList(), tilt.getNumbersFromValueDataSet());

        // The bytes 0xFE and 0xFF read little-endian as the short 0xFFFE, which is -2. Three bytes
        // give no integer and two bytes give no float.
        assertEquals(Integer.valueOf(-2), tilt.getIntegerFromData(new byte[]{(byte) 0xFE, (byte) 0xFF}));
        assertNull(tilt.getIntegerFromData(new byte[3]));
        assertNull(tilt.getFloatFromData(new byte[2]));
    }

    @Test
    public void coloursSurviveSerializationAndIncompleteOnesAreRefused() {
        WrapperSerialization serialization = new WrapperSerialization();
        int color = Color.argb(255, 51, 0, 255);
        // A colour with alpha 255 survives the round trip through the serialized map.
        assertEquals(color, serialization.deserializeColor(serialization.serializeColor(color)));

        Map<String, Object> noAlpha = new HashMap<>(serialization.serializeColor(color));
        // A map without its A entry must be refused with IllegalArgumentException.
        noAlpha.remove("A");
        try {
            serialization.deserializeColor(noAlpha);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void findServiceTellsUnknownAndMalformedIdsApart() {
        hub.attach(1, 0, 0x01);
        connect(hub);
        dk.alnolin.devicesdk.unity.LegoDeviceManagerWrapperImpl wrapper = dk.alnolin.devicesdk.unity.LegoDeviceManagerWrapperImpl.getInstance();
        String address = hub.device.getAddress();

        assertTrue(wrapper.findService(address, "1") instanceof Motor);
        // A well-formed id with no attached service gives null, as does an unknown address even
        // when its id is malformed.
        assertNull(wrapper.findService(address, "9"));
        assertNull(wrapper.findService("00:00:00:00:00:00", "x"));
        try {
            // A malformed id on a known device is expected to throw LDSDKError with
            // INTERNAL_ERROR.
            wrapper.findService(address, "x");
            fail();
        } catch (LDSDKError error) {
            assertEquals(LDSDKError.ErrorCode.INTERNAL_ERROR, error.getErrorCode());
        }
    }
}
