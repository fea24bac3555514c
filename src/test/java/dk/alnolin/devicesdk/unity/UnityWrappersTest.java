/*
 * Checks the Unity wrapper singletons on HubFixture: that they find each other however they are
 * created, and that scanning, connecting, renaming, driving services and bad input end up as
 * messages to Unity or as log lines. startUnity gives each test fresh wrapper references and
 * cleared messages, connectThroughUnity connects the hub, and results are read from
 * UnityPlayer.messages, filtered to this hub's address and parsed as JSON, or from Robolectric's
 * log under the LEGODeviceSDK tag.
 */
package dk.alnolin.devicesdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import dk.alnolin.devicesdk.HubFixture;
import dk.alnolin.devicesdk.device.DeviceManagerCallbackListener;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnityWrappersTest extends HubFixture {

    private LegoDeviceManagerWrapperImpl managerWrapper;
    private LegoServiceWrapperImpl serviceWrapper;
    private String address;

    @Before
    public void startUnity() {
        UnityPlayer.messages.clear();
        managerWrapper = LegoDeviceManagerWrapperImpl.getInstance();
        serviceWrapper = LegoServiceWrapperImpl.getInstance();
        managerWrapper.setContext(context);
        // The hub's Bluetooth address is the DeviceID the wrappers take and the key that
        // messages() filters on.
        address = hub.device.getAddress();
    }

    /**
     * The messages of that method that reached Unity about this test's hub, parsed.
     */
    private List<JSONObject> messages(String methodName) {
        List<JSONObject> found = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            // The address match is a substring test on the raw JSON, so it accepts any field that
            // holds it.
            if (message[0].equals("LEGODeviceManager") && message[1].equals(methodName) && message[2].contains(address)) {
                found.add((JSONObject) JSONValue.parse(message[2]));
            }
        }
        return found;
    }

    private void connectThroughUnity() {
        hub.attach(1, 0, 0x01);
        hub.attach(6, 50, 0x17);
        managerWrapper.scan();
        hub.advertise(-50);
        // The advert is delivered by idling before connectToDevice is called with the address.
        idle();
        managerWrapper.connectToDevice(address);
        idle();
    }

    private static Field instanceField(Class<?> wrapperClass) throws ReflectiveOperationException {
        // Each wrapper keeps its singleton in a static field named instance; nulling it makes the
        // next getInstance build a new one.
        Field field = wrapperClass.getDeclaredField("instance");
        field.setAccessible(true);
        return field;
    }

    private static Object field(Object wrapper, String name) throws ReflectiveOperationException {
        Field field = wrapper.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(wrapper);
    }

    @Test
    public void wrappersStartFromAnyGetInstance() throws ReflectiveOperationException {
        Class<?>[] wrapperClasses = {LegoDeviceManagerWrapperImpl.class, LegoDeviceWrapperImpl.class, LegoServiceWrapperImpl.class};
        for (Class<?> first : wrapperClasses) {
            // The previous manager wrapper is removed as a callback listener before the singletons
            // are dropped, so only this round's wrappers take part in what follows.
            manager.unregisterCallbackListener((DeviceManagerCallbackListener) instanceField(LegoDeviceManagerWrapperImpl.class).get(null));
            for (Class<?> wrapperClass : wrapperClasses) {
                instanceField(wrapperClass).set(null, null);
            }
            // Only one class is created directly; the checks below need the other two wired to the
            // same manager and service wrappers whichever came first.
            first.getMethod("getInstance").invoke(null);

            LegoDeviceManagerWrapperImpl newManagerWrapper = LegoDeviceManagerWrapperImpl.getInstance();
            LegoDeviceWrapperImpl deviceWrapper = LegoDeviceWrapperImpl.getInstance();
            assertSame(newManagerWrapper, field(deviceWrapper, "deviceManagerWrapper"));
            assertSame(LegoServiceWrapperImpl.getInstance(), field(deviceWrapper, "serviceWrapper"));
            assertSame(newManagerWrapper, field(LegoServiceWrapperImpl.getInstance(), "deviceManagerWrapper"));
        }
        // The loop replaced the wrappers, so startUnity refreshes the fields and clears messages
        // before the connect whose counts are checked.
        startUnity();
        connectThroughUnity();
        assertEquals(1, messages("LEDeviceManagerDeviceDidAppear").size());
        assertEquals(2, messages("LEDeviceDidAddService").size());
    }

    @Test
    public void managerWrapperScansConnectsAndDisconnects() {
        connectThroughUnity();
        // Devices come back as a JSON string that lists the hub with its address as DeviceID.
        assertTrue(managerWrapper.getAllDevices().contains("\"DeviceID\":\"" + address + "\""));
        assertEquals("Hub", messages("LEDeviceManagerDeviceDidAppear").get(0).get("DeviceName"));
        assertEquals(1, messages("LEDeviceManagerWillStartConnectingToDevice").size());
        assertEquals(1, messages("LEDeviceManagerDidStartInterrogatingDevice").size());
        assertEquals(1, messages("LEDeviceManagerDidFinishInterrogatingDevice").size());

        managerWrapper.disconnectDevice(address);
        idle();
        assertFalse(managerWrapper.getAllDevices().contains(address));
        // A disconnect through the wrapper is expected to drop the device from the list without a
        // DidDisconnectFromDevice message.
        assertEquals(0, messages("LEDeviceManagerDidDisconnectFromDevice").size());
    }

    @Test
    public void deviceWrapperRenamesAndForwardsDeviceEvents() {
        connectThroughUnity();
        LegoDeviceWrapperImpl.getInstance().changeDeviceName(address, "Rover");
        hub.setButtonPressed(true);
        idle();

        // The new name must reach the hub itself, not only the Unity message.
        assertEquals("Rover", hub.name);
        assertEquals("Rover", messages("LEDeviceDidChangeName").get(0).get("DeviceName"));
        assertEquals(true, messages("LEDeviceDidChangeButtonState").get(0).get("ButtonState"));
        assertEquals(1, messages("LEDeviceDidUpdateDeviceInfo").size());
    }

    @Test
    public void serviceWrapperDrivesServicesAndForwardsTheirEvents() {
        connectThroughUnity();
        serviceWrapper.run(address, "1", "2", "50");
        serviceWrapper.setRGBLightMode(address, "6", "1");
        idle();
        // Channels run from 0 to 1 and are scaled by 255: B 0.2 becomes 0x33 (51), so the light
        // receives 06 04 03 FF 00 33.
        serviceWrapper.changeColor(address, "6", "{\"R\":1.0,\"G\":0,\"B\":0.2,\"A\":1}");
        serviceWrapper.updateServiceData(address, "1");
        idle();

        assertEquals("01010143", hex(hub.outputCommands.get(0)));
        assertEquals("060403FF0033", hex(lastOutputCommand()));
        // Connecting already sent format messages, so only the one with Mode 1 from
        // setRGBLightMode is counted.
        assertEquals(1, messages("LEServiceDidUpdateInputFormat").stream().filter(m -> ((Map<?, ?>) m.get("NewInputFormat")).get("Mode").equals(1L)).count());
        Map<?, ?> motorData = (Map<?, ?>) messages("LEServiceUpdateServiceData").get(0).get("ServiceData");
        // json-simple parses JSON integers as Long, hence 50L.
        assertEquals(50L, motorData.get("Power"));
        assertEquals(2L, motorData.get("MotorDirection"));
        assertEquals(50L, messages("LEServiceDidUpdateValueData").get(0).get("NewValue"));

        hub.sendReading(6, (byte) 0, (byte) 255, (byte) 0);
        idle();
        // A reading of 255 on the green channel is reported as 1.0.
        assertEquals(1.0, ((Map<?, ?>) messages("LERGBLightDidUpdateColor").get(0).get("NewColor")).get("G"));
    }

    @Test
    public void serviceWrapperUpdatesInputFormatsFromStrings() {
        connectThroughUnity();
        serviceWrapper.updateInputFormat(address, "1", "2", "1", "5", true);
        idle();

        // Index 2, because the motor and light formats from connecting come first; the strings
        // become mode 2, unit 1 and interval 5.
        Map<?, ?> format = (Map<?, ?>) messages("LEServiceDidUpdateInputFormat").get(2).get("NewInputFormat");
        assertEquals(2L, format.get("Mode"));
        assertEquals(1L, format.get("Unit"));
        assertEquals(5L, format.get("DeltaInterval"));
    }

    @Test
    public void newMotorRgbLightAndTiltSensorAnswerWithTheirServiceData() {
        hub.attach(2, 1, 0x22);
        connectThroughUnity();
        // No idle runs before the reads: the replies are checked at indexes 0, 1 and 2 in the
        // order of these calls.
        serviceWrapper.updateServiceData(address, "6");
        serviceWrapper.updateServiceData(address, "1");
        serviceWrapper.updateServiceData(address, "2");

        Map<?, ?> lightData = (Map<?, ?>) messages("LEServiceUpdateServiceData").get(0).get("ServiceData");
        // With no colour set, the light reports only its default colour and index 3; the motor has
        // no direction and power 0.
        assertFalse(lightData.containsKey("Color"));
        assertEquals(0.0, ((Map<?, ?>) lightData.get("DefaultColor")).get("R"));
        assertEquals(3L, lightData.get("DefaultColorIndex"));
        Map<?, ?> motorData = (Map<?, ?>) messages("LEServiceUpdateServiceData").get(1).get("ServiceData");
        assertFalse(motorData.containsKey("MotorDirection"));
        assertEquals(0L, motorData.get("Power"));
        Map<?, ?> tiltData = (Map<?, ?>) messages("LEServiceUpdateServiceData").get(2).get("ServiceData");
        // The tilt sensor reports direction 10 before any reading.
        assertEquals(10L, tiltData.get("TiltSensorDirection"));
    }

    @Test
    public void malformedConnectIdAndColourAreLoggedNotThrown() {
        connectThroughUnity();
        // Each bad input below must log an ERROR under LEGODeviceSDK and return; an exception
        // would fail the test.
        serviceWrapper.updateServiceData(address, "x");
        serviceWrapper.updateInputFormat(address, "1", "mode", "1", "5", true);
        serviceWrapper.changeColor(address, "6", "{\"R\":");
        serviceWrapper.changeColor(address, "6", "[1, 2]");

        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LEGODeviceSDK")) {
            if (item.type == Log.ERROR) {
                errors.add(item.msg);
            }
        }
        assertTrue(errors.contains("Failed to update service data x for device " + address + ": Invalid service connect ID: x"));
        assertTrue(errors.contains("java.lang.NumberFormatException: For input string: \"mode\""));
        assertTrue(errors.contains("Invalid color JSON format: {\"R\":"));
        assertTrue(errors.contains("Invalid color: [1, 2]"));
    }

    @Test
    public void loggerWrapperSilencesTheLevelsBelowIt() {
        // Level 3 keeps errors but drops warnings; finally puts it back to 0 for later tests even
        // if a log call throws.
        LegoLoggerWrapperImpl.getInstance().setLogLevel(3);
        try {
            LDSDKLogger.w("hidden warning");
            LDSDKLogger.e("shown error");
        } finally {
            LegoLoggerWrapperImpl.getInstance().setLogLevel(0);
        }
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LEGODeviceSDK")) {
            logged.add(item.msg);
        }
        assertFalse(logged.contains("hidden warning"));
        assertTrue(logged.contains("shown error"));
    }
}
