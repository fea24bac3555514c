/*
 * Represents one Bluetooth LE device found by scanning and drives its connection over Android
 * GATT. Scan results flow through updateWithAdvertisementDataAndRSSI, which refreshes the RSSI
 * median, name, button state, category, functions and network id. connectGatt wraps the caller's
 * callback, and every GATT event is handled after it is forwarded. The handling runs in this
 * order: the device info service is read first, the firmware major version is checked, then the
 * remaining services are set up, and handling the IO service marks interrogation finished. Every
 * GATT read or write goes through one FIFO queue, so only one operation is in flight at a time.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.ParcelUuid;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BatteryServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.DeviceInfoServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.DeviceServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.IOServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceImpl;
import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.LegoServiceFactory;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Fields such as name, connectState, services, batteryLevel, category, deviceInfo and
 * callbackHelper are not declared here, so they are inherited from LegoDeviceImpl. Every change
 * this class makes to them is reported through callbackHelper.
 */
public class LegoBluetoothDeviceImpl extends LegoDeviceImpl implements LegoBluetoothDevice {
    /**
     * Size of the sliding window of scan RSSI samples whose median is reported as the device's
     * RSSI.
     */
    public static final int NUMBER_OF_RSSI_VALUES_TO_AVERAGE = 10;
    /**
     * Exact byte length an attached-IO notification must have when it reports an attach; a detach
     * needs only 2 bytes.
     */
    private static final int SIZE_OF_ATTACHED_IO_DATA = 12;
    /**
     * The standard Client Characteristic Configuration descriptor. Writing it is what makes the
     * remote device start or stop sending notifications for a characteristic.
     */
    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set from every callback in connectGatt, so it is null until the first GATT event arrives.
     * The operation queue, notification setup and disconnect all use it.
     */
    private BluetoothGatt bluetoothGatt = null;
    private BluetoothIO bluetoothIO;
    /**
     * Makes the move to the interrogation-finished state happen once per connection. It is set
     * when the IO service is handled and cleared by resetState.
     */
    private boolean interrogationFinished = false;
    private boolean advertising = false;

    /**
     * FIFO window of the most recent scan RSSI samples, holding at most
     * NUMBER_OF_RSSI_VALUES_TO_AVERAGE entries. The oldest sample is dropped first.
     */
    private Queue<Integer> rssiValues = new LinkedList<>();
    private int averageRSSI;
    /**
     * Compared with the window size in calculateAverageRSSI. While it is at most the window size,
     * the median is recomputed on every sample.
     */
    private int rssiIndex;

    /**
     * Parsed form of the latest advertisement packet. It is replaced on every scan update.
     */
    private ScanRecord scanRecord;

    //GATT operations executed one at a time, each started when the previous one completes
    private Queue<SynchronousQueueElement> synchronousOperationsQueue = new ConcurrentLinkedQueue<>();

    //Wrapper of android bluetooth device
    private final AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper;

    //Services
    private IOServiceDefinition ioServiceDefinition = BluetoothServiceDefinition.ioServiceDefinition();

    //Device service
    private DeviceServiceDefinition deviceServiceDefinition = BluetoothServiceDefinition.deviceServiceDefinition();
    private BluetoothGattCharacteristic nameCharacteristic;
    private BluetoothGattCharacteristic ioCharacteristic;
    private BluetoothGattCharacteristic buttonCharacteristic;
    private BluetoothGattCharacteristic lowVoltageAlertCharacteristic;

    //Device info service
    private DeviceInfoServiceDefinition deviceInfoServiceDefinition = BluetoothServiceDefinition.deviceInfoServiceDefinition();
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic manufacturerCharacteristic;

    //Battery service
    private BatteryServiceDefinition batteryServiceDefinition = BluetoothServiceDefinition.batteryServiceDefinition();
    private BluetoothGattCharacteristic batteryLevelCharacteristic;

    /**
     * The advertisement is processed before the wrapper field is set, and the name taken from the
     * scan record is then overwritten with the wrapper's name. resetState clears the RSSI window
     * afterwards, but averageRSSI keeps the value computed from this first sample.
     */
    private LegoBluetoothDeviceImpl(final AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper, byte[] advertisementData, int rssi) {
        updateWithAdvertisementDataAndRSSI(advertisementData, rssi);
        this.androidBluetoothDeviceWrapper = androidBluetoothDeviceWrapper;
        this.scanRecord = ScanRecord.parseFromBytes(advertisementData);
        this.name = this.androidBluetoothDeviceWrapper.getName();
        resetState();
    }

    /**
     * The only way to create an instance, because the constructor is private.
     */
    public static LegoBluetoothDevice deviceWithWrapper(AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper, byte[] advertisementPacket, int rssi) {
        return new LegoBluetoothDeviceImpl(androidBluetoothDeviceWrapper, advertisementPacket, rssi);
    }

