/*
 * Gives each test a running scan on an enabled Robolectric adapter, plus helpers to make a hub
 * advertise, connect to it, find its services and read the commands it received. The Events
 * recorder is registered on the manager during setup, on a device when appear returns it, and on
 * each service when the device announces the service. One list therefore collects manager, device
 * and service events in the order they arrive. Posted work only runs when a test calls idle or
 * idleFor, which is why appear and connect drain the looper before they return.
 */
package dk.alnolin.devicesdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import dk.alnolin.devicesdk.device.DeviceCallbackListener;
import dk.alnolin.devicesdk.device.DeviceInfo;
import dk.alnolin.devicesdk.device.DeviceManagerCallbackListener;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.services.CurrentSensor;
import dk.alnolin.devicesdk.services.CurrentSensorCallbackListener;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.MotionSensor;
import dk.alnolin.devicesdk.services.MotionSensorCallbackListener;
import dk.alnolin.devicesdk.services.RGBLight;
import dk.alnolin.devicesdk.services.RGBLightCallbackListener;
import dk.alnolin.devicesdk.services.TiltSensor;
import dk.alnolin.devicesdk.services.TiltSensorCallbackListener;
import dk.alnolin.devicesdk.services.VoltageSensor;
import dk.alnolin.devicesdk.services.VoltageSensorCallbackListener;
import dk.alnolin.devicesdk.utils.ByteUtils;

