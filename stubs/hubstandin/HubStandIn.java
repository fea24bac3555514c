/*
 * Stand-in for the Bluetooth LE hub that this library drives, behind Robolectric's Bluetooth
 * shadows. It advertises to the library's scan, serves the hub's four GATT services and answers
 * as a phone's stack does: later, posted on the main looper. It keeps a name written to it and
 * every output command it receives, answers input-format writes and reads and value reads, and on
 * a run's call attaches or detaches IOs, sends readings, button, battery and low-voltage
 * notifications, or loses the connection. The wire format is the one in shared/protocol.md.
 */
package hubstandin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Pretends to be a Bluetooth LE hub at one address, kept in a static map that HubGattShadow looks
 * up, so tests drive it through the library's real scan and GATT calls. advertise pushes a scan
 * record to the scanning adapter's callbacks, and each connectGatt reaches connect, which rebuilds
 * the four services and swaps the library's callback for Answers, so every answer Robolectric
 * would give at once is posted to the main looper instead. Writes are acted on in received, which
 * keeps names and output commands and answers input-format commands. The public setters, attach,
 * detach and sendReading send notifications only while connected, and a test must run the main
 * looper before any answer arrives.
 */
public class HubStandIn {

    public static final UUID DEVICE_SERVICE = hubUuid("1523");
    public static final UUID NAME = hubUuid("1524");
    public static final UUID BUTTON = hubUuid("1526");
    public static final UUID ATTACHED_IO = hubUuid("1527");
    public static final UUID LOW_VOLTAGE = hubUuid("1528");
    public static final UUID IO_SERVICE = hubUuid("4f0e");
    public static final UUID INPUT_VALUE = hubUuid("1560");
    public static final UUID INPUT_FORMAT = hubUuid("1561");
    public static final UUID INPUT_COMMAND = hubUuid("1563");
    public static final UUID OUTPUT_COMMAND = hubUuid("1565");
    public static final UUID DEVICE_INFO = standardUuid("180a");
    public static final UUID FIRMWARE_REVISION = standardUuid("2a26");
    public static final UUID HARDWARE_REVISION = standardUuid("2a27");
    public static final UUID SOFTWARE_REVISION = standardUuid("2a28");
    public static final UUID MANUFACTURER_NAME = standardUuid("2a29");
    public static final UUID BATTERY = standardUuid("180f");
    public static final UUID BATTERY_LEVEL = standardUuid("2a19");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = standardUuid("2902");

    private static final int TYPE_TILT_SENSOR = 0x22;
    private static final int TYPE_MOTION_SENSOR = 0x23;
    private static final int TYPE_RGB_LIGHT = 0x17;
    private static final int UNIT_SI = 2;

    private static final Map<String, HubStandIn> hubs = new HashMap<>();

    public final BluetoothDevice device;
    public String name;
    public String firmwareRevision = "1.0.6.0";
    /**
     * Null: the hub has none, and a read of it fails.
     */
    public String hardwareRevision = "1.0.0.0";
    public String softwareRevision = "1.0.1.0";
    public String manufacturerName = "Hub Stand-In";
    public int batteryLevel = 100;
    public boolean buttonPressed;
    public int category;
    public int functions;
    public int lastNetworkId;
    /**
     * False leaves a connect request unanswered, until the phone gives it up after 30 s.
     */
    public boolean answersConnect = true;
    /**
     * False answers a name write with status 3, write not permitted, and keeps the old name.
     */
    public boolean acceptsName = true;
    public final List<byte[]> outputCommands = new ArrayList<>();

    private final Map<Integer, Port> ports = new TreeMap<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private boolean connected;
    private boolean reportsAttachedIOs;
    /**
     * A read or write is on its way and its answer not yet handed on.
     */
    boolean busy;

    /**
     * An IO plugged into the hub, with the input format last written to it and its last reading.
     */
    private static class Port {
        int hubIndex;
        int type;
        int mode;
        long deltaInterval = 1;
        int unit;
        boolean notifications;
        byte[] reading;
    }

    public HubStandIn(String address, String name) {
        this.name = name;
        device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        hubs.put(address, this);
    }

    static HubStandIn withAddress(String address) {
        return hubs.get(address);
    }

