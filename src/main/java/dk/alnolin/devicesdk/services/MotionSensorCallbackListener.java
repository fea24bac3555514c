/*
 * Callbacks for motion sensor updates: a distance change carries both the old and new values,
 * while a count change carries only the new count.
 */
package dk.alnolin.devicesdk.services;

public interface MotionSensorCallbackListener extends ServiceCallbackListener {
    void didUpdateDistance(MotionSensor sender, float oldDistance, float newDistance);
    void didUpdateCount(MotionSensor sender, int newCount);
}
