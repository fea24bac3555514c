/*
 * Relays IO notifications, both received values and input formats, to a concurrent set of
 * IOCallbackListener objects. The perform methods are package-private, so only IO code in this
 * package raises these events.
 */
package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.input_output.IOCallbackListener;
import dk.alnolin.devicesdk.input_output.InputFormat;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands what an IO receives to every registered listener, each of which picks its own connect id.
 */
public class IoCallbackHelper {

    private final Set<IOCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<IOCallbackListener, Boolean>());

    public void registerCallbackListener(IOCallbackListener listener) {
        callbackListeners.add(listener);
    }

    public void unregisterCallbackListener(IOCallbackListener listener) {
        callbackListeners.remove(listener);
    }

    /**
     * Every listener is handed the same array, so a listener that changes it changes what the
     * listeners after it see.
     */
    void performDidReceiveValueData(int connectId, byte[] valueData) {
        for (IOCallbackListener listener : callbackListeners) {
            listener.didReceiveValueData(connectId, valueData);
        }
    }

    void performDidReceiveInputFormat(InputFormat inputFormat) {
        for (IOCallbackListener listener : callbackListeners) {
            listener.didReceiveInputFormat(inputFormat);
        }
    }
}
