/*
 * Lets Unity change the SDK log level by passing a plain integer, which is converted with
 * LoggerLevel.fromInteger and applied to the shared LDSDKLogger singleton.
 */
package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

/**
 * Primary implementation of {@link LegoLoggerWrapper}.
 */
public class LegoLoggerWrapperImpl implements LegoLoggerWrapper {
    
    private static LegoLoggerWrapperImpl instance;
    
    public static LegoLoggerWrapperImpl getInstance() {
        if (instance == null) {
            instance = new LegoLoggerWrapperImpl();
        }
        
        return instance;
    }
    
    private LDSDKLogger logger;
    
    private LegoLoggerWrapperImpl() {
        this(LDSDKLogger.getInstance());
    }
    
    /*package*/ LegoLoggerWrapperImpl(LDSDKLogger logger) {
        this.logger = logger;
    }
    
    // Exposed methods
    
    @Override
    public void setLogLevel(int logLevel) {
        // The integer must be one that fromInteger accepts; the mapping from numbers to levels is
        // defined in LDSDKLogger.
        logger.setLogLevel(LDSDKLogger.LoggerLevel.fromInteger(logLevel));
    }
}
