/*
 * Base of the four service definitions: holds a UUID parsed once plus a display name, and offers
 * static accessors to each subclass's single instance. serviceDefinitionWithUUID maps a discovered
 * service UUID back to its definition, and matchesService tests a platform service directly.
 * Subclasses add their own characteristic definitions.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * A GATT service of the hub, known by its UUID. Each kind has one instance.
 */
public abstract class BluetoothServiceDefinition {

    private final UUID serviceUUID;
    private final String serviceName;

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed string; in a subclass this
     * would surface while the class initializes.
     */
    BluetoothServiceDefinition(String serviceUUID, String serviceName) {
        this.serviceUUID = UUID.fromString(serviceUUID);
        this.serviceName = serviceName;
    }

    public static IOServiceDefinition ioServiceDefinition() {
        return IOServiceDefinition.getInstance();
    }

    public static DeviceServiceDefinition deviceServiceDefinition() {
        return DeviceServiceDefinition.getInstance();
    }

    public static DeviceInfoServiceDefinition deviceInfoServiceDefinition() {
        return DeviceInfoServiceDefinition.getInstance();
    }

    public static BatteryServiceDefinition batteryServiceDefinition() {
        return BatteryServiceDefinition.getInstance();
    }

    /**
     * Returns null for a UUID that is none of the four services.
     */
    public static BluetoothServiceDefinition serviceDefinitionWithUUID(UUID uuid) {
        // This is a linear search in a fixed order. A null uuid matches nothing, because
        // equals(null) is false, so it yields null.
        BluetoothServiceDefinition[] definitions = {ioServiceDefinition(), deviceServiceDefinition(), deviceInfoServiceDefinition(), batteryServiceDefinition()};
        for (BluetoothServiceDefinition definition : definitions) {
            if (definition.getServiceUUID().equals(uuid)) {
                return definition;
            }
        }
        return null;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns false for a null service.
     */
    public boolean matchesService(BluetoothGattService service) {
        return service != null && serviceUUID.equals(service.getUuid());
    }

    @Override
    public String toString() {
        return serviceName + " (" + serviceUUID + ")";
    }
}
