/*
 * Receives the milliamp reading a CurrentSensor announces after each value update.
 */
package dk.alnolin.devicesdk.services;

public interface CurrentSensorCallbackListener extends ServiceCallbackListener {
    void didUpdateMilliAmps(CurrentSensor sensor, float milliAmps);
}
