/*
 * Parses a raw advertisement byte array into three results: a device name, manufacturer-specific
 * data keyed by a 16-bit company id, and service data keyed by UUID. parseFromBytes walks the
 * structures once and dispatches on the type byte. Service-data structures go through
 * putServiceData, which splits off the UUID and widens it to 128 bits. Unknown types are skipped.
 * A later name, or a later entry under the same key, replaces an earlier one.
 */
package dk.alnolin.devicesdk.android.bluetooth.le;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The advertisement data of a scan: a run of structures laid out as [length][type][length-1 data
 * bytes], ended by a zero length or by the end of the data.
 */
public class ScanRecord {

    /**
     * These are the advertising data type codes the switch acts on; structures of every other type
     * are read past and dropped.
     */
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;
    private static final int DATA_TYPE_SERVICE_DATA_32_BIT = 0x20;
    private static final int DATA_TYPE_SERVICE_DATA_128_BIT = 0x21;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private String deviceName;
    /**
     * Stays null until a manufacturer-specific structure with at least two data bytes is read, so
     * callers of the getter must check for null.
     */
    private SparseArray<byte[]> manufacturerSpecificData;
    private final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();

    /**
     * A structure whose length runs past the data ends parsing; what was read before it is kept.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ScanRecord record = new ScanRecord();
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        // Two bytes are needed for a length and a type, so a single trailing byte is ignored.
        while (buffer.remaining() >= 2) {
            int length = buffer.get() & 0xFF;
            // The length counts the type byte plus the data, so it must fit in what remains after
            // the length byte; for example, length 5 needs 5 bytes left, which gives the type plus
            // 4 data bytes.
            if (length == 0 || length > buffer.remaining()) {
                break;
            }
            int type = buffer.get() & 0xFF;
            // The length is at least 1 here, so the array size is never negative; a length of 1
            // gives an empty data array.
            byte[] data = new byte[length - 1];
            buffer.get(data);
            switch (type) {
                case DATA_TYPE_LOCAL_NAME_SHORT:
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    record.deviceName = new String(data, StandardCharsets.UTF_8);
                    break;
                case DATA_TYPE_SERVICE_DATA_16_BIT:
                    record.putServiceData(data, 2);
                    break;
                case DATA_TYPE_SERVICE_DATA_32_BIT:
                    record.putServiceData(data, 4);
                    break;
                case DATA_TYPE_SERVICE_DATA_128_BIT:
                    record.putServiceData(data, 16);
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    if (data.length >= 2) {
                        if (record.manufacturerSpecificData == null) {
                            record.manufacturerSpecificData = new SparseArray<>();
                        }
                        // The company id is little-endian, so bytes 0x4C 0x00 give 0x004C; the
                        // bytes after it are the payload stored under that id.
                        int companyId = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                        record.manufacturerSpecificData.put(companyId, Arrays.copyOfRange(data, 2, data.length));
                    }
                    break;
                default:
                    break;
            }
        }
        return record;
    }

    /**
     * The UUID comes first, little-endian; 16- and 32-bit UUIDs sit in the Bluetooth base UUID.
     */
    private void putServiceData(byte[] data, int uuidLength) {
        // The data is too short to hold the UUID, so the structure is dropped without any log.
        if (data.length < uuidLength) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        UUID uuid;
        if (uuidLength == 16) {
            // In little-endian order the first eight bytes are the low half of the 128-bit UUID,
            // so they are read first and the next eight become the high half.
            long leastSignificantBits = buffer.getLong();
            uuid = new UUID(buffer.getLong(), leastSignificantBits);
        } else {
            // The mask makes the short UUID unsigned: for example, bytes 0x0F 0x18 read as 0x180F
            // and become 0000180f-0000-1000-8000-00805f9b34fb, the same form the service
            // definitions use.
            long shortUuid = uuidLength == 2 ? buffer.getShort() & 0xFFFFL : buffer.getInt() & 0xFFFFFFFFL;
            uuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
        }
        // The service data is whatever follows the UUID; a repeated UUID replaces the earlier
        // entry.
        serviceData.put(new ParcelUuid(uuid), Arrays.copyOfRange(data, uuidLength, data.length));
    }

    public String getDeviceName() {
        return deviceName;
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /**
     * Returns null when no service data with that UUID was parsed.
     */
    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        return serviceData.get(serviceDataUuid);
    }
}
