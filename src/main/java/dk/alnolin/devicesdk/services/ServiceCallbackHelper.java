/*
 * Holds one service's listeners and fans each event out to them. The value-data and input-format
 * events go to every listener. Each sensor- or light-specific event goes only to listeners that
 * pass an instanceof check, and is then delivered through a cast. LegoService creates one helper
 * per instance and calls the perform methods from its update handlers. The perform methods are
 * package-private, so only classes in this package can raise events.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.input_output.InputFormat;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls the listeners of a service at once, on the calling thread. A kind-specific event reaches
 * only the listeners of that kind's interface.
 */
public class ServiceCallbackHelper {

    /**
     * Backed by a ConcurrentHashMap, so a listener may register or unregister while an event is
     * being delivered without a ConcurrentModificationException. Iteration order is not defined,
     * so listeners must not rely on who is called first.
     */
    private final Set<ServiceCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<ServiceCallbackListener, Boolean>());

    /**
     * Adding a listener that is already present has no effect, so it still receives each event
     * only once.
     */
    public void registerCallbackListener(ServiceCallbackListener listener) {
        callbackListeners.add(listener);
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void unregisterCallbackListener(ServiceCallbackListener listener) {
        callbackListeners.remove(listener);
    }

    /**
     * On the first update the old value is null, because LegoService stores no value before its
     * first update.
     */
    void performDidUpdateValueData(LegoService service, byte[] oldValueData, byte[] newValueData) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateValueData(service, oldValueData, newValueData);
        }
    }

    /**
     * On the device's first report the old format is null, because LegoService holds no format
     * until one arrives.
     */
    void performDidUpdateInputFormat(LegoService service, InputFormat oldInputFormat, InputFormat newInputFormat) {
        for (ServiceCallbackListener listener : callbackListeners) {
            listener.didUpdateInputFormat(service, oldInputFormat, newInputFormat);
        }
    }

    /**
     * A listener that implements only ServiceCallbackListener is skipped here. One that implements
     * several kind interfaces, like the test recorder, receives the events of each of those kinds.
     */
    void performDidUpdateMotionSensorDistanceCallback(MotionSensor sensor, float oldDistance, float newDistance) {
        for (ServiceCallbackListener listener : callbackListeners) {
            if (listener instanceof MotionSensorCallbackListener) {
                ((MotionSensorCallbackListener) listener).didUpdateDistance(sensor, oldDistance, newDistance);
            }
        }
    }

    void performDidUpdateMotionSensorCountCallback(MotionSensor sensor, int count) {
        for (ServiceCallbackListener listener : callbackListeners) {
            if (listener instanceof MotionSensorCallbackListener) {
                ((MotionSensorCallbackListener) listener).didUpdateCount(sensor, count);
            }
        }
    }

    void performDidUpdateTiltDirection(TiltSensor sensor, TiltSensor.TiltSensorDirection oldDirection, TiltSensor.TiltSensorDirection newDirection) {
        for (ServiceCallbackListener listener : callbackListeners) {
            if (listener instanceof TiltSensorCallbackListener) {
                ((TiltSensorCallbackListener) listener).didUpdateDirection(sensor, oldDirection, newDirection);
            }
        }
    }

    void performDidUpdateTiltAngle(TiltSensor sensor, TiltSensor.TiltSensorAngle oldAngle, TiltSensor.TiltSensorAngle newAngle) {
        for (ServiceCallbackListener listener : callbackListeners) {
            if (listener instanceof TiltSensorCallbackListener) {
                ((TiltSensorCallbackListener) listener).didUpdateAngle(sensor, oldAngle, newAngle);
            }
        }
    }

    void performDidUpdateTiltCrash(TiltSensor sensor, TiltSensor.TiltSensorCrash oldCrash, TiltSensor.TiltSensorCrash newCrash) {
        for (ServiceCallbackListener listener : callbackListeners) {
            if (listener instanceof TiltSensorCallbackListener) {
                ((TiltSensorCallbackListener) listener).didUpdateCrash(sensor, oldCrash, newCrash);
            }
        }
    }

    /**
     * Colours are passed through as they are, and the old colour is given to listeners as well.
     */
    void performRGBLightDidUpdateValueCallback(RGBLight light, Integer oldColor, Integer newColor) {
        for (ServiceCallbackListener listener : callbackListeners) {
            if (listener instanceof RGBLightCallbackListener) {
                ((RGBLightCallbackListener) listener).didUpdateRGBValue(light, oldColor, newColor);
            }
        }
    }

    void performRGBLightDidUpdateColorIndexCallback(RGBLight light, int oldColorIndex, int newColorIndex) {
        for (ServiceCallbackListener listener : callbackListeners) {
            if (listener instanceof RGBLightCallbackListener) {
                ((RGBLightCallbackListener) listener).didUpdateRGBColorIndex(light, oldColorIndex, newColorIndex);
            }
        }
    }

    /**
     * Only listeners of VoltageSensorCallbackListener receive millivolt readings.
     */
    void performDidUpdateMilliVolts(VoltageSensor sensor, float milliVolts) {
        for (ServiceCallbackListener listener : callbackListeners) {
            if (listener instanceof VoltageSensorCallbackListener) {
                ((VoltageSensorCallbackListener) listener).didUpdateMilliVolts(sensor, milliVolts);
            }
        }
    }

    /**
     * CurrentSensor calls this after every value update, passing 0 when the sensor is not in mode
     * 0 with SI units.
     */
    void performDidUpdateMilliAmps(CurrentSensor sensor, float milliAmps) {
        for (ServiceCallbackListener listener : callbackListeners) {
            if (listener instanceof CurrentSensorCallbackListener) {
                ((CurrentSensorCallbackListener) listener).didUpdateMilliAmps(sensor, milliAmps);
            }
        }
    }
}
