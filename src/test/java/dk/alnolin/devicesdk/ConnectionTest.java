/*
 * Drives connection, failure, cancellation, loss, reconnect, rename and notification cases through
 * HubFixture. For each case it checks the exact list of events recorded for the test's hubs and
 * the device state afterwards. Tests that change manager settings, such as the connect timeout or
 * automatic reconnect, put the defaults back in finally. This keeps a setting changed here from
 * reaching other tests through the manager that getInstance returns.
 */
package dk.alnolin.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.services.Motor;

import hubstandin.HubStandIn;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class ConnectionTest extends HubFixture {

    @Test
    public void connectInterrogatesTheHub() {
        // The level is set before connecting, so it appears as the final battery event of
        // interrogation.
        hub.batteryLevel = 77;
        LegoDevice device = connect(hub);

        // The text deviceInfo null means the device info arrived with no error attached.
        assertEquals(Arrays.asList("appeared", "willStartConnecting", "didStartInterrogating", "didFinishInterrogating", "deviceInfo null", "battery 77"), events.list);
        assertEquals(LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED, device.getConnectState());
        assertEquals("1.0.6.0", device.getDeviceInfo().getFirmwareRevision().toString());
        assertEquals("1.0.0.0", device.getDeviceInfo().getHardwareRevision().toString());
        assertEquals("1.0.1.0", device.getDeviceInfo().getSoftwareRevision().toString());
        assertEquals("Hub Stand-In", device.getDeviceInfo().getManufacturerName());
        assertEquals("Hub", device.getName());
        assertEquals(Integer.valueOf(77), device.getBatteryLevel());
    }

    @Test
    public void failedReadOfTheHardwareRevisionLeavesItOut() {
        // A revision the hub cannot supply still lets device info and battery arrive. Only that
        // one field is null.
        hub.hardwareRevision = null;
        LegoDevice device = connect(hub);

        assertTrue(events.list.containsAll(Arrays.asList("deviceInfo null", "battery 100")));
        assertEquals(null, device.getDeviceInfo().getHardwareRevision());
    }

    @Test
    public void hubWithFirmwareMajorVersionTwoIsUnsupported() {
        // A firmware major version of 2 produces an unsupported-firmware error in the device-info
        // event.
        hub.firmwareRevision = "2.0.0.0";
        LegoDevice device = connect(hub);

        assertTrue(events.list.contains("deviceInfo BLUETOOTH_UNSUPPORTED_FIRMWARE_VERSION"));
        // The device stays in INTERROGATING and never reaches INTERROGATION_FINISHED.
        assertEquals(LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_INTERROGATING, device.getConnectState());
    }

    @Test
    public void unansweredConnectTimesOut() {
        hub.answersConnect = false;
        // A 1000 ms timeout lets the test advance the looper by exactly that much to trigger the
        // failure.
        manager.setConnectRequestTimeoutInterval(1000);
        try {
            connect(hub);
            idleFor(1000);
            assertEquals(Arrays.asList("appeared", "willStartConnecting", "didFailToConnect false BLUETOOTH_CONNECTION_TIMEOUT"), events.list);
            // The phone gives the request up later; that ends the cancelled connect silently.
            idleFor(30000);
            assertEquals(3, events.list.size());
        } finally {
            manager.setConnectRequestTimeoutInterval(LegoDeviceManager.DEFAULT_CONNECT_REQUEST_TIMEOUT);
        }
    }

    @Test
    public void cancelledConnectionReportsNothing() {
        LegoDevice device = connect(hub);
        // Clears the connect events so that only events caused by the cancel are left to check.
        events.list.clear();
        manager.cancelDeviceConnection(device);
        idle();

        assertEquals(Collections.emptyList(), events.list);
        // After the cancel, the manager no longer lists the hub as a device.
        assertEquals(null, device(hub));

        // The closed gatt reports nothing, so the next hub's lost link is still reported.
        HubStandIn nextHub = newHub("Next");
        connect(nextHub);
        nextHub.loseConnection();
        idle();
        assertTrue(events.list.contains("didDisconnect false BLUETOOTH_CONNECTION_ERROR"));
    }

    @Test
    public void lostConnectionIsReportedAsDisconnect() {
        connect(hub);
        events.list.clear();
        hub.loseConnection();
        idle();

        assertEquals(Arrays.asList("didDisconnect false BLUETOOTH_CONNECTION_ERROR"), events.list);
    }

    @Test
    public void lostConnectionIsReconnectedWhenEnabled() {
        manager.setAutomaticReconnectOnConnectionLostEnabled(true);
        try {
            LegoDevice device = connect(hub);
            events.list.clear();
            hub.loseConnection();
            idle();

            // Only the first four events are compared, so events that follow them, such as device
            // info or battery, do not affect the result.
            assertEquals(Arrays.asList("didDisconnect true BLUETOOTH_CONNECTION_ERROR", "willStartConnecting", "didStartInterrogating", "didFinishInterrogating"), events.list.subList(0, 4));
            assertEquals(LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED, device.getConnectState());
        } finally {
            manager.setAutomaticReconnectOnConnectionLostEnabled(false);
        }
    }

    @Test
    public void renameReachesTheHubOnlyWhenConnected() {
        LegoDevice device = appear(hub);
        // Before connecting, the rename never reaches the hub, which keeps the name Hub.
        device.setName("Ignored");
        idle();
        assertEquals("Hub", hub.name);

        connect(hub);
        device.setName("Rover");
        idle();
        assertEquals("Rover", hub.name);
        // Once connected, the hub takes the name and the device reports the change from Hub to
        // Rover.
        assertTrue(events.list.contains("name Hub>Rover"));

        // A refused name is read back, and the queue goes on to the motor command behind it.
        hub.attach(1, 0, 0x01);
        idle();
        hub.acceptsName = false;
        // The refused rename is queued first and the brake command after it.
        device.setName("Lost");
        ((Motor) service(device, 1)).brake();
        try {
            // idle may throw the LDSDKError raised while handling the refused write. Catching it
            // lets the second idle drain the rest of the queue.
            idle();
        } catch (LDSDKError refusal) {
            // The library throws the failed write out of its gatt callback, where a phone drops it.
        }
        idle();
        // The name is still Rover, and exactly one output command, the brake, reached the hub.
        assertEquals("Rover", device.getName());
        assertEquals(1, hub.outputCommands.size());
    }

    @Test
    public void buttonLowVoltageAndBatteryNotificationsReachTheDevice() {
        connect(hub);
        events.list.clear();
        hub.setButtonPressed(true);
        hub.raiseLowVoltageAlert();
        hub.setBatteryLevel(12);
        idle();

        // The three notifications are raised together and arrive in the order in which they were
        // raised.
        assertEquals(Arrays.asList("button true", "lowVoltage true", "battery 12"), events.list);
    }
}
