/*
 * Callbacks a tilt sensor fires after each value update, one per mode, each given the previous and
 * the new reading for that mode.
 */
package dk.alnolin.devicesdk.services;

public interface TiltSensorCallbackListener extends ServiceCallbackListener{

    void didUpdateDirection(TiltSensor tiltSensor, TiltSensor.TiltSensorDirection oldDirection, TiltSensor.TiltSensorDirection newDirection);
    void didUpdateCrash(TiltSensor tiltSensor, TiltSensor.TiltSensorCrash oldTiltSensorCrash, TiltSensor.TiltSensorCrash newTiltSensorCrash);
    void didUpdateAngle(TiltSensor tiltSensor, TiltSensor.TiltSensorAngle oldTiltsensorAngle, TiltSensor.TiltSensorAngle newTiltSensorAngle);

}
