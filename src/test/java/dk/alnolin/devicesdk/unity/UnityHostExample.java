package dk.alnolin.devicesdk.unity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import dk.alnolin.devicesdk.utils.ByteUtils;

import hubstandin.HubStandIn;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does a Unity game's part against the hub stand-in: scans, connects, runs the motor, colours the
 * light, plays a tone and asks for service data, all through the unity wrappers. Run it with
 * mvn -B -q test -Dtest=UnityHostExample; UnityPlayer prints each message the game gets.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The connect id of the service with that name, from the game's LEDeviceDidAddService messages.
     */
    private static String connectId(String serviceName) {
        for (String[] message : UnityPlayer.messages) {
            JSONObject service = message[1].equals("LEDeviceDidAddService") ? (JSONObject) JSONValue.parse(message[2]) : null;
            if (service != null && serviceName.equals(service.get("ServiceName"))) {
                return String.valueOf(((JSONObject) service.get("ConnectInfo")).get("ConnectID"));
            }
        }
        return null;
    }

    @Test
    public void playAsUnity() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        HubStandIn hub = new HubStandIn("00:16:53:00:00:01", "Smart Hub");
        hub.attach(1, 0, 0x01);
        hub.attach(5, 51, 0x16);
        hub.attach(6, 50, 0x17);

        LegoDeviceManagerWrapperImpl deviceManager = LegoDeviceManagerWrapperImpl.getInstance();
        deviceManager.setContext(context);
        deviceManager.scan();
        idle();
        hub.advertise(-45);
        idle();
        String deviceId = (String) ((JSONObject) ((JSONArray) JSONValue.parse(deviceManager.getAllDevices())).get(0)).get("DeviceID");
        deviceManager.connectToDevice(deviceId);
        idle();

        LegoServiceWrapperImpl services = LegoServiceWrapperImpl.getInstance();
        String motor = connectId("Motor");
        String light = connectId("RGB Light");
        services.run(deviceId, motor, "2", "60");
        services.setRGBLightMode(deviceId, light, "1");
        idle();
        services.changeColor(deviceId, light, "{\"R\":1.0,\"G\":0.5,\"B\":0.0,\"A\":1.0}");
        services.playFrequency(deviceId, connectId("Piezo"), "440", "500");
        services.updateServiceData(deviceId, motor);
        services.updateServiceData(deviceId, light);
        idle();

        System.out.println("Commands the hub received:");
        for (byte[] command : hub.outputCommands) {
            System.out.println("  output command " + ByteUtils.toHexString(command));
        }
    }
}
