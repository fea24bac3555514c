package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BluetoothHelper {

    /**
     * Returns the service's characteristic with the UUID, or null when the service has none.
     */
    public static BluetoothGattCharacteristic create(UUID uuid, BluetoothGattService service) {
        return service.getCharacteristic(uuid);
    }
}
