package dk.alnolin.devicesdk.unity;

/**
 * Wrapper to expose the SDK log level to the Unity wrapper interface.
 */
public interface LegoLoggerWrapper {

    void setLogLevel(int logLevel);
}
