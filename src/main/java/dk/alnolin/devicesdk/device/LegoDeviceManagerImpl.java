/*
 * Singleton facade that forwards scanning, connection and device queries to a Bluetooth device
 * manager that it creates lazily, and relays that manager's callbacks to listeners registered
 * here. The Bluetooth manager exists only after the first scan call. Until then the query methods
 * return empty lists and the two setters only cache their values. On each scan the cached timeout
 * and reconnect settings are pushed into the manager, and this object is registered as its
 * listener before scanning starts. Each Bluetooth event updates the local device set where
 * relevant and is then handed to the callback helper, which passes it on to the registered
 * listeners.
 */
package dk.alnolin.devicesdk.device;

import android.content.Context;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManagerCallbackListener;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManagerImpl;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapperImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the public interface for LegoDeviceManager.
 */
public class LegoDeviceManagerImpl implements LegoDeviceManager, LegoBluetoothDeviceManagerCallbackListener {

    /**
     * Created on the first getInstance call and reused afterwards; because the constructor is
     * private, getInstance is the only way to obtain one.
     */
    private static LegoDeviceManager instance;

    /**
     * Gains a device in onDeviceDidAppear and loses it in onDeviceDidDisappear; being a HashSet,
     * it keeps one entry per equal device.
     */
    private final Set<LegoBluetoothDevice> devices;
    /**
     * Null until the first scan; connectToDevice and cancelDeviceConnection call it without a null
     * check, so they expect scan to have run first.
     */
    private LegoBluetoothDeviceManagerImpl bluetoothDeviceManager;
    private DeviceManagerCallbackHelper callbackHelper;
    /**
     * Cached here so that both settings can be set before the Bluetooth manager exists; scan
     * copies them into it.
     */
    private boolean automaticReconnectOnConnectionLostEnabled;
    /**
     * Defaults to 10000, in whatever unit the Bluetooth manager's setter expects.
     */
    private long connectRequestTimeoutInterval = 10000L;

    private LegoDeviceManagerImpl() {
        devices = new HashSet<LegoBluetoothDevice>();
        callbackHelper = new DeviceManagerCallbackHelper();
    }

    public static LegoDeviceManager getInstance() {

        if(instance == null) {
            instance = new LegoDeviceManagerImpl();
        }

        return instance;
    }

    @Override
    public void scan(Context context) throws IllegalStateException {

        if(bluetoothDeviceManager == null) {
            // The adapter wrapper is built from the application context rather than the passed
            // one; its constructor may throw IllegalStateException, which propagates out of scan.
            bluetoothDeviceManager = new LegoBluetoothDeviceManagerImpl(getAndroidBluetoothAdapter(context.getApplicationContext()));
        }
        // Both settings are applied again on every scan, so values set before the manager existed
        // take effect here.
        bluetoothDeviceManager.setAutomaticReconnectOnConnectionLostEnabled(automaticReconnectOnConnectionLostEnabled);
        bluetoothDeviceManager.setConnectRequestTimeoutInterval(connectRequestTimeoutInterval);
        // Registers this object on every scan call, which makes it the receiver of the Bluetooth
        // callbacks implemented below.
        bluetoothDeviceManager.registerCallbackListener(LegoDeviceManagerImpl.this);
        bluetoothDeviceManager.scan(context);
    }

    @Override
    public void stopScanning() {

        if(bluetoothDeviceManager != null) {
            bluetoothDeviceManager.stopScanning();
        }
    }

