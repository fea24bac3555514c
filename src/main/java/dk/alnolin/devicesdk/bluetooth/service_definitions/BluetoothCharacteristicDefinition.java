/*
 * Wraps one characteristic UUID and tests platform characteristics against it; the package-private
 * constructor limits creation to the service definitions.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * One characteristic of a service definition, known by its UUID.
 */
public class BluetoothCharacteristicDefinition {

    private final UUID uuid;

    BluetoothCharacteristicDefinition(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns false for a null characteristic, so callers can pass the result of a lookup that
     * found nothing.
     */
    public boolean matchesCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic != null && uuid.equals(characteristic.getUuid());
    }
}
