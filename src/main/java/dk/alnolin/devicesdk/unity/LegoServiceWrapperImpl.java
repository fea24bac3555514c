/*
 * Carries Unity commands to a device's services and carries service events back to Unity. Each
 * command arrives as strings: the device ID and connect ID are resolved through the device manager
 * wrapper's findService, the result is cast to the service type the command expects, and the other
 * strings are parsed as integers before the service is called. The device wrapper registers this
 * singleton on each added service. Each listener method then serializes the service with the
 * changed values and sends it through UnityInvoker. An unknown device or service makes a command
 * do nothing beyond the warning findService logs.
 */
package dk.alnolin.devicesdk.unity;

import android.util.Log;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.CurrentSensor;
import dk.alnolin.devicesdk.services.CurrentSensorCallbackListener;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.MotionSensor;
import dk.alnolin.devicesdk.services.MotionSensorCallbackListener;
import dk.alnolin.devicesdk.services.Motor;
import dk.alnolin.devicesdk.services.PiezoTonePlayer;
import dk.alnolin.devicesdk.services.RGBLight;
import dk.alnolin.devicesdk.services.RGBLightCallbackListener;
import dk.alnolin.devicesdk.services.ServiceCallbackListener;
import dk.alnolin.devicesdk.services.TiltSensor;
import dk.alnolin.devicesdk.services.TiltSensorCallbackListener;
import dk.alnolin.devicesdk.services.VoltageSensor;
import dk.alnolin.devicesdk.services.VoltageSensorCallbackListener;

import org.json.simple.parser.ParseException;

/**
 * Primary implementation of {@link LegoServiceWrapper}.
 */
public class LegoServiceWrapperImpl implements ServiceCallbackListener, CurrentSensorCallbackListener, MotionSensorCallbackListener, RGBLightCallbackListener, TiltSensorCallbackListener, VoltageSensorCallbackListener, LegoServiceWrapper {
    
    private static LegoServiceWrapperImpl instance;
    
    /**
     * Built on first call and shared with the device wrapper, which registers this same instance
     * on every service it sees added.
     */
    public static LegoServiceWrapperImpl getInstance() {
        if (instance == null) {
            instance = new LegoServiceWrapperImpl();
        }
        
        return instance;
    }
    
    /**
     * Used only to turn a device ID and connect ID into a service.
     */
    private LegoDeviceManagerWrapperImpl deviceManagerWrapper;
    
    private WrapperSerialization wrapperSerialization;
    
    private UnityInvoker unityInvoker;
    
    /**
     * This constructor's own UnityInvoker and the one inside the device manager wrapper both throw
     * RuntimeException when the Unity player class cannot be loaded, so the singleton can only be
     * built inside a Unity runtime.
     */
    private LegoServiceWrapperImpl() {
        this(
                LegoDeviceManagerWrapperImpl.getInstance(),
                new WrapperSerialization(),
                new UnityInvoker()
        );
    }
    
    /*package*/ LegoServiceWrapperImpl(
            LegoDeviceManagerWrapperImpl deviceManagerWrapper,
            WrapperSerialization wrapperSerialization,
            UnityInvoker unityInvoker)
    {
        this.deviceManagerWrapper = deviceManagerWrapper;
        this.wrapperSerialization = wrapperSerialization;
        this.unityInvoker = unityInvoker;
    }
    
    // Methods exposed as ServiceWrapper
    
