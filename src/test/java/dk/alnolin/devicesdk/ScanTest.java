/*
 * Scan-phase tests on HubFixture: a HubStandIn hub advertises, the main looper is idled, and the
 * manager's device list, the device's advertised fields and the appeared and disappeared events
 * are checked.
 */
package dk.alnolin.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import dk.alnolin.devicesdk.device.LegoDevice;

import hubstandin.HubStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanTest extends HubFixture {

    @Test
    public void advertisingHubAppearsWithWhatItAdvertises() {
        hub.buttonPressed = true;
        // Category 2 is expected to show up as DEVICE_CATEGORY_SYSTEM.
        hub.category = 2;
        LegoDevice device = appear(hub);

        assertEquals(Arrays.asList("appeared"), events.list);
        assertEquals("Hub", device.getName());
        assertTrue(device.isButtonPressed());
        assertEquals(LegoDevice.DeviceCategory.DEVICE_CATEGORY_SYSTEM, device.getCategory());
        assertEquals(LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING, device.getConnectState());
    }

    @Test
    public void hubsComeSortedByTheirSignal() {
        HubStandIn nearHub = newHub("Near");
        // The weaker hub advertises first, so the expected order comes from signal strength, not
        // from arrival.
        hub.advertise(-80);
        nearHub.advertise(-40);
        idle();

        List<String> names = new ArrayList<>();
        for (LegoDevice device : manager.allDevices()) {
            // Only this test's two hubs are kept, so other entries in allDevices cannot change the
            // checked order.
            if (device == device(hub) || device == device(nearHub)) {
                names.add(device.getName());
            }
        }
        assertEquals(Arrays.asList("Near", "Hub"), names);
    }

    @Test
    public void scanWithBluetoothSwitchedOffIsRefused() {
        BluetoothAdapter adapter = HubStandIn.scanningAdapter();
        shadowOf(adapter).setEnabled(false);
        try {
            manager.scan(context);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Bluetooth is not enabled", e.getMessage());
        } finally {
            // The adapter comes from a static call, so it is switched back on in finally even when
            // the assertion fails.
            shadowOf(adapter).setEnabled(true);
        }
    }

    @Test
    public void hubThatStopsAdvertisingDisappearsAfterTheRefreshInterval() throws InterruptedException {
        appear(hub);
        // Both real time and the looper's clock are moved past two seconds before the hub is
        // expected to be gone.
        Thread.sleep(2100);
        idleFor(2000);

        assertEquals(Arrays.asList("appeared", "disappeared"), events.list);
        assertEquals(null, device(hub));
    }
}