    /**
     * The adapter that LegoDeviceManagerImpl scans with, kept from its first scan; null before.
     */
    public static BluetoothAdapter scanningAdapter() {
        try {
            Object bluetoothDeviceManager = field(LegoDeviceManagerImpl.getInstance(), "bluetoothDeviceManager");
            return bluetoothDeviceManager == null ? null : (BluetoothAdapter) field(field(bluetoothDeviceManager, "bluetoothAdapter"), "adapter");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Hands the scan record (flags, device service UUID, name, service data) and the RSSI to every
     * LE scan callback registered with the scanning adapter.
     */
    public void advertise(int rssi) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(Math.max(62, 31 + nameBytes.length)).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) 17).put((byte) 0x07).putLong(DEVICE_SERVICE.getLeastSignificantBits()).putLong(DEVICE_SERVICE.getMostSignificantBits());
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        record.put(new byte[]{7, 0x16, 0x23, 0x15, (byte) (buttonPressed ? 1 : 0), (byte) category, (byte) functions, (byte) lastNetworkId});
        for (BluetoothAdapter.LeScanCallback scanCallback : new ArrayList<>(shadowOf(scanningAdapter()).getLeScanCallbacks())) {
            scanCallback.onLeScan(device, rssi, record.array());
        }
    }

    public void attach(int connectId, int hubIndex, int type) {
        Port port = new Port();
        port.hubIndex = hubIndex;
        port.type = type;
        ports.put(connectId, port);
        if (reportsAttachedIOs) {
            sendNotification(ATTACHED_IO, attachedPacket(connectId, port));
        }
    }

    public void detach(int connectId) {
        ports.remove(connectId);
        if (reportsAttachedIOs) {
            sendNotification(ATTACHED_IO, new byte[]{(byte) connectId, 0});
        }
    }

    public void sendReading(int connectId, byte... reading) {
        ports.get(connectId).reading = reading;
        sendNotification(INPUT_VALUE, valuesPacket(connectId, reading));
    }

    public void setButtonPressed(boolean pressed) {
        buttonPressed = pressed;
        sendNotification(BUTTON, new byte[]{(byte) (pressed ? 1 : 0)});
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
        sendNotification(BATTERY_LEVEL, new byte[]{(byte) level});
    }

    public void raiseLowVoltageAlert() {
        sendNotification(LOW_VOLTAGE, new byte[]{1});
    }

    /**
     * The link drops: the phone reports status 8, connection timed out.
     */
    public void loseConnection() {
        if (connected) {
            connected = false;
            BluetoothGatt lostGatt = gatt;
            post(() -> callback.onConnectionStateChange(lostGatt, 8, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /**
     * Sends a notification of the characteristic while connected.
     */
    public void sendNotification(UUID characteristicUuid, byte[] value) {
        if (!connected) {
            return;
        }
        BluetoothGattCharacteristic characteristic = characteristics.get(characteristicUuid);
        BluetoothGatt notifyingGatt = gatt;
        post(() -> {
            characteristic.setValue(value);
            callback.onCharacteristicChanged(notifyingGatt, characteristic, value);
        });
    }

    byte[] read(UUID characteristicUuid) {
        if (NAME.equals(characteristicUuid)) return name.getBytes(StandardCharsets.UTF_8);
        if (FIRMWARE_REVISION.equals(characteristicUuid)) return firmwareRevision.getBytes(StandardCharsets.UTF_8);
        if (HARDWARE_REVISION.equals(characteristicUuid)) return hardwareRevision == null ? null : hardwareRevision.getBytes(StandardCharsets.UTF_8);
        if (SOFTWARE_REVISION.equals(characteristicUuid)) return softwareRevision.getBytes(StandardCharsets.UTF_8);
        if (MANUFACTURER_NAME.equals(characteristicUuid)) return manufacturerName.getBytes(StandardCharsets.UTF_8);
        if (BATTERY_LEVEL.equals(characteristicUuid)) return new byte[]{(byte) batteryLevel};
        return null;
    }

    /**
     * Sees each connectGatt: the services are made anew, as each discovery makes them on a phone.
     */
    private void connect(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        callback = shadowGatt.getGattCallback();
        // Robolectric's shadow calls the callback inside the gatt call itself; wrapping it in
        // Answers makes each answer arrive only after the main looper runs, as on a phone, and
        // lets the hub act on the written value first.
        shadowGatt.setGattCallback(new Answers());
        characteristics.clear();
        shadowGatt.addDiscoverableService(service(DEVICE_INFO, FIRMWARE_REVISION, HARDWARE_REVISION, SOFTWARE_REVISION, MANUFACTURER_NAME));
        shadowGatt.addDiscoverableService(service(DEVICE_SERVICE, NAME, BUTTON, ATTACHED_IO, LOW_VOLTAGE));
        shadowGatt.addDiscoverableService(service(IO_SERVICE, INPUT_VALUE, INPUT_FORMAT, INPUT_COMMAND, OUTPUT_COMMAND));
        shadowGatt.addDiscoverableService(service(BATTERY, BATTERY_LEVEL));
        reportsAttachedIOs = false;
        if (answersConnect) {
            connected = true;
            shadowGatt.notifyConnection(device.getAddress());
        } else {
            // connected stays false, so every notification is dropped, and the library hears
            // status 133 with the state disconnected only once the main looper has advanced 30000
            // ms.
            mainHandler.postDelayed(() -> callback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED), 30000);
        }
    }

    private BluetoothGattService service(UUID serviceUuid, UUID... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristicUuids) {
            int properties = NAME.equals(uuid) ? 0x1A : INPUT_COMMAND.equals(uuid) || OUTPUT_COMMAND.equals(uuid) ? 0x08
                    : DEVICE_INFO.equals(serviceUuid) ? 0x02 : BATTERY_LEVEL.equals(uuid) ? 0x12 : 0x10;
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
            characteristics.put(uuid, characteristic);
        }
        return service;
    }

    /**
     * What the phone hears from Robolectric's shadow inside each call, handed on to the library
     * later, after the hub has acted on it.
     */
    private class Answers extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (connected && g == gatt) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                // A phone drops the change when the gatt has been closed before it arrives.
                post(() -> {
                    if (!shadowOf(g).isClosed()) {
                        callback.onConnectionStateChange(g, status, newState);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> callback.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            answer(() -> callback.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            if (NAME.equals(characteristic.getUuid()) && !acceptsName) {
                answer(() -> callback.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED));
                return;
            }
            answer(() -> callback.onCharacteristicWrite(g, characteristic, status));
            received(characteristic.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            answer(() -> callback.onDescriptorWrite(g, descriptor, status));
            if (ATTACHED_IO.equals(descriptor.getCharacteristic().getUuid()) && descriptor.getValue()[0] != 0) {
                reportsAttachedIOs = true;
                for (Map.Entry<Integer, Port> entry : ports.entrySet()) {
                    sendNotification(ATTACHED_IO, attachedPacket(entry.getKey(), entry.getValue()));
                }
            }
        }
    }

    private void received(UUID characteristicUuid, byte[] value) {
        if (NAME.equals(characteristicUuid)) {
            name = new String(value, StandardCharsets.UTF_8);
        } else if (OUTPUT_COMMAND.equals(characteristicUuid)) {
            outputCommands.add(value);
        } else if (INPUT_COMMAND.equals(characteristicUuid)) {
            int connectId = value[2];
            Port port = ports.get(connectId);
            if (port == null) {
                return;
            }
            if (value[0] == 0x00 && port.reading != null) {
                sendNotification(INPUT_VALUE, valuesPacket(connectId, port.reading));
            } else if (value[0] == 0x01) {
                if (value[1] == 0x02) {
                    ByteBuffer format = ByteBuffer.wrap(value, 4, 7).order(ByteOrder.LITTLE_ENDIAN);
                    port.mode = format.get();
                    port.deltaInterval = format.getInt() & 0xFFFFFFFFL;
                    port.unit = format.get();
                    port.notifications = format.get() == 1;
                }
                sendNotification(INPUT_FORMAT, formatPacket(connectId, port));
            }
        }
    }

    private static byte[] attachedPacket(int connectId, Port port) {
        return new byte[]{(byte) connectId, 1, (byte) port.hubIndex, (byte) port.type, 1, 0, 0, 0, 1, 0, 0, 0};
    }

    private static byte[] valuesPacket(int connectId, byte[] reading) {
        byte[] packet = Arrays.copyOf(new byte[]{0, (byte) connectId}, 2 + reading.length);
        System.arraycopy(reading, 0, packet, 2, reading.length);
        return packet;
    }

    private static byte[] formatPacket(int connectId, Port port) {
        return ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) connectId).put((byte) port.type)
                .put((byte) port.mode).putInt((int) port.deltaInterval).put((byte) port.unit)
                .put((byte) (port.notifications ? 1 : 0)).put((byte) readingLength(port)).array();
    }

    /**
     * The length of an IO's reading in its mode and unit: tilt angles have two numbers, crashes
     * and colours three; SI numbers and motion counts take four bytes, other numbers one.
     */
    private static int readingLength(Port port) {
        int count = port.type == TYPE_TILT_SENSOR && port.mode == 0 ? 2
                : (port.type == TYPE_TILT_SENSOR && port.mode == 2) || (port.type == TYPE_RGB_LIGHT && port.mode == 1) ? 3 : 1;
        int size = port.unit == UNIT_SI || (port.type == TYPE_MOTION_SENSOR && port.mode == 1) ? 4 : 1;
        return count * size;
    }

    private void post(Runnable answer) {
        mainHandler.post(answer);
    }

    private void answer(Runnable answer) {
        // While set, HubGattShadow refuses further reads and writes, as a phone's stack refuses a
        // second operation before the first is answered; it clears just before the library hears
        // the answer, so the library may start its next operation from inside that callback.
        busy = true;
        post(() -> {
            busy = false;
            answer.run();
        });
    }

    private static UUID hubUuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-1212-efde-1523-785feabcd123");
    }

    private static UUID standardUuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