    @Override
    public void connectToDevice(Context context, LegoDevice device) {

        // Only Bluetooth devices are supported; anything else, including null, is logged and
        // ignored.
        if((device instanceof LegoBluetoothDevice)) {
            bluetoothDeviceManager.connectToDevice(context.getApplicationContext(), (LegoBluetoothDevice) device);

        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    @Override
    public void setConnectRequestTimeoutInterval(long timeoutInterval) {
        // The value is stored even when there is no Bluetooth manager yet, so the getter reflects
        // it and the next scan applies it.
        connectRequestTimeoutInterval = timeoutInterval;

        if(bluetoothDeviceManager != null) {
            bluetoothDeviceManager.setConnectRequestTimeoutInterval(connectRequestTimeoutInterval);
        }
    }

    @Override
    public long getConnectRequestTimeoutInterval() {
         return connectRequestTimeoutInterval;
    }

    @Override
    public void setAutomaticReconnectOnConnectionLostEnabled(boolean enabled) {
        automaticReconnectOnConnectionLostEnabled = enabled;

        if(bluetoothDeviceManager != null) {
            bluetoothDeviceManager.setAutomaticReconnectOnConnectionLostEnabled(automaticReconnectOnConnectionLostEnabled);
        }
    }

    @Override
    public boolean isAutomaticReconnectOnConnectionLostEnabled() {
        return automaticReconnectOnConnectionLostEnabled;
    }

    @Override
    public void cancelDeviceConnection(LegoDevice device) {

        if((device instanceof LegoBluetoothDevice)) {
            bluetoothDeviceManager.cancelDeviceConnection((LegoBluetoothDevice) device);
        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    @Override
    public List<? extends LegoDevice> devicesInState(LegoDevice.DeviceState state) {

        // Before any scan there is no manager to ask, so an empty immutable list is returned
        // instead of null.
        if(bluetoothDeviceManager != null) {
            return bluetoothDeviceManager.devicesInState(state);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<? extends LegoDevice> allDevices() {

        if(bluetoothDeviceManager != null) {
            return bluetoothDeviceManager.allDevices();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public String getSDKVersion() {
        return "2.4.0";
    }

    @Override
    public void registerCallbackListener(DeviceManagerCallbackListener listener) {
        // The callback helper keeps the listeners, so they may be registered before scan and start
        // receiving events once the Bluetooth manager reports them.
        callbackHelper.registerCallbackListener(listener);
    }

    @Override
    public void unregisterCallbackListener(DeviceManagerCallbackListener listener) {
        callbackHelper.unregisterCallbackListener(listener);
    }


    /**
     * Implementation of LegoBluetoothDeviceManagerCallbackListener
     */
    @Override
    public void onDeviceDidAppear(LegoBluetoothDevice device) {
        // The device is added to the local set before listeners are notified, so they see it
        // already tracked.
        devices.add(device);
        callbackHelper.performDeviceAppearedCallback(device);
    }

    @Override
    public void onDeviceDidDisappear(LegoBluetoothDevice device) {
        devices.remove(device);
        callbackHelper.performDeviceDisappearedCallback(device);
    }

    /**
     * This and the remaining callbacks change no local state and only forward the event with its
     * arguments unchanged.
     */
    @Override
    public void onWillStartConnectingToDevice(LegoBluetoothDevice device) {
        callbackHelper.performWillStartConnectingToDeviceCallback(device);
    }

    @Override
    public void onDidFailToConnectToDevice(LegoBluetoothDevice device, boolean willAutoReconnect, LDSDKError reason) {
        callbackHelper.performDidFailToConnectToDevice(device, willAutoReconnect, reason);
    }

    @Override
    public void onDidDisconnectFromDevice(LegoBluetoothDevice device, boolean willAutoReconnect, LDSDKError reason) {
        callbackHelper.performDidDisconnectFromDevice(device, willAutoReconnect, reason);
    }

    @Override
    public void onDidStartInterrogatingDevice(LegoBluetoothDevice device) {
        callbackHelper.performDidStartInterrogatingDevice(device);
    }

    @Override
    public void onDidFinishInterrogatingDevice(LegoBluetoothDevice device) {
        callbackHelper.performDidFinishInterrogratingDevice(device);
    }

    private AndroidBluetoothAdapterWrapper getAndroidBluetoothAdapter(Context context) throws IllegalStateException {
        return new AndroidBluetoothAdapterWrapperImpl(context);
    }

}