    /**
     * Returns the object to its just-discovered state. Interrogation has to run again on the next
     * connection, services and battery level are forgotten, and advertising goes back to false.
     */
    private void resetState() {
        LDSDKLogger.i("Resetting state for device: " + getName());
        interrogationFinished = false;
        rssiValues.clear();
        services.clear();
        batteryLevel = null;
        advertising = false;
    }

    public boolean isAdvertising() {
        return advertising;
    }

    /**
     * The connection state changes only when the device is in one of the two disconnected states.
     */
    public void setAdvertising(boolean advertising) {
        this.advertising = advertising;
        updateConnectionStateUponAdvertisingChange();
    }

    @Override
    public String getDeviceId() {
        return androidBluetoothDeviceWrapper != null ? androidBluetoothDeviceWrapper.getAddress() : null;
    }

    @Override
    public void setName(String name) {
        // A rename is only sent once interrogation has finished, because nameCharacteristic is
        // found during service setup and is null before then.
        if (connectState != LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED) {
            LDSDKLogger.w("Ignoring call to set device name - not connected to device");
            return;
        }

        final String oldName = this.name;
        this.name = name;

        // The value is never null, even for an empty name. This matters because the operation
        // queue treats a null value as a read, not a write.
        final byte[] byteValue = this.name.isEmpty() ? new byte[0] : this.name.getBytes(StandardCharsets.UTF_8);
        addWriteOfCharacteristicToQueue(nameCharacteristic, byteValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // The name change is reported at once, before the write completes. If the write fails, the
        // device-service write handler queues a read of the name to get the real value back.
        this.callbackHelper.performDidChangeNameCallback(this, oldName, name);
    }

    public void updateWithAdvertisementDataAndRSSI(byte[] advertisementPacket, int rssi) {
        // The RSSI sample is recorded even when the packet carries no usable service data.
        calculateAverageRSSI(rssi);

        scanRecord = ScanRecord.parseFromBytes(advertisementPacket);
        final String oldName = this.name;
        // A null name from the scan record replaces the current name but fires no callback. Only a
        // non-null name that differs from the old one fires one.
        this.name = scanRecord.getDeviceName();
        if (this.name != null && !this.name.equals(oldName)) {
            callbackHelper.performDidChangeNameCallback(this, oldName, this.name);
        }

        if (scanRecord.getManufacturerSpecificData() == null) {
            LDSDKLogger.d("Manufacturer ScanRecord was null");
        }

        //Get Services
        ParcelUuid serviceDataUUID = ParcelUuid.fromString("00001523-0000-1000-8000-00805f9b34fb");
        // The bytes of this service data are read by position: 0 is the button state, 1 the
        // category, 2 the supported functions and 3 the last connected network id. Missing
        // trailing bytes leave the matching fields unchanged.
        byte[] data = scanRecord.getServiceData(serviceDataUUID);
        if (data == null || data.length == 0) {
            LDSDKLogger.e(String.format("Did not find any ServiceData for service %s", serviceDataUUID.toString()));
            return;
        }
        // After the empty check this test always passes. Each later test adds one more field as
        // the payload gets longer; for example, a 2-byte payload updates only the button and the
        // category.
        if (data.length >= 1) {
            updateButtonState(data[0]);
        }
        if (data.length >= 2) {
            category = LegoDevice.DeviceCategory.fromInteger(data[1]);
        }
        if (data.length >= 3) {
            supportedFunctions = LegoDevice.DeviceFunction.fromInteger(data[2]);
        }
        if (data.length >= 4) {
            // The raw signed byte is stored, so values 0x80 to 0xFF become negative ints.
            lastConnectedNetworkId = data[3];
        }
    }

    private void updateButtonState(byte encodedButtonState) {
        boolean oldButtonState = this.buttonPressed;
        // Only the value 1 means pressed; 0 or any other byte means released. The callback fires
        // only on a real change, so repeated advertisements with the same state stay silent.
        this.buttonPressed = encodedButtonState == 1;
        if (buttonPressed != oldButtonState) {
            LDSDKLogger.d(String.format("Button %s", buttonPressed ? "pushed" : "released"));
            callbackHelper.performDidChangeButtonStateCallback(this, buttonPressed);
        }
    }

    public void calculateAverageRSSI(int rssi) {
        // Both branches append the new sample. Once the window is full, the oldest sample is also
        // removed, so the size stays at 10.
        if (rssiValues.size() < NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
            rssiValues.add(rssi);
        } else {
            rssiValues.add(rssi);
            rssiValues.remove();
        }
        // rssiIndex is not changed anywhere else in this file, so this test holds on every call
        // and the median is recomputed on each sample.
        if (rssiIndex <= NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
            List<Integer> rssiValuesAsList = new ArrayList<>();
            rssiValuesAsList.addAll(rssiValues);
            Collections.sort(rssiValuesAsList);
            // For an odd count this picks the true median. For example, [-80,-70,-60] gives index
            // 1, so -70. For an even count it picks the upper of the two middle values:
            // [-80,-75,-70,-60] gives index 2, so -70.
            averageRSSI = rssiValuesAsList.get(rssiValuesAsList.size() / 2);
        }
        if (rssiIndex == NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
            rssiIndex = 0;
        }
    }

    public void updateDeviceState(DeviceState connectionState) {
        LDSDKLogger.i("DeviceConnectionState updated! New state: " + connectionState);
        this.connectState = connectionState;
    }

    @Override
    public int getRSSIValue() {
        return averageRSSI;
    }

    @Override
    public DeviceCategory getCategory() {
        return category;
    }

    @Override
    public DeviceFunction getSupportedFunctions() {
        return supportedFunctions;
    }

    @Override
    public int getLastConnectedNetworkId() {
        return lastConnectedNetworkId;
    }

    @Override
    public boolean isLowVoltage() {
        return lowVoltage;
    }

    /**
     * The list is kept in ascending connect-id order after each insert. For example, adding id 1
     * to [3] gives [1, 3]. The comparator's parameter names are swapped, but it still compares the
     * first argument with the second.
     */
    private void addService(LegoService service) {
        this.services.add(service);
        //Sort services
        Collections.sort(this.services, new Comparator<LegoService>() {
            @Override
            public int compare(LegoService rhs, LegoService lhs) {
                int first = rhs.getConnectInfo().getConnectId();
                int second = lhs.getConnectInfo().getConnectId();
                return (first == second ? 0 : (first > second ? 1 : -1));
            }
        });
    }

    private void removeService(LegoService service) {
        this.services.remove(service);
    }

    protected void connectGatt(Context context, boolean autoConnect, final BluetoothGattCallback bluetoothGattCallback) {
        updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_CONNECTING);
        // The caller's callback is wrapped. In every event the stored gatt is updated and the
        // caller is notified first, then this class does its own processing.
        androidBluetoothDeviceWrapper.connectGatt(context, autoConnect, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                bluetoothGatt = gatt;
                bluetoothGattCallback.onConnectionStateChange(gatt, status, newState);
                // Runs after the caller's callback, so the caller sees the event before
                // connectState changes.
                updateConnectionStateUponConnectionStateChange(status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                bluetoothGatt = gatt;
                bluetoothGattCallback.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LDSDKLogger.d(String.format("Did discover services for device: %s", getName()));
                    // A successful discovery with zero services is only logged. No characteristics
                    // are set up, so the device stays interrogating.
                    if (bluetoothGatt.getServices().size() == 0) {
                        LDSDKLogger.e(String.format("Did not find any services for device %s", getName()));
                    }
                    for (BluetoothGattService service : bluetoothGatt.getServices()) {
                        //Only the device info service is queried here; the others follow once its values are read
                        BluetoothServiceDefinition serviceDefinition = BluetoothServiceDefinition.serviceDefinitionWithUUID(service.getUuid());
                        if (serviceDefinition != null) {
                            LDSDKLogger.d(String.format("Adding service: %s", serviceDefinition.toString()));
                        } else {
                            LDSDKLogger.e(String.format("Did discover service with unknown UUID %s", service.getUuid().toString()));
                        }
                        if (DeviceInfoServiceDefinition.getInstance().matchesService(service)) {
                            discoverCharacteristicsForService(service);
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                // A read completion ends the operation at the head of the queue, so the head is
                // removed before the next operation is started below.
                synchronousOperationsQueue.poll();
                bluetoothGatt = gatt;
                bluetoothGattCallback.onCharacteristicRead(gatt, characteristic, status);

                LDSDKLogger.i(String.format("Read characteristic %s with value %s", characteristic.getUuid(), Arrays.toString(characteristic.getValue())));

                //Identify characteristic and deliver value to correct service; a failed read has no
                //value to deliver
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    handleReadOrUpdatedCharacteristic(characteristic);
                }
                executeNextOperationQueue();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) throws LDSDKError {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Removes the completed write from the head of the queue.
                synchronousOperationsQueue.poll();
                bluetoothGatt = gatt;
                bluetoothGattCallback.onCharacteristicWrite(gatt, characteristic, status);
                LDSDKError bleErrorOnFailedWrite = null;
                // LDSDKError is declared in the throws clause of an overriding callback, which
                // Java only allows for unchecked exceptions. The error is therefore thrown out of
                // the GATT callback.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    LDSDKLogger.e(String.format("Failed to write value for characteristic %s with status %d", characteristic.toString(), status));
                    bleErrorOnFailedWrite = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, "Failed with status: " + status);
                }

                // The write is routed by the service that owns the characteristic. Writes from the
                // IO service go to bluetoothIO, and writes from the device service go to the name
                // retry handler below.
                if (ioServiceDefinition.matchesService(characteristic.getService())) {
                    bluetoothIO.handleWriteResponseFromIOServiceWithCharacteristic(characteristic, bleErrorOnFailedWrite);
                } else if (deviceServiceDefinition.matchesService(characteristic.getService())) {
                    handleWriteResponseFromDeviceServiceWithCharacteristic(characteristic, bleErrorOnFailedWrite);
                } else {
                    LDSDKLogger.w(String.format("Received a did-write characteristic value for characteristic %s, but did not find a service to deliver it to", characteristic.toString()));
                }
                // The next queued operation is started before the error is thrown, so a failed
                // write does not stall the queue.
                executeNextOperationQueue();
                if (bleErrorOnFailedWrite != null) {
                    throw bleErrorOnFailedWrite;
                }
            }

            // Only a failed write of the name is acted on. The name was already changed locally
            // and reported by setName, so it is read back from the device.
            public void handleWriteResponseFromDeviceServiceWithCharacteristic(BluetoothGattCharacteristic characteristic, LDSDKError error) {
                //TODO Notify the user
                if (error != null && characteristic.equals(nameCharacteristic)) {
                    //When write was unsuccessfull the value of the name must be re-fetched from the Device
                    addReadOfCharacteristicToQueue(nameCharacteristic);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                bluetoothGatt = gatt;
                // A notification is not a queued operation, so unlike read and write completions
                // this callback does not remove anything from the queue.
                bluetoothGattCallback.onCharacteristicChanged(gatt, characteristic);

                //Identify characteristic and deliver value to correct service
                handleReadOrUpdatedCharacteristic(characteristic);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                // A descriptor read removes the queue head, but unlike the other completions it
                // does not start the next operation.
                synchronousOperationsQueue.poll();
                bluetoothGatt = gatt;
                bluetoothGattCallback.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                // Completes a notification-enable write queued by setCharacteristicNotification,
                // then moves the queue on.
                synchronousOperationsQueue.poll();
                bluetoothGatt = gatt;
                bluetoothGattCallback.onDescriptorWrite(gatt, descriptor, status);
                executeNextOperationQueue();
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                bluetoothGatt = gatt;
                bluetoothGattCallback.onReliableWriteCompleted(gatt, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                bluetoothGatt = gatt;
                bluetoothGattCallback.onReadRemoteRssi(gatt, rssi, status);
            }
        });
    }

