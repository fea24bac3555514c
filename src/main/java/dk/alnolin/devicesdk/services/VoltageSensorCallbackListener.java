/*
 * Receives each millivolt reading that performDidUpdateMilliVolts dispatches.
 */
package dk.alnolin.devicesdk.services;

public interface VoltageSensorCallbackListener extends ServiceCallbackListener {
    void didUpdateMilliVolts(VoltageSensor sensor, float milliVolts);
}