import hubstandin.HubStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans through LegoDeviceManagerImpl with a hub stand-in of its own address, and records, as
 * short strings, the events that reach listeners about this test's hubs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HubFixture {

    /**
     * Static, so addresses keep rising across tests in the same run and each new hub gets a
     * distinct last byte: 01, then 02, and so on.
     */
    private static int lastAddress;

    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a fresh Events whose address set holds only that test's hubs, so events about
     * any other device on this manager are not recorded.
     */
    protected final LegoDeviceManager manager = LegoDeviceManagerImpl.getInstance();
    protected final Events events = new Events();
    protected HubStandIn hub;

    @Before
    public void startScanning() {
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        hub = newHub("Hub");
        // The recorder is registered before the scan starts, so appearance events from the first
        // idle are already captured.
        manager.registerCallbackListener(events);
        manager.scan(context);
        idle();
    }

    @After
    public void stopListening() {
        // Unregisters the recorder so it stops collecting manager events once its test has ended.
        manager.unregisterCallbackListener(events);
    }

    protected HubStandIn newHub(String name) {
        // Adds the address to the recorder before the hub can advertise, so its events are kept
        // from the very first one.
        HubStandIn newHub = new HubStandIn(String.format("00:11:22:33:44:%02X", ++lastAddress), name);
        events.addresses.add(newHub.device.getAddress());
        return newHub;
    }

    protected static void idle() {
        // Runs every task on the main looper that is due now, including tasks those tasks post in
        // turn. idleFor also advances the clock by the given milliseconds and runs what falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Matches the device id against the hub's Bluetooth address, and returns null when the manager
     * does not list the hub.
     */
    protected LegoDevice device(HubStandIn ofHub) {
        for (LegoDevice device : manager.allDevices()) {
            if (device.getDeviceId().equals(ofHub.device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Expects the advertisement at -50 to make the hub appear. Otherwise device is null and the
     * registration call fails with a NullPointerException.
     */
    protected LegoDevice appear(HubStandIn appearingHub) {
        appearingHub.advertise(-50);
        idle();
        LegoDevice device = device(appearingHub);
        device.registerCallbackListener(events);
        return device;
    }

    /**
     * Connects through the manager once the hub has appeared, then drains the looper so the test
     * can check state right away.
     */
    protected LegoDevice connect(HubStandIn connectingHub) {
        LegoDevice device = appear(connectingHub);
        manager.connectToDevice(context, device);
        idle();
        return device;
    }

    @SuppressWarnings("unchecked")
    protected <T extends LegoService> T service(LegoDevice device, int connectId) {
        for (LegoService service : device.getServices()) {
            if (service.getConnectInfo().getConnectId() == connectId) {
                return (T) service;
            }
        }
        return null;
    }

    /**
     * Throws IndexOutOfBoundsException when the hub has received no output command yet.
     */
    protected byte[] lastOutputCommand() {
        return hub.outputCommands.get(hub.outputCommands.size() - 1);
    }

    protected static String hex(byte[] bytes) {
        return ByteUtils.toHexString(bytes);
    }

    /**
     * Implements every listener interface so that one instance can be registered on the manager,
     * on devices and on services. ServiceCallbackHelper passes it each kind-specific event because
     * it implements these interfaces.
     */
    protected static class Events implements DeviceManagerCallbackListener, DeviceCallbackListener, CurrentSensorCallbackListener,
            MotionSensorCallbackListener, RGBLightCallbackListener, TiltSensorCallbackListener, VoltageSensorCallbackListener {
        public final List<String> list = new ArrayList<>();
        /**
         * Filled by newHub, and only events about these addresses are recorded.
         */
        final Set<String> addresses = new HashSet<>();

        /**
         * Events for a device whose id is not in the address set are dropped silently.
         */
        private void add(LegoDevice device, String event) {
            if (addresses.contains(device.getDeviceId())) {
                list.add(event);
            }
        }

        /**
         * Gives null when there is no error, and otherwise the name of the error code, such as
         * BLUETOOTH_CONNECTION_TIMEOUT.
         */
        private static String code(LDSDKError error) {
            return error == null ? "null" : error.getErrorCode().name();
        }

        @Override public void onDeviceAppeared(LegoDevice device) { add(device, "appeared"); }
        @Override public void onDeviceDisappeared(LegoDevice device) { add(device, "disappeared"); }
        @Override public void onWillStartConnectingToDevice(LegoDevice device) { add(device, "willStartConnecting"); }
        @Override public void onDidStartInterrogatingDevice(LegoDevice device) { add(device, "didStartInterrogating"); }
        @Override public void onDidFinishInterrogatingDevice(LegoDevice device) { add(device, "didFinishInterrogating"); }
        @Override public void onDidDisconnectFromDevice(LegoDevice device, boolean reconnect, LDSDKError error) { add(device, "didDisconnect " + reconnect + " " + code(error)); }
        @Override public void onDidFailToConnectToDevice(LegoDevice device, boolean reconnect, LDSDKError error) { add(device, "didFailToConnect " + reconnect + " " + code(error)); }

        @Override public void didUpdateLowVoltageState(LegoDevice device, boolean lowVoltage) { add(device, "lowVoltage " + lowVoltage); }
        @Override public void didChangeNameFrom(LegoDevice device, String oldName, String name) { add(device, "name " + oldName + ">" + name); }
        @Override public void didChangeButtonState(LegoDevice device, boolean pressed) { add(device, "button " + pressed); }
        @Override public void didUpdateBatteryLevel(LegoDevice device, int level) { add(device, "battery " + level); }
        @Override public void didUpdateDeviceInfo(LegoDevice device, DeviceInfo info, LDSDKError error) { add(device, "deviceInfo " + code(error)); }
        @Override public void didFailToAddServiceWithError(LegoDevice device, LDSDKError error) { add(device, "failToAddService " + code(error)); }
        @Override public void didRemoveService(LegoDevice device, LegoService service) { add(device, "removed " + service.getServiceName()); }

        @Override
        public void didAddService(LegoDevice device, LegoService service) {
            // Service events are captured only from this point on, so anything a service received
            // before its add was announced is not recorded.
            service.registerCallbackListener(this);
            add(device, "added " + service.getServiceName());
        }

        /**
         * Records the connect id and the new value in upper-case hex, so the value {0x0A} on port
         * 1 becomes value 1 0A.
         */
        @Override public void didUpdateValueData(LegoService service, byte[] oldValue, byte[] value) { add(service.getDevice(), "value " + service.getConnectInfo().getConnectId() + " " + hex(value)); }
        @Override public void didUpdateInputFormat(LegoService service, InputFormat oldFormat, InputFormat format) { add(service.getDevice(), "format " + format.getConnectId() + " mode " + format.getMode() + " " + format.getUnit().name()); }
        @Override public void didUpdateMilliAmps(CurrentSensor sensor, float milliAmps) { add(sensor.getDevice(), "milliAmps " + milliAmps); }
        @Override public void didUpdateMilliVolts(VoltageSensor sensor, float milliVolts) { add(sensor.getDevice(), "milliVolts " + milliVolts); }
        @Override public void didUpdateDistance(MotionSensor sensor, float oldDistance, float distance) { add(sensor.getDevice(), "distance " + oldDistance + ">" + distance); }
        @Override public void didUpdateCount(MotionSensor sensor, int count) { add(sensor.getDevice(), "count " + count); }
        /**
         * Only the new colour is recorded, as lower-case hex of the int.
         */
        @Override public void didUpdateRGBValue(RGBLight light, Integer oldColor, Integer color) { add(light.getDevice(), "color " + Integer.toHexString(color)); }
        @Override public void didUpdateRGBColorIndex(RGBLight light, int oldIndex, int index) { add(light.getDevice(), "colorIndex " + oldIndex + ">" + index); }
        /**
         * Initial colour reads are not recorded.
         */
        @Override public void didReadInitialColor(RGBLight light) { }
        /**
         * A null previous direction prints as null and does not raise an exception.
         */
        @Override public void didUpdateDirection(TiltSensor sensor, TiltSensor.TiltSensorDirection oldDirection, TiltSensor.TiltSensorDirection direction) { add(sensor.getDevice(), "direction " + (oldDirection == null ? null : oldDirection.name()) + ">" + direction.name()); }
        @Override public void didUpdateCrash(TiltSensor sensor, TiltSensor.TiltSensorCrash oldCrash, TiltSensor.TiltSensorCrash crash) { add(sensor.getDevice(), "crash " + oldCrash + ">" + crash); }
        @Override public void didUpdateAngle(TiltSensor sensor, TiltSensor.TiltSensorAngle oldAngle, TiltSensor.TiltSensorAngle angle) { add(sensor.getDevice(), "angle " + oldAngle + ">" + angle); }
    }
}