    /**
     * Handles both read results and notifications. The device, IO and device info services are
     * matched by service. The battery level is matched by object equality with the stored
     * characteristic, and that test is reached only after the three service checks fail.
     */
    public void handleReadOrUpdatedCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (ioServiceDefinition.matchesService(characteristic.getService())) {
            bluetoothIO.handleUpdatedInputServiceCharacteristic(characteristic);
        } else if (deviceServiceDefinition.matchesService(characteristic.getService())) {
            handleUpdatedDeviceServiceCharacteristic(characteristic);
        } else if (deviceInfoServiceDefinition.matchesService(characteristic.getService())) {
            handleUpdatedDeviceInfoServiceCharacteristic(characteristic);
        } else if (batteryLevelCharacteristic.equals(characteristic)) {
            handleUpdatedBatteryLevelCharacteristic(characteristic);
        } else {
            LDSDKLogger.w(String.format("Received update for unknown characteristic: %s", characteristic));
        }
    }

    //Getter and setters
    @Override
    public BluetoothDevice getAndroidBluetoothDevice() {
        return androidBluetoothDeviceWrapper.getDevice();
    }

    protected void disconnectAndCloseGatt() {
        // The queue is cleared first, so no pending operation can start against a closing
        // connection. State is reset only when a GATT connection exists.
        synchronousOperationsQueue.clear();
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            resetState();
        }
    }

    /**
     * Sets up one discovered service. Known services get their characteristics looked up and their
     * reads or notification subscriptions queued. A UUID with no known definition is ignored.
     */
    private void discoverCharacteristicsForService(BluetoothGattService service) {
        BluetoothServiceDefinition serviceDefinition = BluetoothServiceDefinition.serviceDefinitionWithUUID(service.getUuid());
        if (serviceDefinition == null) {
            return;
        }

        LDSDKLogger.d(String.format("Did discover characteristics for %s", serviceDefinition.getServiceName()));
        LDSDKLogger.i(String.format("%s sucessfully added", serviceDefinition.getServiceName()));
        // The device info service queues reads of its four text characteristics. Each read result
        // goes to handleUpdatedDeviceInfoServiceCharacteristic, where the firmware check starts
        // the setup of the other services.
        if (BluetoothServiceDefinition.deviceInfoServiceDefinition().matchesService(service)) {
            deviceInfoServiceDefinition = (DeviceInfoServiceDefinition) serviceDefinition;
            firmwareRevisionCharacteristic = BluetoothHelper.create(deviceInfoServiceDefinition.getFirmwareRevision().getUuid(), service);
            hardwareRevisionCharacteristic = BluetoothHelper.create(deviceInfoServiceDefinition.getHardwareRevision().getUuid(), service);
            softwareRevisionCharacteristic = BluetoothHelper.create(deviceInfoServiceDefinition.getSoftwareRevision().getUuid(), service);
            manufacturerCharacteristic = BluetoothHelper.create(deviceInfoServiceDefinition.getManufacturerName().getUuid(), service);
            addReadOfCharacteristicToQueue(firmwareRevisionCharacteristic);
            // Hardware revision is the only device info characteristic checked for null before it
            // is queued.
            if (hardwareRevisionCharacteristic != null) {
                addReadOfCharacteristicToQueue(hardwareRevisionCharacteristic);
            }
            addReadOfCharacteristicToQueue(softwareRevisionCharacteristic);
            addReadOfCharacteristicToQueue(manufacturerCharacteristic);
        } else if (BluetoothServiceDefinition.deviceServiceDefinition().matchesService(service)) {
            deviceServiceDefinition = (DeviceServiceDefinition) serviceDefinition;
            nameCharacteristic = BluetoothHelper.create(deviceServiceDefinition.getDeviceName().getUuid(), service);
            ioCharacteristic = BluetoothHelper.create(deviceServiceDefinition.getAttachedIO().getUuid(), service);
            buttonCharacteristic = BluetoothHelper.create(deviceServiceDefinition.getDeviceButton().getUuid(), service);
            lowVoltageAlertCharacteristic = BluetoothHelper.create(deviceServiceDefinition.getLowVoltageAlert().getUuid(), service);
            // The name is read once. Attached IO, button and low voltage are subscribed, and each
            // subscription queues its own descriptor write.
            if (nameCharacteristic != null) {
                LDSDKLogger.i("Succesfully added device 'name' characteristic");
                addReadOfCharacteristicToQueue(nameCharacteristic);
            }
            if (ioCharacteristic != null) {
                LDSDKLogger.i("Succesfully added device 'Attached IO' characteristic");
                setCharacteristicNotification(ioCharacteristic, true);
            }
            if (buttonCharacteristic != null) {
                LDSDKLogger.i("Succesfully added device 'Button state' characteristic");
                setCharacteristicNotification(buttonCharacteristic, true);
            }
            if (lowVoltageAlertCharacteristic != null) {
                LDSDKLogger.i("Succesfully added device 'Low Voltage Alert' characteristic");
                setCharacteristicNotification(lowVoltageAlertCharacteristic, true);
            }
        } else if (BluetoothServiceDefinition.ioServiceDefinition().matchesService(service)) {
            // Handling the IO service is what finishes interrogation. It runs in the service order
            // given by the GATT, so services after it in that order may still be queuing setup
            // work.
            bluetoothIO = BluetoothIO.bluetoothIO(service, this);

            //Update after last Characteristic is discovered
            if (!interrogationFinished) {
                // The flag is set before the state change so that a second call for an IO service
                // cannot repeat the transition.
                interrogationFinished = true;
                updateConnectionStateUponServicesDiscovered();
            }
        } else if (BluetoothServiceDefinition.batteryServiceDefinition().matchesService(service)) {
            batteryServiceDefinition = (BatteryServiceDefinition) serviceDefinition;
            // The battery level is read once now, and later changes arrive as notifications.
            batteryLevelCharacteristic = BluetoothHelper.create(batteryServiceDefinition.getBatteryLevel().getUuid(), service);
            addReadOfCharacteristicToQueue(batteryLevelCharacteristic);
            setCharacteristicNotification(batteryLevelCharacteristic, true);
        } else {
            LDSDKLogger.w(String.format("Discovered characteristics for unknown service with UUID %s", service.getUuid().toString()));
        }
    }

    /**
     * Setting the value to null before enqueueing is what marks the queue entry as a read.
     * executeNextOperationQueue reads when the stored value is null.
     */
    private void addReadOfCharacteristicToQueue(BluetoothGattCharacteristic characteristic) {
        // A queued read carries no value, though the characteristic may still hold one written
        // before.
        characteristic.setValue((byte[]) null);
        addOperationToSynchronousQueue(characteristic, null);
    }

    @Override
    public void addWriteOfCharacteristicToQueue(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        //Updating value to queue
        characteristic.setWriteType(writeType);
        // The write type and value are set on the shared characteristic object, and the value is
        // then copied into the queue entry when it is enqueued.
        characteristic.setValue(value);
        addOperationToSynchronousQueue(characteristic, null);
    }

    /**
     * The characteristic's or descriptor's current value is stored in the queue entry when it is
     * added. This lets the same characteristic be queued several times with different values. An
     * operation starts here only when the queue was empty; otherwise a completion callback starts
     * it.
     */
    private synchronized void addOperationToSynchronousQueue(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        if (characteristic != null) {
            synchronousOperationsQueue.add(new SynchronousQueueElement(characteristic, characteristic.getValue()));
        } else {
            synchronousOperationsQueue.add(new SynchronousQueueElement(descriptor, descriptor.getValue()));
        }
        // A size of 1 after adding means nothing was in flight, so this operation must be started
        // here. Starting it when the size is larger would run two GATT operations at once.
        if (synchronousOperationsQueue.size() == 1) {
            executeNextOperationQueue();
        }
    }

    /**
     * Starts the operation at the head of the queue without removing it. The entry stays there
     * until its completion callback removes it.
     */
    private synchronized void executeNextOperationQueue() {
        if (synchronousOperationsQueue.size() > 0) {
            SynchronousQueueElement nextElement = synchronousOperationsQueue.element();
            if (nextElement.characteristic != null) {
                // The saved value is put back on the characteristic before writing, because a
                // later enqueue may have changed the shared object's value in the meantime.
                if (nextElement.value != null) {
                    nextElement.characteristic.setValue(nextElement.value);
                    bluetoothGatt.writeCharacteristic(nextElement.characteristic);
                } else {
                    bluetoothGatt.readCharacteristic(nextElement.characteristic);
                }
            } else {
                // Descriptor entries follow the same rule: a stored value means write, and null
                // means read.
                if (nextElement.value != null) {
                    nextElement.descriptor.setValue(nextElement.value);
                    bluetoothGatt.writeDescriptor(nextElement.descriptor);
                } else {
                    bluetoothGatt.readDescriptor(nextElement.descriptor);
                }
            }
        }
    }

    /**
     * Notifications need two steps: local routing through setCharacteristicNotification and a
     * queued write of the configuration descriptor to the device. The local call is made at once,
     * but the descriptor write waits its turn in the queue.
     */
    @Override
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        LDSDKLogger.d(String.format("Notifications for characteristic %s set to %b", characteristic.getUuid(), enabled));
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        // Enabling writes the platform's notification-enable value. Disabling writes two zero
        // bytes, which turns off both notifications and indications.
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[]{0x00, 0x00});
        addOperationToSynchronousQueue(null, descriptor);
    }

    @Override
    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public void updateConnectionStateUponConnectionStateChange(int status, int newState) {
        // Any non-success status counts as disconnected and not advertising, whatever newState
        // says.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
            return;
        }

        switch (newState) {
            case BluetoothGatt.STATE_CONNECTING:
                updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_CONNECTING);
                break;
            case BluetoothGatt.STATE_CONNECTED:
                // Connected means interrogating, not ready. The ready state comes only after the
                // IO service is handled.
                updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_INTERROGATING);
                break;
            case BluetoothGatt.STATE_DISCONNECTING:
                // Disconnecting is the only transition that looks at the advertising flag. Full
                // disconnection always maps to not advertising.
                if (isAdvertising()) {
                    updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING);
                } else {
                    updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
                }
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
                break;
            default:
                LDSDKLogger.e("Reached default case when trying to determine new LegeBluetoothDevice state. Unknown state was: " + newState);
                break;
        }
    }

    private void updateConnectionStateUponServicesDiscovered() {
        // A device that dropped to disconnected during setup is not moved back to the ready state.
        if (connectState != DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING) {
            updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED);
        }
    }

    /**
     * Only flips between the two disconnected states to match the advertising flag. Connecting and
     * connected states are left alone.
     */
    private void updateConnectionStateUponAdvertisingChange() {
        if (connectState == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING && advertising) {
            updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING);
        }
        if (connectState == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING && !advertising) {
            updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
        }
    }

    private void handleUpdatedDeviceServiceCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Characteristics are matched by the UUIDs in the device service definition that was
        // stored when the service was set up.
        if (deviceServiceDefinition.getDeviceName().matchesCharacteristic(characteristic)) {
            final String oldName = getName();
            // The raw bytes are decoded as UTF-8, and the callback fires only when the decoded
            // name differs from the current one.
            final String newName = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            LDSDKLogger.d(String.format("Received new device name: %s", newName));
            this.name = newName;
            if (!newName.equals(oldName)) {
                callbackHelper.performDidChangeNameCallback(this, oldName, newName);
            }
        } else if (deviceServiceDefinition.getAttachedIO().matchesCharacteristic(characteristic)) {
            LDSDKLogger.d(String.format("Received characteristics for attacthed IOs: %s", ByteUtils.toHexString(characteristic.getValue())));
            handleAttachedIOData(characteristic.getValue());
        } else if (deviceServiceDefinition.getDeviceButton().matchesCharacteristic(characteristic)) {
            LDSDKLogger.d(String.format("Received update for button state characteristic: %s", ByteUtils.toHexString(characteristic.getValue())));
            // A button value must be exactly one byte. Any other length is logged and leaves the
            // state unchanged.
            if (characteristic.getValue().length != 1) {
                LDSDKLogger.e(String.format("Unexpected lenght of button state characteristic, expected %d but was %d", 1, characteristic.getValue().length));
                return;
            }
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            final boolean oldButtonState = this.buttonPressed;
            // Same encoding as the advertisement: 1 means pressed and any other value means
            // released.
            this.buttonPressed = value == 1;
            if (oldButtonState != this.buttonPressed) {
                callbackHelper.performDidChangeButtonStateCallback(this, this.buttonPressed);
            }
        } else if (deviceServiceDefinition.getLowVoltageAlert().matchesCharacteristic(characteristic)) {
            LDSDKLogger.d(String.format("Received updated value for lowVoltageAlert: %s", ByteUtils.toHexString(characteristic.getValue())));
            handleUpdatedLowVoltageAlertCharacteristic(characteristic);
        } else {
            LDSDKLogger.w(String.format("Received updated value for unknown characteristic %s", characteristic));
        }
    }

    /**
     * Layout: byte 0 is the connect id and byte 1 the event type, where 0 means detached and
     * anything else attached. An attach also carries byte 2 as the hub index, byte 3 as the IO
     * type, bytes 4-7 as the hardware revision and bytes 8-11 as the software revision, 12 bytes in
     * total. A detach needs only the first 2 bytes.
     */
    private void handleAttachedIOData(byte[] data) {
        // Fewer than 2 bytes cannot hold the connect id and event type, so the failure is reported
        // as a failed service add.
        if (data.length < 2) {
            String errorMessage = String.format("Did receive IO attached/detached notification from Device with size %d, must be size %d for attached and size %d for detached", data.length, SIZE_OF_ATTACHED_IO_DATA, 2);
            LDSDKLogger.e(errorMessage);
            LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, errorMessage);
            callbackHelper.performDidFailToAddServiceWithErrorCallback(this, error);
            return;
        }
        byte connectId = data[0];
        byte eventType = data[1];

        // An event type of 0 is a detach; any other value is treated as an attach.
        if (eventType == 0) {
            //Detached
            LegoService legoService = serviceWithConnectID(connectId);
            if (legoService != null) {
                removeService(legoService);
                callbackHelper.performDidRemoveServiceCallback(this, legoService);
                LDSDKLogger.i(String.format("Removed input/output: %s", legoService.getConnectInfo()));
            } else {
                LDSDKLogger.w(String.format("Recieved notification for detached IO with unknown connect id %d", connectId));
            }
        } else {
            // An attach must be exactly 12 bytes long; both a shorter and a longer payload are
            // rejected.
            if (data.length != SIZE_OF_ATTACHED_IO_DATA) {
                String errorMessage = String.format("Did receive IO attached notification from Device with size %d, must be size %d", data.length, SIZE_OF_ATTACHED_IO_DATA);
                LDSDKLogger.e(errorMessage);
                LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, errorMessage);
                callbackHelper.performDidFailToAddServiceWithErrorCallback(this, error);
                return;
            }
            byte hubIndex = data[2];
            byte ioType = data[3];
            // Each revision takes four bytes: bytes 4 to 7 for hardware and bytes 8 to 11 for
            // software. copyOfRange excludes its end index.
            byte[] hwRevisionBytes = Arrays.copyOfRange(data, 4, 8);
            Revision hwRevision = Revision.createFromData(hwRevisionBytes);
            byte[] swRevisionBytes = Arrays.copyOfRange(data, 8, 12);
            Revision swRevision = Revision.createFromData(swRevisionBytes);

            ConnectInfo connectInfo = new ConnectInfo(connectId, hubIndex, ioType,
                    hwRevision, swRevision);

            // Creating the service may return null, and in that case the attach is dropped
            // silently after the duplicate check.
            LegoService createdService = LegoServiceFactory.create(connectInfo, bluetoothIO, this);

            // contains relies on the services' own equals, so a repeated attach notification that
            // produces an equal service is ignored.
            if (services.contains(createdService)) {
                LDSDKLogger.w(String.format("Will ignore duplicate notification for attached IO: %s", connectInfo));
                return;
            }

            if (createdService != null) {
                addService(createdService);
                LDSDKLogger.i(String.format("Added input/output %s",
                        createdService.getConnectInfo().toString()));
                callbackHelper.performDidAddServiceCallback(this, createdService);
                // The default input format is applied only after listeners have been told the
                // service was added.
                if (createdService.getDefaultInputFormat() != null) {
                    createdService.updateInputFormat(createdService.getDefaultInputFormat());
                }
            }
        }
    }

    /**
     * Each device info read fills one text field of deviceInfo. The firmware check below runs on
     * every such update once deviceInfo reports itself complete.
     */
    private void handleUpdatedDeviceInfoServiceCharacteristic(BluetoothGattCharacteristic characteristic) {
        final String value = new String(characteristic.getValue(), StandardCharsets.UTF_8);
        if (deviceInfoServiceDefinition.getFirmwareRevision().matchesCharacteristic(characteristic)) {
            deviceInfo.setFirmwareRevisionString(value);
        } else if (deviceInfoServiceDefinition.getHardwareRevision().matchesCharacteristic(characteristic)) {
            deviceInfo.setHardwareRevisionString(value);
        } else if (deviceInfoServiceDefinition.getSoftwareRevision().matchesCharacteristic(characteristic)) {
            deviceInfo.setSoftwareRevisionString(value);
        } else if (deviceInfoServiceDefinition.getManufacturerName().matchesCharacteristic(characteristic)) {
            deviceInfo.setManufacturerName(value);
        }
        if (deviceInfo.isComplete()) {
            LDSDKError error = null;
            Revision SDKMinimumSupportedRevision = Revision.createFromString("1.0.3.0");
            // Only the major version decides whether setup continues. A firmware major version at
            // or below the reference's major version lets the remaining services be set up. A
            // higher major version gets the unsupported-firmware error, and the remaining services
            // are never set up, so interrogation does not finish.
            Revision firmwareRevision = deviceInfo.getFirmwareRevision();
            //The firmware major version must not exceed the supported major version
            if (firmwareRevision.getMajorVersion() <= SDKMinimumSupportedRevision.getMajorVersion()) {
                LDSDKLogger.i("Did find Device with firmware supported by SDK - querying characteristics for remaining services");
                //Query remaining services
                for (BluetoothGattService service : bluetoothGatt.getServices()) {
                    // The device info service is skipped here because it was already set up during
                    // discovery.
                    if (!DeviceInfoServiceDefinition.getInstance().matchesService(service)) {
                        discoverCharacteristicsForService(service);
                    }
                }
                //Verify firmware revision
                if (firmwareRevision.getMajorVersion() == SDKMinimumSupportedRevision.getMajorVersion() && firmwareRevision.getMinorVersion() > SDKMinimumSupportedRevision.getMinorVersion()) {
                    LDSDKLogger.w(String.format("SDK is tested to work with Device Firmware version %s but is connected to a Device with Firmware version %s.%n All Device features may not be supported by SDK.", SDKMinimumSupportedRevision, firmwareRevision));
                }
            } else {
                LDSDKLogger.e(String.format("Did connect to Device with firmware version %s where minimum required major version is %d", firmwareRevision, SDKMinimumSupportedRevision.getMajorVersion()));
                error = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_UNSUPPORTED_FIRMWARE_VERSION, String.format("Device firmware version %s not supported by SDK, SDK requires firmware major version %d", firmwareRevision, SDKMinimumSupportedRevision.getMajorVersion()));
            }
            // Listeners always get the device info. The error is null unless the major version was
            // rejected.
            callbackHelper.performDidUpdateDeviceInfoCallack(this, deviceInfo, error);
        }
    }

    private void handleUpdatedBatteryLevelCharacteristic(BluetoothGattCharacteristic characteristic) {
        LDSDKLogger.d(String.format("Received new batterylevel %s", Arrays.asList(characteristic.getValue())));
        // A battery value must be one byte. It is read as unsigned, so the result is in the range
        // 0 to 255.
        if (characteristic.getValue().length == 1) {
            batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            callbackHelper.performDidUpdateBatteryLevelCallback(this, batteryLevel);
        }
    }

    private void handleUpdatedLowVoltageAlertCharacteristic(BluetoothGattCharacteristic characteristic) {
        LDSDKLogger.d(String.format("Received new low voltage alert %s", ByteUtils.toHexString(characteristic.getValue())));
        if (characteristic.getValue().length == 1) {
            // A single byte of 1 means low voltage, and any other byte means normal. Values of
            // other lengths are ignored.
            lowVoltage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1;
            callbackHelper.performDidUpdateLowVoltageStateCallback(this, lowVoltage);
        }
    }

    /**
     * Returns the first service whose connect id matches, or null. The byte connect id from a
     * notification is widened to an int before the comparison.
     */
    private LegoService serviceWithConnectID(int connectId) {
        for (LegoService service : services) {
            if (service.getConnectInfo().getConnectId() == connectId) {
                return service;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LegoBluetoothDeviceImpl that = (LegoBluetoothDeviceImpl) o;

        // Two devices are equal when their wrapper addresses are equal, or when both addresses are
        // null. Nothing else, including the name or the state, is compared.
        if (androidBluetoothDeviceWrapper.getAddress() != null ? !androidBluetoothDeviceWrapper.getAddress().equals(that.androidBluetoothDeviceWrapper.getAddress()) : that.androidBluetoothDeviceWrapper.getAddress() != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes by address only, which keeps it consistent with equals.
        return androidBluetoothDeviceWrapper.getAddress() != null ? androidBluetoothDeviceWrapper.getAddress().hashCode() : 0;
    }

    public void cleanUp() {
        // Clears the cached state but does not touch the GATT connection or the operation queue.
        LDSDKLogger.d(String.format("Cleaning up device %s", name));
        this.resetState();
    }

    //Private classes
    private static class SynchronousQueueElement {

        /**
         * Exactly one of characteristic and descriptor is set by the chosen constructor. A null
         * value means the entry is a read, and a non-null value means a write of that value.
         */
        private BluetoothGattCharacteristic characteristic = null;
        private BluetoothGattDescriptor descriptor = null;
        private byte[] value = null;

        public SynchronousQueueElement(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }

        public SynchronousQueueElement(BluetoothGattDescriptor descriptor, byte[] value) {
            this.descriptor = descriptor;
            this.value = value;
        }
    }
}
