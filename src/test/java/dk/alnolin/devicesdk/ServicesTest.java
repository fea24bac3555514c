/*
 * Drives each service type on a connected HubStandIn hub and checks the bytes each service writes,
 * read back as hex from the hub's output commands, and the events raised when the hub sends
 * readings or formats. Output commands share a layout: connect id, a byte that differs per
 * command, a byte equal to the payload length, then the payload. eventsAfter clears the event
 * list, runs an action and idles the main looper, so each assertion sees only that action's
 * events.
 */
package dk.alnolin.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.services.GenericService;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.MotionSensor;
import dk.alnolin.devicesdk.services.Motor;
import dk.alnolin.devicesdk.services.PiezoTonePlayer;
import dk.alnolin.devicesdk.services.RGBLight;
import dk.alnolin.devicesdk.services.TiltSensor;

import hubstandin.HubStandIn;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServicesTest extends HubFixture {

    private static byte[] floats(float... values) {
        // Four little-endian bytes per float, the form in which the readings below are sent.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    private List<String> outputCommands() {
        List<String> commands = new ArrayList<>();
        for (byte[] command : hub.outputCommands) {
            commands.add(hex(command));
        }
        return commands;
    }

    private List<String> eventsAfter(Runnable action) {
        // Cleared first so earlier events do not leak in; the returned copy stays intact when the
        // next call clears the list again.
        events.list.clear();
        action.run();
        idle();
        return new ArrayList<>(events.list);
    }

    @Test
    public void attachedIOsBecomeServicesAndDetachedOnesGo() {
        hub.attach(1, 0, 0x01);
        hub.attach(6, 50, 0x17);
        LegoDevice device = connect(hub);
        hub.attach(4, 1, 0x30);
        // A bare three-byte attached-IO notification, expected to end in failToAddService with
        // INTERNAL_ERROR instead of a new service.
        hub.sendNotification(HubStandIn.ATTACHED_IO, new byte[]{5, 1, 2});
        idle();

        assertTrue(events.list.containsAll(Arrays.asList("added Motor", "added RGB Light", "format 1 mode 0 INPUT_FORMAT_UNIT_RAW", "format 6 mode 0 INPUT_FORMAT_UNIT_RAW",
                "added Generic IO", "failToAddService INTERNAL_ERROR")));
        assertTrue(device.getExternalServices().get(0) instanceof Motor);
        // The light, type 0x17, is listed as internal, while the motor and the generic IO are
        // external.
        assertTrue(device.getInternalServices().get(0) instanceof RGBLight);
        assertTrue(device.getExternalServices().get(1) instanceof GenericService);
        assertEquals(0, service(device, 6).getInputFormat().getMode());

        // Detaching id 1 raises only the motor's removal and leaves the light and the generic IO.
        assertEquals(Arrays.asList("removed Motor"), eventsAfter(() -> hub.detach(1)));
        assertEquals(2, device.getServices().size());
    }

    @Test
    public void motorSendsItsPowerWithTheFirmwareOffset() {
        hub.attach(1, 0, 0x01);
        Motor motor = service(connect(hub), 1);
        motor.run(Motor.MotorDirection.MOTOR_DIRECTION_RIGHT, 50);
        motor.run(Motor.MotorDirection.MOTOR_DIRECTION_LEFT, 100);
        motor.brake();
        motor.drift();
        idle();

        // Right 50 goes out as 0x43 (67), left 100 as 0x9C (-100 as a signed byte), brake as 0x7F
        // and drift as 0x00.
        assertEquals(Arrays.asList("01010143", "0101019C", "0101017F", "01010100"), outputCommands());
        assertEquals(Motor.MotorDirection.MOTOR_DIRECTION_DRIFTING, motor.getDirection());
    }

    @Test
    public void piezoPlaysFrequenciesAndNotes() {
        hub.attach(5, 51, 0x16);
        PiezoTonePlayer piezo = service(connect(hub), 5);
        piezo.playFrequency(440, 500);
        piezo.playNote(PiezoTonePlayer.PiezoTonePlayerNote.PIEZO_NOTE_A, 4, 100);
        piezo.playNote(PiezoTonePlayer.PiezoTonePlayerNote.PIEZO_NOTE_G, 6, 100);
        piezo.playFrequency(1000, 70000);
        piezo.stopPlaying();
        idle();

        // Frequency and duration are little-endian 16-bit values: 440 Hz is B8 01, 500 ms is F4
        // 01; note A octave 4 gives 440 Hz, G octave 6 gives 1500 Hz (DC 05); 70000 ms is capped
        // at FF FF; stop has no payload.
        assertEquals(Arrays.asList("050204B801F401", "050204B8016400", "050204DC056400", "050204E803FFFF", "050300"), outputCommands());
    }

    @Test
    public void rgbLightSetsIndexesInDiscreteAndColoursInAbsoluteMode() {
        hub.attach(6, 50, 0x17);
        RGBLight light = service(connect(hub), 6);
        light.setColorIndex(5);
        light.setColor(Color.RED);
        idle();
        // In discrete mode setColor writes nothing, so only the index command reaches the hub.
        assertEquals(Arrays.asList("06040105"), outputCommands());

        // Switching to absolute mode changes the light's input format to mode 1.
        assertEquals(Arrays.asList("format 6 mode 1 INPUT_FORMAT_UNIT_RAW"), eventsAfter(() -> light.setRGBMode(RGBLight.RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE)));
        light.setColor(Color.rgb(10, 20, 30));
        light.switchOff();
        light.switchToDefaultColor();
        idle();
        // The list still holds the earlier command; switchOff sends 00 00 00 and the default
        // colour goes out as 00 00 FF.
        assertEquals(Arrays.asList("06040105", "0604030A141E", "060403000000", "0604030000FF"), outputCommands());

        // In absolute mode a three-byte reading becomes a colour with full alpha: 01 02 03 gives
        // ff010203.
        assertEquals(Arrays.asList("value 6 010203", "color ff010203"), eventsAfter(() -> hub.sendReading(6, (byte) 1, (byte) 2, (byte) 3)));
    }

    @Test
    public void tiltSensorReportsDirectionAngleAndCrash() {
        hub.attach(2, 1, 0x22);
        TiltSensor tilt = service(connect(hub), 2);

        assertTrue(eventsAfter(() -> hub.sendReading(2, floats(3))).contains("direction null>TILT_SENSOR_DIRECTION_BACKWARD"));
        assertTrue(eventsAfter(() -> hub.sendReading(2, floats(0))).contains("direction TILT_SENSOR_DIRECTION_BACKWARD>TILT_SENSOR_DIRECTION_NEUTRAL"));
        tilt.setTiltSensorMode(TiltSensor.TiltSensorMode.TILT_SENSOR_MODE_ANGLE);
        idle();
        assertTrue(eventsAfter(() -> hub.sendReading(2, floats(10.5f, -4))).contains("angle null>[10.5, -4.0]"));
        assertTrue(eventsAfter(() -> hub.sendReading(2, floats(0, 1))).contains("angle [10.5, -4.0]>[0.0, 1.0]"));
        tilt.setTiltSensorMode(TiltSensor.TiltSensorMode.TILT_SENSOR_MODE_CRASH);
        idle();
        // Crash values are narrowed to bytes, so 300 arrives as 300 - 256 = 44.
        assertTrue(eventsAfter(() -> hub.sendReading(2, floats(1, 2, 300))).contains("crash null>[1, 2, 44]"));
        assertTrue(eventsAfter(() -> hub.sendReading(2, floats(3, 2, 1))).contains("crash [1, 2, 44]>[3, 2, 1]"));
    }

    @Test
    public void motionSensorReportsDistanceAndCount() {
        hub.attach(3, 2, 0x23);
        MotionSensor motion = service(connect(hub), 3);

        assertTrue(eventsAfter(() -> hub.sendReading(3, floats(5))).contains("distance 0.0>5.0"));
        motion.setMotionSensorMode(MotionSensor.MotionSensorMode.MOTION_SENSOR_MODE_COUNT);
        idle();
        assertTrue(eventsAfter(() -> hub.sendReading(3, floats(7))).contains("count 7"));
        // The distance of 5 read before the switch is expected back at 0 after a reading in count
        // mode.
        assertEquals(0f, motion.getDistance(), 0f);
    }

    @Test
    public void voltageAndCurrentSensorsReportTheirReadings() {
        hub.attach(20, 60, 0x14);
        hub.attach(21, 61, 0x15);
        connect(hub);

        // Ids 20 and 21, attached with types 0x14 and 0x15, turn their float readings into
        // milliVolts and milliAmps.
        assertTrue(eventsAfter(() -> hub.sendReading(20, floats(6500))).contains("milliVolts 6500.0"));
        assertTrue(eventsAfter(() -> hub.sendReading(21, floats(120))).contains("milliAmps 120.0"));
    }

    @Test
    public void genericIOTakesFormatsReadingsAndCommands() {
        hub.attach(4, 1, 0x30);
        LegoService generic = service(connect(hub), 4);
        IO io = generic.getIo();

        assertEquals(Arrays.asList("format 4 mode 2 INPUT_FORMAT_UNIT_PERCENTAGE"), eventsAfter(() ->
                generic.updateInputFormat(InputFormat.inputFormat(4, generic.getConnectInfo().getType(), 2, 5, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, true))));
        assertEquals(Arrays.asList("value 4 2A"), eventsAfter(() -> hub.sendReading(4, (byte) 42)));
        // Asking for the value or the format raises the same events as a notification from the
        // hub.
        assertEquals(Arrays.asList("value 4 2A"), eventsAfter(() -> io.readValueForConnectId(4)));
        assertEquals(Arrays.asList("format 4 mode 2 INPUT_FORMAT_UNIT_PERCENTAGE"), eventsAfter(() -> io.readInputFormatForConnectId(4)));
        io.writeData(new byte[]{9, 8}, 4);
        idle();
        // The two data bytes are wrapped as connect id 04, command byte 05 and length 02.
        assertEquals("0405020908", hex(lastOutputCommand()));

        // Readings are split by the format's numberOfBytes; once reset, a value runs to the end.
        byte[] twoReadings = {0, 4, 1, 4, 2};
        assertEquals(Arrays.asList("value 4 01", "value 4 02"), eventsAfter(() -> hub.sendNotification(HubStandIn.INPUT_VALUE, twoReadings)));
        io.resetStateForConnectId(4);
        assertEquals(Arrays.asList("value 4 010402"), eventsAfter(() -> hub.sendNotification(HubStandIn.INPUT_VALUE, twoReadings)));
    }
}
