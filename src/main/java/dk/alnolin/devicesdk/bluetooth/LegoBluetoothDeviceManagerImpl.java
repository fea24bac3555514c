package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.DeviceServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothScanCallbackListener;
import dk.alnolin.devicesdk.device.LegoDevice.DeviceState;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Internal implementation of the Bluetooth central BLE API
 */
public class LegoBluetoothDeviceManagerImpl implements LegoBluetoothDeviceManager
{
    private Context applicationContext = null;
    private final Set<LegoBluetoothDevice> devices = new HashSet<LegoBluetoothDevice>();
    private final Map<String, Long> deviceIdentifierToLastSeenTimeStamp = new HashMap<String, Long>();
    private final Map<String, DeviceConnectTimeoutCountDownTimer> deviceToConnectTimerDic = new HashMap<String, DeviceConnectTimeoutCountDownTimer>();
    private final Map<String, Long> deviceToReconnectCount = new HashMap<String, Long>();

    private long updateAdvertisingDevicesInterval = REFRESH_DEVICE_LIST_DEFAULT_INTERVAL;
    private static final long REFRESH_DEVICE_LIST_DEFAULT_INTERVAL = 2000; // default @ 2 seconds
    private static final long REFRESH_DEVICE_LIST_MINIMUM_INTERVAL = 1000; // minimum @ 1 second

    private static final long START_STOP_SCANNING_INTERVAL = 600; // @ .6 seconds

    private List<UUID> primaryServiceUUIds = new ArrayList<UUID>();
    private long connectRequestTimeoutInterval = 10000; // time in ms before giving up on connect request
    private boolean automaticReconnectOnConnectionLostEnabled = false;
    private final AndroidBluetoothAdapterWrapper bluetoothAdapter;
    private boolean userInitiatedDisconnect = false;

    private BluetoothDeviceManagerCallbackHelper callbackHelper = new BluetoothDeviceManagerCallbackHelper();