    @Override
    public void updateServiceData(String deviceId, String serviceConnectId) {
        // findService raises LDSDKError when the connect ID is not an integer; here it is caught
        // and logged rather than reaching Unity.
        try {
            LegoService service = deviceManagerWrapper.findService(deviceId, serviceConnectId);
            if(service == null)
                return;
            
            // The method returns void, so the answer travels back to Unity as a message on the
            // LEServiceUpdateServiceData callback.
            unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceUpdateServiceData, wrapperSerialization.serializeServiceWithData(service));
        } catch(LDSDKError e) {
            LDSDKLogger.e(String.format("Failed to update service data %s for device %s: %s", serviceConnectId, deviceId, e.getMessage()));
        }
    }
    
    @Override
    public void updateInputFormat(String deviceId, String serviceConnectId, String modeString, String unitString, String deltaIntervalString, boolean notificationsEnabled) {
        try {
            LegoService service = deviceManagerWrapper.findService(deviceId, serviceConnectId);
            if(service == null)
                return;
            
            // findService has already parsed serviceConnectId successfully, so a
            // NumberFormatException here can only come from the mode, delta interval or unit
            // strings. The connect ID is reused as the first argument and the type comes from the
            // service's own connect info; for example mode "0", unit "1" and delta "5" become mode
            // 0, delta interval 5 and the unit InputFormatUnit.fromInteger(1) returns.
            InputFormat inputFormat = InputFormat.inputFormat(Integer.parseInt(serviceConnectId), service.getConnectInfo().getType(), Integer.parseInt(modeString), Integer.parseInt(deltaIntervalString), InputFormat.InputFormatUnit.fromInteger(Integer.parseInt(unitString)), notificationsEnabled);
            service.updateInputFormat(inputFormat);
        } catch(LDSDKError e) {
            LDSDKLogger.e(String.format("Failed to update input format of service %s for device %s: %s", serviceConnectId, deviceId, e.getMessage()));
        } catch(NumberFormatException e) {
            // Bad numbers are logged with the exception itself, and the service's format is left
            // untouched.
            LDSDKLogger.e(e);
        }
    }
    
    // Motor
    
    @Override
    public void run(String deviceId, String serviceConnectId, String directionString, String dutyString) {
        // The connect ID must name a Motor, or the cast throws ClassCastException. Nothing in this
        // method catches anything, so LDSDKError from an invalid connect ID and
        // NumberFormatException from direction or duty reach the caller; the light, sensor and
        // tone commands below treat lookup errors the same way.
        Motor motor = (Motor)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        // For example directionString "1" and dutyString "50" become MotorDirection.fromInteger(1)
        // and a duty of 50; no range check is made here.
        if(motor != null)
            motor.run(Motor.MotorDirection.fromInteger(Integer.parseInt(directionString)), Integer.parseInt(dutyString));
    }
    
    @Override
    public void brake(String deviceId, String serviceConnectId) {
        Motor motor = (Motor)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        if(motor != null)
            motor.brake();
    }
    
    @Override
    public void drift(String deviceId, String serviceConnectId) {
        Motor motor = (Motor)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        if(motor != null)
            motor.drift();
    }
    
    // RGB light
    
    @Override
    public void setRGBLightMode(String deviceId, String serviceConnectId, String mode) {
        RGBLight rgbLight = (RGBLight)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        // The mode string is an integer that RGBLightMode.fromInteger converts.
        if(rgbLight != null)
            rgbLight.setRGBMode(RGBLight.RGBLightMode.fromInteger(Integer.parseInt(mode)));
    }
    
    @Override
    public void switchOff(String deviceId, String serviceConnectId) {
        RGBLight rgbLight = (RGBLight)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        if(rgbLight != null)
            rgbLight.switchOff();
    }
    
    @Override
    public void changeColor(String deviceId, String serviceConnectId, String JSON) {
        RGBLight rgbLight = (RGBLight)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        // Returning before parsing means the JSON is only read when the light exists.
        if(rgbLight == null)
            return;
        
        try {
            // The JSON text is parsed into an object and then converted to a color. A syntax error
            // raises ParseException, and any IllegalArgumentException from the conversion,
            // including NumberFormatException, is caught by the second handler.
            rgbLight.setColor(wrapperSerialization.deserializeColor(wrapperSerialization.parseJSONObject(JSON)));
        } catch (ParseException e) {
            // These failures are logged with Android's Log under the SDK tag rather than through
            // LDSDKLogger, and setColor is not called, so the light keeps its current color.
            Log.e("LEGODeviceSDK", "Invalid color JSON format: " + JSON);
        } catch (IllegalArgumentException e) {
            Log.e("LEGODeviceSDK", "Invalid color: " + JSON);
        }
    }
    
    @Override
    public void changeColorToDefault(String deviceId, String serviceConnectId) {
        RGBLight rgbLight = (RGBLight)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        if(rgbLight != null)
            rgbLight.switchToDefaultColor();
    }
    
    @Override
    public void changeColorIndex(String deviceId, String serviceConnectId, String indexString) {
        RGBLight rgbLight = (RGBLight)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        // The parsed index goes straight to setColorIndex with no range check in this class.
        if(rgbLight != null)
            rgbLight.setColorIndex(Integer.parseInt(indexString));
    }
    
    // Motion sensor
    
    @Override
    public void setMotionSensorMode(String deviceId, String serviceConnectId, String mode) {
        MotionSensor motionSensor = (MotionSensor)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        // Mode is an integer mapped through MotionSensorMode.fromInteger; setTiltSensorMode below
        // follows the same pattern with TiltSensorMode.
        if(motionSensor != null)
            motionSensor.setMotionSensorMode(MotionSensor.MotionSensorMode.fromInteger(Integer.parseInt(mode)));
    }
    
    // Tilt sensor
    
    @Override
    public void setTiltSensorMode(String deviceId, String serviceConnectId, String mode) {
        TiltSensor tiltSensor =(TiltSensor)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        if(tiltSensor != null)
            tiltSensor.setTiltSensorMode(TiltSensor.TiltSensorMode.fromInteger(Integer.parseInt(mode)));
    }
    
    // Piezo tone player
    
    @Override
    public void playFrequency(String deviceId, String serviceConnectId, String frequencyString, String timeString) {
        PiezoTonePlayer piezoTonePlayer = (PiezoTonePlayer)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        // Both strings are parsed as integers and passed in order, so "440" and "1000" call
        // playFrequency(440, 1000).
        if(piezoTonePlayer != null)
            piezoTonePlayer.playFrequency(Integer.parseInt(frequencyString), Integer.parseInt(timeString));
    }
    
    @Override
    public void playNote(String deviceId, String serviceConnectId, String noteString, String msString, String percentageString) {
        PiezoTonePlayer piezoTonePlayer = (PiezoTonePlayer)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        // The note string selects a PiezoTonePlayerNote through fromInteger, then msString and
        // percentageString are passed as integers.
        if(piezoTonePlayer != null)
            piezoTonePlayer.playNote(PiezoTonePlayer.PiezoTonePlayerNote.fromInteger(Integer.parseInt(noteString)), Integer.parseInt(msString), Integer.parseInt(percentageString));
    }
    
    @Override
    public void stopPlaying(String deviceId, String serviceConnectId) {
        PiezoTonePlayer piezoTonePlayer = (PiezoTonePlayer)deviceManagerWrapper.findService(deviceId, serviceConnectId);
        if(piezoTonePlayer != null)
            piezoTonePlayer.stopPlaying();
    }
    
    // Callbacks forwarded to Unity
    
    // ServiceCallbackListener
    
    @Override
    public void didUpdateValueData(LegoService service, byte[] oldValueData, byte[] newValueData) {
        // Both the previous and the new raw value bytes are sent, so Unity can compare them
        // without keeping its own copy.
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceDidUpdateValueData, wrapperSerialization.serializeServiceValueDataChange(service, oldValueData, newValueData));
    }
    
    @Override
    public void didUpdateInputFormat(LegoService service, InputFormat oldInputFormat, InputFormat newInputFormat) {
        // Both the old and new formats are sent, as with value data, so Unity sees what changed.
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceDidUpdateInputFormat, wrapperSerialization.serializeServiceInputFormatChange(service, oldInputFormat, newInputFormat));
    }
    
    // CurrentSensorCallbackListener
    
    @Override
    public void didUpdateMilliAmps(CurrentSensor currentSensor, float milliAmps) {
        // Only the latest reading is sent; no previous value is passed in for current.
        unityInvoker.invokeMethod(UnitySDKCallbacks.LECurrentSensorDidUpdateMilliAmp, wrapperSerialization.serializeServiceCurrentChange(currentSensor, milliAmps));
    }
    
    // MotionSensorCallbackListener
    
    @Override
    public void didUpdateDistance(MotionSensor motionSensor, float oldDistance, float newDistance) {
        // Distance events carry both old and new values, while count events below carry only the
        // new count.
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEMotionSensorDidUpdateDistance, wrapperSerialization.serializeServiceDistanceChange(motionSensor, oldDistance, newDistance));
    }
    
    @Override
    public void didUpdateCount(MotionSensor motionSensor, int count) {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEMotionSensorDidUpdateCount, wrapperSerialization.serializeServiceCountChange(motionSensor, count));
    }
    
    // RGBLightCallbackListener
    
    @Override
    public void didReadInitialColor(RGBLight rgbLight) {
        // Not forwarded to Unity
    }
    
    @Override
    public void didUpdateRGBValue(RGBLight rgbLight, Integer oldColor, Integer newColor) {
        // Colors arrive as boxed Integer values and are passed unchanged to the serializer.
        unityInvoker.invokeMethod(UnitySDKCallbacks.LERGBLightDidUpdateColor, wrapperSerialization.serializeServiceColorChange(rgbLight, oldColor, newColor));
    }
    
    @Override
    public void didUpdateRGBColorIndex(RGBLight rgbLight, int oldIndex, int newIndex) {
        // Old and new color indexes are both sent, matching the color change callback.
        unityInvoker.invokeMethod(UnitySDKCallbacks.LERGBLightDidUpdateColorIndex, wrapperSerialization.serializeServiceColorIndexChange(rgbLight, oldIndex, newIndex));
    }
    
    // TiltSensorCallbackListener
    
    @Override
    public void didUpdateDirection(
            TiltSensor tiltSensor,
            TiltSensor.TiltSensorDirection oldDirection,
            TiltSensor.TiltSensorDirection newDirection)
    {
        // Direction, angle and crash each send old and new values under their own callback name;
        // the three methods differ only in the serializer and callback they use.
        unityInvoker.invokeMethod(UnitySDKCallbacks.LETiltSensorDidUpdateDirection, wrapperSerialization.serializeServiceDirectionChange(tiltSensor, oldDirection, newDirection));
    }
    
    @Override
    public void didUpdateAngle(
            TiltSensor tiltSensor,
            TiltSensor.TiltSensorAngle oldAngle,
            TiltSensor.TiltSensorAngle newAngle)
    {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LETiltSensorDidUpdateAngle, wrapperSerialization.serializeServiceAngleChange(tiltSensor, oldAngle, newAngle));
    }
    
    @Override
    public void didUpdateCrash(
            TiltSensor tiltSensor,
            TiltSensor.TiltSensorCrash oldCrash,
            TiltSensor.TiltSensorCrash newCrash)
    {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LETiltSensorDidUpdateCrash, wrapperSerialization.serializeServiceCrashChange(tiltSensor, oldCrash, newCrash));
    }
    
    // VoltageSensorCallbackListener
    
    @Override
    public void didUpdateMilliVolts(VoltageSensor voltageSensor, float milliVolts) {
        // Like current, voltage carries only the new reading, with no previous value.
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEVoltageSensorDidUpdateMilliVolts, wrapperSerialization.serializeServiceVoltageChange(voltageSensor, milliVolts));
    }
}
