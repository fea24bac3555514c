/*
 * Part of the hub stand-in (see HubStandIn). Robolectric's BluetoothGatt shadow answers a read
 * with the value the characteristic already holds, and starts any operation at any time. This one
 * puts the hub's value in the characteristic first, as a phone's stack does when the answer
 * arrives, fails the read of a value the hub lacks, and, like a phone, refuses an operation while
 * another awaits its answer. Registered in robolectric.properties.
 */
package hubstandin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class HubGattShadow extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    @Override
    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        HubStandIn hub = HubStandIn.withAddress(gatt.getDevice().getAddress());
        if (hub.busy) {
            return false;
        }
        byte[] value = hub.read(characteristic.getUuid());
        if (value == null) {
            // Nothing to read: the phone reports status 2, read not permitted, and keeps no value.
            getGattCallback().onCharacteristicRead(gatt, characteristic, new byte[0], BluetoothGatt.GATT_READ_NOT_PERMITTED);
            return true;
        }
        characteristic.setValue(value);
        return super.readCharacteristic(characteristic);
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return !HubStandIn.withAddress(gatt.getDevice().getAddress()).busy && super.writeCharacteristic(characteristic);
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return !HubStandIn.withAddress(gatt.getDevice().getAddress()).busy && super.writeDescriptor(descriptor);
    }
}