    public LegoBluetoothDeviceManagerImpl(AndroidBluetoothAdapterWrapper bluetoothAdapterWrapper)
    {
        primaryServiceUUIds.add(BluetoothServiceDefinition.ioServiceDefinition().getServiceUUID());
        primaryServiceUUIds.add(BluetoothServiceDefinition.deviceServiceDefinition().getServiceUUID());
        primaryServiceUUIds.add(BluetoothServiceDefinition.batteryServiceDefinition().getServiceUUID());
        primaryServiceUUIds.add(BluetoothServiceDefinition.deviceInfoServiceDefinition().getServiceUUID());

        bluetoothAdapter = bluetoothAdapterWrapper;
        bluetoothAdapter.connectCallbackListener(new AndroidBluetoothScanCallbackListener()
        {
            @Override
            public void onLeScan(AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper, int rssi, byte[] bytes)
            {
                // The device keeps and parses this copy, so it never shares the array the scan
                // callback passed in.
                byte[] bytesCopy = bytes.clone();

                // Only look for devices that advertise the device service
                List<UUID> uuidList = parseUuids(bytesCopy);

                if (uuidList.contains(DeviceServiceDefinition.getInstance().getServiceUUID()))
                {
                    LegoBluetoothDeviceImpl legoBluetoothDevice = (LegoBluetoothDeviceImpl) getLegoBluetoothDeviceWithAddress(androidBluetoothDeviceWrapper.getAddress());
                    if (legoBluetoothDevice == null)
                    {
                        LDSDKLogger.d("Adding new peripheral " + androidBluetoothDeviceWrapper.getName());
                        legoBluetoothDevice = (LegoBluetoothDeviceImpl) LegoBluetoothDeviceImpl.deviceWithWrapper(androidBluetoothDeviceWrapper, bytesCopy, rssi);
                        devices.add(legoBluetoothDevice);
                        callbackHelper.performDeviceDidAppearCallback(legoBluetoothDevice);
                    } else
                    {
                        // Even if the device is already in devices list we might receive valuable AD and RSSI data!
                        legoBluetoothDevice.updateWithAdvertisementDataAndRSSI(bytesCopy, rssi);
                    }

                    // update last seen timestamp
                    if (!androidBluetoothDeviceWrapper.getAddress().isEmpty())
                    {
                        deviceIdentifierToLastSeenTimeStamp.put(androidBluetoothDeviceWrapper.getAddress(), Calendar.getInstance().getTimeInMillis());
                    }
                    // Every matching advertisement marks the device as advertising again. The
                    // clean-up runnable clears this once the refresh interval passes without one.
                    legoBluetoothDevice.setAdvertising(true);
                }
            }

            LegoBluetoothDevice getLegoBluetoothDeviceWithAddress(String address)
            {
                for (LegoBluetoothDevice device : devices)
                {
                    if (device.getDeviceId().equals(address))
                    {
                        return device;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Starts scanning for Lego Hubs.
     *
     * @param context The context used to scan for devices.
     * @throws IllegalStateException If bluetooth LE is not available on device, or Bluetooth is not enabled
     *                               this method will throw IllegalStateException
     */
    @Override
    public void scan(Context context) throws IllegalStateException
    {
        // The main handler is set before the availability checks because every scan, clean-up and
        // reconnect runnable is posted through HandlerHelper.
        HandlerHelper.getInstance().setMainHandler(new Handler(context.getApplicationContext().getMainLooper()));

        // Availability is checked first, so a device without Bluetooth LE gets the "not available"
        // message rather than "not enabled".
        if (!isBluetoothAvailable())
        {
            throw new IllegalStateException("Bluetooth is not available on device");
        } else if (!isBluetoothEnabled())
        {
            throw new IllegalStateException("Bluetooth is not enabled");
        }
        startRepeatingScanning();
        startRepeatingCleanUpListOfDiscoveredDevices();
    }

    @Override
    public void stopScanning()
    {
        LDSDKLogger.i("Stop scanning...");
        stopRepeatingDeviceDisappearanceDiscovery();
        stopRepeatingScanning();
    }

    @Override
    public void connectToDevice(final Context context, final LegoBluetoothDevice device)
    {
        callbackHelper.performWillStartConnectingToDeviceCallback(device);
        // The timeout timer starts before connectGatt, so a connect call that never produces a
        // state change still ends in onFinish.
        addConnectTimeoutTimerForDevice(device, connectRequestTimeoutInterval);

        LDSDKLogger.d("Connecting to device: " + device.getAndroidBluetoothDevice().getAddress());

        // Keep the last known application context; reconnects pass a null context
        if (context != null)
        {
            applicationContext = context.getApplicationContext();
        }

        ((LegoBluetoothDeviceImpl) device).connectGatt(
                applicationContext,
                false,
                new BaseBluetoothGattCallback()
                {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
                    {
                        super.onConnectionStateChange(gatt, status, newState);

                        // A failed status is handled before newState is looked at, because a
                        // failure can arrive together with any state value.
                        if (status != BluetoothGatt.GATT_SUCCESS)
                        {
                            LDSDKLogger.i("onConnectionStateChange, not success");
                            bailOut("Unable to connect. Failed with status: " + status, status);
                            return;
                        }

                        if (newState != BluetoothProfile.STATE_CONNECTED)
                        {
                            LDSDKLogger.i("onConnectionStateChange, not connected, newState is " + newState);
                            bailOut("Disconnected from device", status);
                            return;
                        }

                        // The connect timer is cancelled here, before service discovery, so the
                        // timeout covers only the link being set up and not interrogation.
                        deviceDidConnect(device);

                        if (!gatt.discoverServices())
                        {
                            bailOut("Discovering services failed with status: " + status, status);
                            return;
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status)
                    {
                        super.onServicesDiscovered(gatt, status);

                        if (status != BluetoothGatt.GATT_SUCCESS)
                        {
                            bailOut("Fetching services failed with status: " + status, status);
                            return;
                        }

                        deviceInterrogationFinished(device);
                    }

                    private void bailOut(String message, int status)
                    {
                        LDSDKLogger.d(message);

                        // userInitiatedDisconnect is a single flag for the whole manager. It hides
                        // the next failure or disconnect callback after cancelDeviceConnection of
                        // a pending request, and it is cleared here whichever way this branch went.
                        if (!userInitiatedDisconnect)
                        {
                            // Only a device that finished interrogation counts as disconnected.
                            // Failing at any earlier stage is reported as a failure to connect.
                            if (device.getConnectState() == DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED)
                            {
                                deviceDidDisconnect(device, status);
                            } else
                            {
                                deviceDidFailToConnect(device, status);
                            }
                        }

                        userInitiatedDisconnect = false;
                    }
                });
    }

    private void deviceDidDisconnect(LegoBluetoothDevice device, int status)
    {
        ((LegoBluetoothDeviceImpl) device).cleanUp();

        String errorDescription = "";
        switch (status)
        {
            case BluetoothGatt.GATT_SUCCESS:
                break;
            case 8: // connection timed out
                errorDescription = String.format("Connection lost to device: %s", device.getName());
                LDSDKLogger.d(errorDescription);
                break;
            case 19: // connection terminated by the remote device
                LDSDKLogger.d(String.format("Connection closed from device: %s", device.getName()));
                break;
            default:
                errorDescription = String.format("Connection closed unexpectedly to device: %s", device.getName());
                LDSDKLogger.w(errorDescription);
                break;
        }

        LDSDKError error = null;
        // A null error is passed on for GATT_SUCCESS and for status 19, because those branches
        // leave errorDescription empty. Every other status produces a BLUETOOTH_CONNECTION_ERROR.
        if (!errorDescription.isEmpty())
        {
            error = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_CONNECTION_ERROR, errorDescription);
        }
        LDSDKLogger.d(String.format("Device did disconnect with status %d", status));
        // Pass this along to reconnect code

        boolean reconnectFlag = shouldAllowReconnectToDevice(device);
        callbackHelper.performDidDisconnectFromDeviceCallback(device, reconnectFlag, error);
        performReconnect(device, reconnectFlag);
    }

    private void deviceDidFailToConnect(LegoBluetoothDevice device, int errorCode)
    {
        LDSDKLogger.d(String.format("Device did fail to connect with status %d", errorCode));

        ((LegoBluetoothDeviceImpl)device).cleanUp();
        removeConnectTimeoutTimerForDevice(device);
        boolean reconnectFlag = shouldAllowReconnectToDevice(device);
        callbackHelper.performDidFailToConnectToDeviceCallback(device, reconnectFlag, null);
        performReconnect(device, reconnectFlag);
    }

    private void performReconnect(LegoBluetoothDevice device, boolean reconnectFlag)
    {
        // Without a reconnect the device is closed and taken out of the device set. If it
        // advertises again it is added as a new device and a new appear callback fires.
        if (reconnectFlag)
        {
            reconnectToDevice(device);
        } else
        {
            resetReconnectCountForDevice(device);
            ((LegoBluetoothDeviceImpl) device).disconnectAndCloseGatt();
            devices.remove(device);
        }
    }

    private void deviceDidConnect(LegoBluetoothDevice instance)
    {
        removeConnectTimeoutTimerForDevice(instance);
        callbackHelper.performDidStartInterrogatingDeviceCallback(instance);
    }

    private void deviceInterrogationFinished(LegoBluetoothDevice instance)
    {
        // Finishing interrogation clears the reconnect count, so a later connection loss gets a
        // fresh reconnect attempt.
        resetReconnectCountForDevice(instance);
        callbackHelper.performDidFinishInterrogatingDeviceCallback(instance);
    }

    /**
     * Indicates whether the device automatically tries to re-discover and connect
     * to a device in case of a device that gets disconnected
     *
     * @return true if reconnect is enabled
     */
    @Override
    public boolean isAutomaticReconnectOnConnectionLostEnabled()
    {
        return automaticReconnectOnConnectionLostEnabled;
    }

    /**
     * Enable or disable automatic reconnect
     *
     * @param enabled set true to enable automatic reconnect
     */
    @Override
    public void setAutomaticReconnectOnConnectionLostEnabled(boolean enabled)
    {
        this.automaticReconnectOnConnectionLostEnabled = enabled;
    }

    /**
     * Get the timeout interval which the device waits for a connection to be established
     *
     * @return the connection timeout interval in milliseconds
     */
    @Override
    public long getConnectRequestTimeoutInterval()
    {
        return connectRequestTimeoutInterval;
    }

    /**
     * Set the timeout interval the device will wait for an established connection to
     * the BLE Central device
     *
     * @param intervalInMillis the timeout interval in milliseconds
     */
    @Override
    public void setConnectRequestTimeoutInterval(long intervalInMillis)
    {
        this.connectRequestTimeoutInterval = intervalInMillis;
    }

    /**
     * Adds a Devices connect timeout timer and initializes it with timeoutInMillis milliseconds
     *
     * @param device          the device to which the connect timer belongs
     * @param timeoutInMillis the number of milliseconds timer should be initialized with
     */
    private void addConnectTimeoutTimerForDevice(LegoBluetoothDevice device, long timeoutInMillis)
    {
        DeviceConnectTimeoutCountDownTimer timer = new DeviceConnectTimeoutCountDownTimer(device, timeoutInMillis);
        timer.start();
        // Timers are keyed by the Android device address, and the same key is used to look them up
        // and remove them.
        deviceToConnectTimerDic.put(device.getAndroidBluetoothDevice().getAddress(), timer);
    }

    private class DeviceConnectTimeoutCountDownTimer extends CountDownTimer
    {
        private LegoBluetoothDevice device = null;

        private DeviceConnectTimeoutCountDownTimer(long startTime, long interval)
        {
            super(startTime, interval);
        }

        public DeviceConnectTimeoutCountDownTimer(LegoBluetoothDevice device, long timeoutInMillis)
        {
            // The 1 ms tick interval does not matter because onTick does nothing. Only onFinish
            // acts, after timeoutInMillis has passed.
            this(timeoutInMillis, 1);
            this.device = device;
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
            if (device == null)
            {
                LDSDKLogger.e("Received a connection time out but could not find device to cancel connect request for");
                return;
            }
            LDSDKLogger.w(String.format("Connect request timed out for device: %s", device.getName()));
            // The timer entry is removed before the connection is cancelled, and the failure is
            // reported with reconnect set to false, so a timed-out request is never retried
            // automatically.
            removeConnectTimeoutTimerForDevice(device);
            cancelDeviceConnection(device);
            LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_CONNECTION_TIMEOUT, "Connect request timed out");
            callbackHelper.performDidFailToConnectToDeviceCallback(device, false, error);
        }
    }

    /**
     * Removes a Devices connect timeout timer.
     *
     * @param device the device from which to remove the connect timer belongs
     */
    public void removeConnectTimeoutTimerForDevice(LegoBluetoothDevice device)
    {
        DeviceConnectTimeoutCountDownTimer timer = deviceToConnectTimerDic.get(device.getAndroidBluetoothDevice().getAddress());
        if (timer != null)
        {
            timer.cancel();
        }
        deviceToConnectTimerDic.remove(device.getAndroidBluetoothDevice().getAddress());
    }

    /**
     * Register callback listener for callbacks
     *
     * @param listener the listener to register
     */
    @Override
    public void registerCallbackListener(LegoBluetoothDeviceManagerCallbackListener listener)
    {
        callbackHelper.registerCallbackListener(listener);
    }

    /**
     * Unregister a previously registered callback listener
     *
     * @param listener the listener to unregister
     */
    @Override
    public void unregisterCallbackListener(LegoBluetoothDeviceManagerCallbackListener listener)
    {
        callbackHelper.unregisterCallbackListener(listener);
    }

    /**
     * Get the interval which the device use to update the list of currently available / advertising devices
     *
     * @return interval in milliseconds
     */
    @Override
    public long getAdvertisingDevicesInterval()
    {
        return updateAdvertisingDevicesInterval;
    }

    /**
     * Set the interval to be used to update device list
     * Note: Cannot set interval below REFRESH_DEVICE_LIST_MINIMUM_INTERVAL / devices presence might yield unpredictable results
     *
     * @param updateAdvertisingDevicesIntervalInMillis the new interval in milliseconds
     */
    @Override
    public void updateAdvertisingDevicesInterval(long updateAdvertisingDevicesIntervalInMillis)
    {
        // Values at or below the minimum are raised to it. For example, 500 becomes 1000 and 1500
        // is kept as it is.
        if (updateAdvertisingDevicesIntervalInMillis > REFRESH_DEVICE_LIST_MINIMUM_INTERVAL)
        {
            this.updateAdvertisingDevicesInterval = updateAdvertisingDevicesIntervalInMillis;
        } else
        {
            this.updateAdvertisingDevicesInterval = REFRESH_DEVICE_LIST_MINIMUM_INTERVAL;
        }
    }

    /**
     * Cancel a pending a connection being connected
     *
     * @param device the device to disconnect from
     */
    @Override
    public void cancelDeviceConnection(LegoBluetoothDevice device)
    {
        // A closed GATT reports nothing more, so the flag is set only for a request still waiting
        // for its first state change: the device does not hold that GATT, and the failure it
        // ends with must not be reported.
        userInitiatedDisconnect = device.getConnectState() == DeviceState.DEVICE_CONNECTION_STATE_CONNECTING;
        // Cancelling the connect request disconnects and closes the GATT connection
        ((LegoBluetoothDeviceImpl) device).disconnectAndCloseGatt();
        devices.remove(device);
    }

    /**
     * Get a list of LDSDevice objects that matches a given DeviceState
     *
     * @param filter the state to use as filter criteria
     * @return a list of LDBTDevice objects
     */
    @Override
    public List<LegoBluetoothDevice> devicesInState(DeviceState filter)
    {
        List<LegoBluetoothDevice> result = new ArrayList<LegoBluetoothDevice>();
        for (LegoBluetoothDevice device : devices)
        {
            if (device.getConnectState() == filter)
            {
                result.add(device);
            }
        }

        // Only lists of advertising or connecting devices are sorted by signal strength. Other
        // states keep the set's iteration order.
        if (result.size() > 0 && (filter == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING || filter == DeviceState.DEVICE_CONNECTION_STATE_CONNECTING))
        {
            Collections.sort(result, rssiComparatorDescending);
        }

        return result;
    }

    /**
     * Get a list of all LDSDevices
     *
     * @return all devices
     */
    @Override
    public List<LegoBluetoothDevice> allDevices()
    {
        List<LegoBluetoothDevice> result = new ArrayList<LegoBluetoothDevice>(devices);
        Collections.sort(result, rssiComparatorDescending);
        return result;
    }

    private static final Comparator<LegoBluetoothDevice> rssiComparatorDescending = new Comparator<LegoBluetoothDevice>()
    {
        @Override
        public int compare(LegoBluetoothDevice device1, LegoBluetoothDevice device2)
        {
            int device1RSSI = device1.getRSSIValue();

            int device2RSSI = device2.getRSSIValue();
            if (device1RSSI == device2RSSI)
            {
                return 0;
            }

            // change the comparator if we want to sort ascending
            return device1RSSI < device2RSSI ? 1 : -1;
        }
    };

    /**
     * Checks whether Bluetooth is enabled on the device
     *
     * @return true if Bluetooth is enabled, false otherwise
     */
    public boolean isBluetoothEnabled()
    {
        // This also checks availability, so it returns false on hardware without Bluetooth LE.
        return bluetoothAdapter.isBluetoothAvailable() && bluetoothAdapter.isBluetoothEnabledOnDevice();
    }

    /**
     * Checks whether the devices supports Bluetooth LE
     *
     * @return true if bluetooth LE is available
     */
    public boolean isBluetoothAvailable()
    {
        return bluetoothAdapter.isBluetoothAvailable();
    }

    /*
    * Helper methods;
     */
    private void resetReconnectCountForDevice(LegoBluetoothDevice device)
    {
        deviceToReconnectCount.remove(device.getDeviceId());
    }

    private void reconnectToDevice(final LegoBluetoothDevice device)
    {
        long currentReconnectCount = 0;
        // Reconnect counts are keyed by the Android device address.
        if (deviceToReconnectCount.containsKey(device.getAndroidBluetoothDevice().getAddress()))
        {
            currentReconnectCount = deviceToReconnectCount.get(device.getAndroidBluetoothDevice().getAddress());
        }

        // increment count
        deviceToReconnectCount.put(device.getAndroidBluetoothDevice().getAddress(), ++currentReconnectCount);
        // use main handler to make sure reconnect will happen in its own runnable on main thread.
        HandlerHelper.getInstance().post(new Runnable()
        {
            @Override
            public void run()
            {
                ((LegoBluetoothDeviceImpl) device).disconnectAndCloseGatt();
                connectToDevice(null, device);
            }
        });
    }

    private boolean shouldAllowReconnectToDevice(LegoBluetoothDevice device)
    {

        // if we have reconnect flag turned off, do never allow reconnects
        if (!automaticReconnectOnConnectionLostEnabled)
        {
            return false;
        }

        if (deviceToReconnectCount.size() > 0)
        {
            // device connected or attempted to reconnect so many times that it cant use it anymore
            Long reconnectCount = deviceToReconnectCount.get(device.getAndroidBluetoothDevice().getAddress());
            // With automatic reconnect on, a device whose address already has a count of one or
            // more is refused. Because each reconnect raises the count to at least one, a device
            // gets one reconnect attempt until interrogation resets its count.
            return reconnectCount == null || reconnectCount < 1;
        }
        return true;
    }

    private List<UUID> parseUuids(byte[] bytes)
    {
        List<UUID> uuids = new ArrayList<UUID>();
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Advertisement data is a run of structures, each laid out as [length][type][length-1 data
        // bytes]; the loop needs more than two bytes left to read a length, a type and some data.
        // A zero length marks the padding at the end, and a length past the remaining bytes marks
        // truncated data, so both stop parsing.
        while (buffer.remaining() > 2)
        {
            int length = buffer.get() & 0xFF;
            if (length == 0) break;
            if (length > buffer.remaining()) break;

            byte type = buffer.get();
            int dataLength = length - 1;
            int end = buffer.position() + dataLength;
            switch (type)
            {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03:
                    // Complete list of 16-bit UUIDs
                    while (dataLength >= 2)
                    {
                        uuids.add(UUID.fromString(String.format(
                                "%08x-%s", buffer.getShort(), "0000-1000-8000-00805f9b34fb")));
                        dataLength -= 2;
                    }
                    break;
                case 0x06:
                    // Partial list of 128-bit UUIDs
                case 0x07:
                    // Complete list of 128-bit UUIDs
                    while (dataLength >= 16)
                    {
                        // Advertised 128-bit UUIDs are little-endian, so the first eight bytes
                        // read are the low half of the UUID.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        dataLength -= 16;
                    }
                    break;
                default:
                    break;
            }
            // Jumping to the computed end skips the data of unhandled types and any leftover
            // bytes, such as an odd trailing byte in a 16-bit list, so the next read lands on a
            // length byte.
            buffer.position(end);
        }

        return uuids;
    }

    /***
     * Start the repeating timer for scanning
     */
    private void startRepeatingScanning()
    {
        HandlerHelper.getInstance().post(startScan);
    }

    private Runnable startScan = new Runnable()
    {
        @Override
        public void run()
        {
            // Scanning alternates 600 ms on and 600 ms off, so one full cycle takes 1.2 s.
            // startScan and stopScan each schedule the other.
            bluetoothAdapter.startLeScan();
            HandlerHelper.getInstance().postDelayed(stopScan, START_STOP_SCANNING_INTERVAL);
        }
    };

    private Runnable stopScan = new Runnable()
    {
        @Override
        public void run()
        {
            bluetoothAdapter.stopLeScan();
            HandlerHelper.getInstance().postDelayed(startScan, START_STOP_SCANNING_INTERVAL);
        }
    };

    private void stopRepeatingScanning()
    {
        // Both runnables are removed because either one may be the one waiting at this moment.
        HandlerHelper.getInstance().removeCallbacks(startScan);
        HandlerHelper.getInstance().removeCallbacks(stopScan);
        bluetoothAdapter.stopLeScan();
    }

    /***
     * Start the repeating timer for device disappearance discovery
     */
    private void startRepeatingCleanUpListOfDiscoveredDevices()
    {
        HandlerHelper.getInstance().post(cleanUpListOfDiscoveredDevices);
    }

    private void stopRepeatingDeviceDisappearanceDiscovery()
    {
        HandlerHelper.getInstance().removeCallbacks(cleanUpListOfDiscoveredDevices);
    }

    private final Runnable cleanUpListOfDiscoveredDevices = new Runnable()
    {
        @Override
        public void run()
        {
            // The iterator is used so that devices can be removed during iteration without a
            // ConcurrentModificationException.
            for (Iterator<LegoBluetoothDeviceImpl> iterator = (Iterator) devices.iterator(); iterator.hasNext(); )
            {
                LegoBluetoothDeviceImpl legoBluetoothDevice = iterator.next();
                if ((legoBluetoothDevice != null) && deviceIdentifierToLastSeenTimeStamp.containsKey(legoBluetoothDevice.getDeviceId()))
                {
                    long deviceLastSeenTimeStampMillis = deviceIdentifierToLastSeenTimeStamp.get(legoBluetoothDevice.getDeviceId());
                    // For example, with the default 2000 ms interval, a device last seen 2500 ms
                    // ago has timed out.
                    boolean timeIntervalElapsed = Calendar.getInstance().getTimeInMillis() - deviceLastSeenTimeStampMillis > updateAdvertisingDevicesInterval;
                    if (timeIntervalElapsed)
                    {
                        legoBluetoothDevice.setAdvertising(false);
                    }
                    // Only disconnected devices are dropped. A connected device that has stopped
                    // advertising is kept and only marked as not advertising.
                    if (((legoBluetoothDevice.getConnectState() == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING) || (legoBluetoothDevice
                            .getConnectState() == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING)) && (timeIntervalElapsed))
                    {
                        deviceIdentifierToLastSeenTimeStamp.remove(legoBluetoothDevice.getDeviceId());
                        LDSDKLogger.d("cleanUpListOfDiscoveredDevices Filtering out " + legoBluetoothDevice.getName());
                        iterator.remove();
                        callbackHelper.performDeviceDidDisappearCallback(legoBluetoothDevice);
                    }
                }
            }
            // The runnable reschedules itself after each pass, so a changed interval takes effect
            // from the next pass.
            HandlerHelper.getInstance().postDelayed(cleanUpListOfDiscoveredDevices, updateAdvertisingDevicesInterval);
        }
    };
}
