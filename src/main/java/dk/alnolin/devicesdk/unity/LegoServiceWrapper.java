package dk.alnolin.devicesdk.unity;

/**
 * Wrapper to expose the public API of {@link LegoService} subclasses and their delegates to the Unity wrapper interface.
 */
public interface LegoServiceWrapper {
    
    // SDK method exposure
    
    void updateServiceData(String deviceId, String serviceConnectId);
    
    /**
     * All numeric arguments arrive as decimal strings. serviceConnectId must be the numeric
     * connect ID, and mode, unit and deltaInterval are parsed with Integer.parseInt.
     */
    void updateInputFormat(String deviceId, String serviceConnectId, String mode, String unit, String deltaInterval, boolean notifications);
    
    // Motor
    
    void run(String deviceId, String serviceConnectId, String direction, String duty);
    
    void brake(String deviceId, String serviceConnectId);
    
    void drift(String deviceId, String serviceConnectId);
    
    // RGB light
    
    void setRGBLightMode(String deviceId, String serviceConnectId, String mode);
    
    void switchOff(String deviceId, String serviceConnectId);
    
    /**
     * JSON is a color object that WrapperSerialization parses and deserializes. Malformed text is
     * logged rather than thrown.
     */
    void changeColor(String deviceId, String serviceConnectId, String JSON);
    
    void changeColorToDefault(String deviceId, String serviceConnectId);
    
    void changeColorIndex(String deviceId, String serviceConnectId, String position);
    
    // Motion sensor
    
    void setMotionSensorMode(String deviceId, String serviceConnectId, String mode);
    
    // Tilt sensor
    
    void setTiltSensorMode(String deviceId, String serviceConnectId, String mode);
    
    // Piezo tone player
    
    void playFrequency(String deviceId, String serviceConnectId, String frequency, String duration);
    
    /**
     * note is parsed to an int and mapped to a tone-player note. duration and volume are passed on
     * as plain ints.
     */
    void playNote(String deviceId, String serviceConnectId, String note, String duration, String volume);
    
    void stopPlaying(String deviceId, String serviceConnectId);
}
