/*
 * Turns devices, services, input formats and colours into nested HashMaps of strings, numbers and
 * booleans, and converts those maps to and from JSON text with json-simple. Full snapshots come
 * from serializeDevice and serializeService(l), and serializeServiceWithData adds a type-specific
 * "ServiceData" block chosen by the runtime type of the service. Change events instead start from
 * serializeService(l, true), which carries only DeviceID and ConnectID to identify the service,
 * then add old and new values; an old value that is null is left out rather than written as null.
 * Colours travel as R, G, B, A fractions from 0 to 1, and deserializeColor turns such a map back
 * into a packed int.
 */
package dk.alnolin.devicesdk.unity;

import android.graphics.Color;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.CurrentSensor;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.MotionSensor;
import dk.alnolin.devicesdk.services.Motor;
import dk.alnolin.devicesdk.services.PiezoTonePlayer;
import dk.alnolin.devicesdk.services.RGBLight;
import dk.alnolin.devicesdk.services.TiltSensor;
import dk.alnolin.devicesdk.services.VoltageSensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * Needed for the cast of a parsed JSONObject to Map<String, Object> in parseJSONObject.
 */
@SuppressWarnings("unchecked")
public class WrapperSerialization
{
    /**
     * Builds a full snapshot of one device, with its revision and manufacturer strings nested
     * under "DeviceInfo"; getDeviceInfo() and getConnectState() are dereferenced directly, so a
     * null from either throws NullPointerException.
     */
    public Map<String, Object> serializeDevice(LegoDevice d)
    {
        Map<String, Object> deviceInfoMap = new HashMap<String, Object>();
        deviceInfoMap.put("FirmwareRevision", WrapperUtils.objectToString(d.getDeviceInfo().getFirmwareRevision()));
        deviceInfoMap.put("HardwareRevision", WrapperUtils.objectToString(d.getDeviceInfo().getHardwareRevision()));
        deviceInfoMap.put("SoftwareRevision", WrapperUtils.objectToString(d.getDeviceInfo().getSoftwareRevision()));
        deviceInfoMap.put("ManufacturerName", WrapperUtils.objectToString(d.getDeviceInfo().getManufacturerName()));

        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("DeviceName", WrapperUtils.objectToString(d.getName()));
        dataMap.put("DeviceID", d.getDeviceId());
        dataMap.put("DeviceInfo", deviceInfoMap);
        dataMap.put("ButtonPressed", d.isButtonPressed());
        // A null battery level is sent as 0, so a reader cannot tell an unknown level from an
        // empty battery.
        dataMap.put("BatteryLevel", d.getBatteryLevel() != null ? d.getBatteryLevel() : 0);
        // The enum ordinal is sent, so reordering the connect-state constants changes the numbers
        // the receiver sees.
        dataMap.put("ConnectedState", d.getConnectState().ordinal());

        return dataMap;
    }

    /**
     * Keeps the input order; an empty list gives an empty list.
     */
    public List<Map<String, Object>> serializeDevices(List<? extends LegoDevice> deviceList)
    {
        List<Map<String, Object>> serializedList = new ArrayList<Map<String, Object>>();
        for (LegoDevice d : deviceList)
        {
            serializedList.add(serializeDevice(d));
        }
        return serializedList;
    }

    /**
     * Uses the key "DeviceName" for the new name, the same key serializeDevice uses for the
     * current name.
     */
    public Map<String, Object> serializeDeviceNameChange(LegoDevice d, String oldName, String newName)
    {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("DeviceID", d.getDeviceId());
        dataMap.put("OldDeviceName", WrapperUtils.objectToString(oldName));
        dataMap.put("DeviceName", WrapperUtils.objectToString(newName));

        return dataMap;
    }

    public Map<String, Object> serializeDeviceButtonStateChange(LegoDevice d, boolean isButtonPressed)
    {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("DeviceID", d.getDeviceId());
        dataMap.put("ButtonState", isButtonPressed);

        return dataMap;
    }

    public Map<String, Object> serializeDeviceBatteryLevel(LegoDevice d, int level)
    {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("DeviceID", d.getDeviceId());
        dataMap.put("BatteryLevel", level);

        return dataMap;
    }

    public Map<String, Object> serializeDeviceLowVoltage(LegoDevice d, boolean isLowVoltage)
    {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("DeviceID", d.getDeviceId());
        dataMap.put("LowVoltageState", isLowVoltage);

        return dataMap;
    }

    /**
     * A null error message becomes an empty string rather than being left out.
     */
    public Map<String, Object> serializeDeviceError(LegoDevice d, LDSDKError e)
    {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("DeviceID", d.getDeviceId());
        dataMap.put("Error", WrapperUtils.objectToString(e.getMessage()));

        return dataMap;
    }

    /**
     * A null format yields an empty map, not null, so callers always get a map to nest under their
     * key.
     */
    public Map<String, Object> serializeInputFormat(InputFormat i)
    {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        if (i != null)
        {
            dataMap.put("Revision", i.getRevision());
            dataMap.put("ConnectID", i.getConnectId());
            // Type and unit are sent as their numeric values, not their enum names.
            dataMap.put("TypeID", i.getType().getValue());
            dataMap.put("Mode", i.getMode());
            dataMap.put("DeltaInterval", i.getDeltaInterval());
            dataMap.put("Unit", i.getUnit().getValue());
            dataMap.put("NotificationsEnabled", i.isNotificationsEnabled());
        }

        return dataMap;
    }

    public Map<String, Object> serializeService(LegoService l)
    {
        return serializeService(l, false);
    }

    /**
     * With isConnectedService true the result holds only DeviceID and ConnectID, the minimal
     * reference the change-event serializers build on; with false it is the full description,
     * including both input formats and the connect info.
     */
    public Map<String, Object> serializeService(LegoService l, boolean isConnectedService)
    {
        Map<String, Object> serviceDataMap = new HashMap<String, Object>();

        if (isConnectedService)
        {
            serviceDataMap.put("DeviceID", l.getDevice().getDeviceId());
            serviceDataMap.put("ConnectID", l.getConnectInfo().getConnectId());
        }
        else
        {
            Map<String, Object> connectInfoMap = new HashMap<String, Object>();
            connectInfoMap.put("ConnectID", l.getConnectInfo().getConnectId());
            connectInfoMap.put("HubIndex", l.getConnectInfo().getHubIndex());
            connectInfoMap.put("HardwareRevision", WrapperUtils.objectToString(l.getConnectInfo().getHardwareVersion()));
            connectInfoMap.put("SoftwareRevision", WrapperUtils.objectToString(l.getConnectInfo().getFirmwareVersion()));
            // The connect type is sent as its numeric value.
            connectInfoMap.put("Type", l.getConnectInfo().getType().getValue());

            serviceDataMap.put("ServiceName", WrapperUtils.objectToString(l.getServiceName()));
            serviceDataMap.put("DefaultInputFormat", serializeInputFormat(l.getDefaultInputFormat()));
            serviceDataMap.put("InputFormat", serializeInputFormat(l.getInputFormat()));
            serviceDataMap.put("IsInternalService", l.isInternalService());
            serviceDataMap.put("ConnectInfo", connectInfoMap);
            serviceDataMap.put("DeviceID", l.getDevice().getDeviceId());
        }

        return serviceDataMap;
    }

    /**
     * Adds "ServiceData" only when the type dispatch returns a map; tone players and unrecognised
     * service types get no such key.
     */
    public Map<String, Object> serializeServiceWithData(LegoService l)
    {
        Map<String, Object> serviceDataMap = serializeService(l);

        Map<String, Object> resultMap = serializeServiceData(l);
        if (resultMap != null)
        {
            serviceDataMap.put("ServiceData", resultMap);
        }

        return serviceDataMap;
    }

    /**
     * Picks an overload by testing the runtime type in a fixed order and casting, so a service
     * that is an instance of more than one listed type is serialized by the first match. Returns
     * null for any type not listed.
     */
    public Map<String, Object> serializeServiceData(LegoService l)
    {
        if (l instanceof Motor)
        {
            return serializeServiceData((Motor)l);
        }
        else if (l instanceof RGBLight)
        {
            return serializeServiceData((RGBLight)l);
        }
        else if (l instanceof MotionSensor)
        {
            return serializeServiceData((MotionSensor)l);
        }
        else if (l instanceof TiltSensor)
        {
            return serializeServiceData((TiltSensor)l);
        }
        else if (l instanceof VoltageSensor)
        {
            return serializeServiceData((VoltageSensor)l);
        }
        else if (l instanceof CurrentSensor)
        {
            return serializeServiceData((CurrentSensor)l);
        }
        else if (l instanceof PiezoTonePlayer)
        {
            return serializeServiceData((PiezoTonePlayer)l);
        }

        return null;
    }

    public Map<String, Object> serializeServiceData(Motor m)
    {
        Map<String, Object> serviceDataMap = new HashMap<String, Object>();
        // "Power" is always present, while the direction is optional.
        serviceDataMap.put("Power", m.getPower());
        // A motor has no direction until it is first run, braked or drifted; until then
        // "MotorDirection" is left out.
        if (m.getDirection() != null)
        {
            serviceDataMap.put("MotorDirection", m.getDirection().getValue());
        }

        return serviceDataMap;
    }

    public Map<String, Object> serializeServiceData(RGBLight r)
    {
        Map<String, Object> serviceDataMap = new HashMap<String, Object>();
        // A light has no colour until one is set in absolute mode; until then "Color" is left out.
        if (r.getColor() != null)
        {
            serviceDataMap.put("Color", serializeColor(r.getColor()));
        }
        // The default colour and its index are always sent; serializeColor expands the packed int
        // into fractional channels.
        serviceDataMap.put("DefaultColor", serializeColor(r.getDefaultColor()));
        serviceDataMap.put("DefaultColorIndex", r.getDefaultColorIndex());

        return serviceDataMap;
    }

    public Map<String, Object> serializeServiceData(MotionSensor m)
    {
        Map<String, Object> serviceDataMap = new HashMap<String, Object>();
        serviceDataMap.put("Count", m.getCount());
        serviceDataMap.put("Distance", m.getDistance());
        // The mode is sent as its numeric value.
        serviceDataMap.put("MotionSensorMode", m.getMotionSensorMode().getValue());

        return serviceDataMap;
    }

    /**
     * Sends the angle as X and Y and the crash as X, Y and Z, each nested in its own map; the
     * direction and mode are sent as numeric values.
     */
    public Map<String, Object> serializeServiceData(TiltSensor t)
    {
        Map<String, Object> angleMap = new HashMap<String, Object>();
        angleMap.put("X", t.getAngle().x);
        angleMap.put("Y", t.getAngle().y);

        Map<String, Object> crashMap = new HashMap<String, Object>();
        crashMap.put("X", t.getCrash().x);
        crashMap.put("Y", t.getCrash().y);
        crashMap.put("Z", t.getCrash().z);

        Map<String, Object> serviceDataMap = new HashMap<String, Object>();
        serviceDataMap.put("TiltSensorDirection", t.getDirection().getValue());
        serviceDataMap.put("TiltSensorMode", t.getTiltSensorMode().getValue());
        serviceDataMap.put("Angle", angleMap);
        serviceDataMap.put("Crash", crashMap);

        return serviceDataMap;
    }

    public Map<String, Object> serializeServiceData(VoltageSensor v)
    {
        Map<String, Object> serviceDataMap = new HashMap<String, Object>();
        serviceDataMap.put("MilliVolts", v.getValueAsMilliVolts());

        return serviceDataMap;
    }

    public Map<String, Object> serializeServiceData(CurrentSensor c)
    {
        Map<String, Object> serviceDataMap = new HashMap<String, Object>();
        serviceDataMap.put("MilliAmp", c.getValueAsMilliAmps());

        return serviceDataMap;
    }

    /**
     * Returning null means serializeServiceWithData adds no "ServiceData" for tone players.
     */
    public Map<String, Object> serializeServiceData(PiezoTonePlayer p) {
        return null;
    }

    /**
     * Decodes raw value bytes according to the service's current input-format unit: percentage and
     * raw units become Integers through getIntegerFromData, SI units become Floats through
     * getFloatFromData. Null bytes or a decode that yields null leave that key out, and any other
     * unit is only logged, so the result then holds just DeviceID and ConnectID. getInputFormat()
     * is dereferenced, so it must not be null.
     */
    public Map<String, Object> serializeServiceValueDataChange(LegoService l, byte[] oldValueData, byte[] valueData)
    {
        Map<String, Object> dataMap = serializeService(l, true);

        InputFormat.InputFormatUnit inputFormatUnit = l.getInputFormat().getUnit();

        if (inputFormatUnit == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE
                || inputFormatUnit == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW)
        {
            if (oldValueData != null)
            {
                Integer oldVal = l.getIntegerFromData(oldValueData);
                if (oldVal != null)
                {
                    dataMap.put("OldValue", oldVal);
                }
            }

            if (valueData != null)
            {
                Integer newVal = l.getIntegerFromData(valueData);
                if (newVal != null)
                {
                    dataMap.put("NewValue", newVal);
                }
            }
        }
        else if (inputFormatUnit == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI)
        {
            if (oldValueData != null)
            {
                Float oldVal = l.getFloatFromData(oldValueData);
                if (oldVal != null)
                {
                    dataMap.put("OldValue", oldVal);
                }
            }

            if (valueData != null)
            {
                Float newVal = l.getFloatFromData(valueData);
                if (newVal != null)
                {
                    dataMap.put("NewValue", newVal);
                }
            }
        }
        else
        {
            // The event is still returned, only without "OldValue" or "NewValue".
            LDSDKLogger.e("Cannot serialize value with unknown input format unit");
        }

        return dataMap;
    }

    /**
     * The new format is always written, and a null one becomes an empty map through
     * serializeInputFormat.
     */
    public Map<String, Object> serializeServiceInputFormatChange(LegoService l, InputFormat oldInputFormat, InputFormat newInputFormat)
    {
        Map<String, Object> dataMap = serializeService(l, true);

        if (oldInputFormat != null)
        {
            dataMap.put("OldInputFormat", serializeInputFormat(oldInputFormat));
        }
        dataMap.put("NewInputFormat", serializeInputFormat(newInputFormat));

        return dataMap;
    }

    /**
     * Only the latest reading is sent; there is no old value in this event.
     */
    public Map<String, Object> serializeServiceCurrentChange(CurrentSensor c, float mAmps)
    {
        Map<String, Object> dataMap = serializeService(c, true);
        dataMap.put("MilliAmp", mAmps);

        return dataMap;
    }

    /**
     * Both distances are always sent; the primitive floats cannot be null.
     */
    public Map<String, Object> serializeServiceDistanceChange(MotionSensor m, float oldDistance, float newDistance)
    {
        Map<String, Object> dataMap = serializeService(m, true);
        dataMap.put("OldDistance", oldDistance);
        dataMap.put("NewDistance", newDistance);

        return dataMap;
    }

    public Map<String, Object> serializeServiceCountChange(MotionSensor m, int count)
    {
        Map<String, Object> dataMap = serializeService(m, true);
        dataMap.put("Count", count);

        return dataMap;
    }

    /**
     * oldColor is optional, but newColor is unboxed for serializeColor(int), so a null new colour
     * throws NullPointerException.
     */
    public Map<String, Object> serializeServiceColorChange(RGBLight r, Integer oldColor, Integer newColor)
    {
        Map<String, Object> dataMap = serializeService(r, true);
        if (oldColor != null)
        {
            dataMap.put("OldColor", serializeColor(oldColor));
        }
        dataMap.put("NewColor", serializeColor(newColor));
        return dataMap;
    }

    /**
     * Indexes are primitives, so both are always present.
     */
    public Map<String, Object> serializeServiceColorIndexChange(RGBLight r, int oldColorIndex, int newColorIndex)
    {
        Map<String, Object> dataMap = serializeService(r, true);
        dataMap.put("OldColorIndex", oldColorIndex);
        dataMap.put("NewColorIndex", newColorIndex);
        return dataMap;
    }

    /**
     * The old direction is optional; the new one is dereferenced and must not be null.
     */
    public Map<String, Object> serializeServiceDirectionChange(TiltSensor t, TiltSensor.TiltSensorDirection oldDirection, TiltSensor.TiltSensorDirection newDirection)
    {
        Map<String, Object> dataMap = serializeService(t, true);
        if (oldDirection != null)
        {
            dataMap.put("OldDirection", oldDirection.getValue());
        }
        dataMap.put("NewDirection", newDirection.getValue());
        return dataMap;
    }

    /**
     * Uses the same X and Y layout as the "Angle" block in the tilt sensor snapshot, so a receiver
     * can parse both the same way.
     */
    public Map<String, Object> serializeServiceAngleChange(TiltSensor t, TiltSensor.TiltSensorAngle oldAngle, TiltSensor.TiltSensorAngle newAngle)
    {
        Map<String, Object> dataMap = serializeService(t, true);
        if (oldAngle != null)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("X", oldAngle.x);
            map.put("Y", oldAngle.y);
            dataMap.put("OldAngle", map);
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("X", newAngle.x);
        map.put("Y", newAngle.y);
        dataMap.put("NewAngle", map);
        return dataMap;
    }

    /**
     * Uses the same X, Y and Z layout as the "Crash" block in the tilt sensor snapshot, with only
     * the old value optional.
     */
    public Map<String, Object> serializeServiceCrashChange(TiltSensor t, TiltSensor.TiltSensorCrash oldCrash, TiltSensor.TiltSensorCrash newCrash)
    {
        Map<String, Object> dataMap = serializeService(t, true);
        if (oldCrash != null)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("X", oldCrash.x);
            map.put("Y", oldCrash.y);
            map.put("Z", oldCrash.z);
            dataMap.put("OldCrash", map);
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("X", newCrash.x);
        map.put("Y", newCrash.y);
        map.put("Z", newCrash.z);
        dataMap.put("NewCrash", map);
        return dataMap;
    }

    public Map<String, Object> serializeServiceVoltageChange(VoltageSensor v, float mVolts)
    {
        Map<String, Object> dataMap = serializeService(v, true);
        dataMap.put("MilliVolts", mVolts);

        return dataMap;
    }

    /**
     * Splits a packed ARGB int into its four 8-bit channels and scales each to a double from 0 to
     * 1. For example, 0xFF8000FF gives A 1.0, R 128/255 ≈ 0.502, G 0.0 and B 1.0.
     */
    public Map<String, Object> serializeColor(int color)
    {
        Map<String, Object> colorMap = new HashMap<String, Object>();
        colorMap.put("R", Color.red(color) / 255.0);
        colorMap.put("G", Color.green(color) / 255.0);
        colorMap.put("B", Color.blue(color) / 255.0);
        colorMap.put("A", Color.alpha(color) / 255.0);
        return colorMap;
    }

    /**
     * json-simple writes nested maps and lists recursively, so the nested blocks built above come
     * out as JSON objects.
     */
    public String mapToJSONString(Map<String, Object> dataMap)
    {
        return JSONObject.toJSONString(dataMap);
    }

    /**
     * Same as the map overload but emits a JSON array, as for the result of serializeDevices.
     */
    public String mapToJSONString(List<Map<String, Object>> dataMapList)
    {
        return JSONArray.toJSONString(dataMapList);
    }

    /**
     * Malformed text throws ParseException, while valid JSON that is not an object, such as an
     * array or number, throws IllegalArgumentException. The returned map is the parsed JSONObject
     * itself, with numbers as Long or Double.
     */
    public Map<String, Object> parseJSONObject(String outputString) throws ParseException
    {
        Object object = JSONValue.parseWithException(outputString);

        if (object instanceof JSONObject)
        {
            return (Map<String, Object>)object;
        }
        else
        {
            throw new IllegalArgumentException("Passed string is not a single JSON object");
        }
    }

    /**
     * Expects the R, G, B, A fraction layout that serializeColor produces. A missing key reads as
     * null and fails the Number check, so any absent channel throws IllegalArgumentException.
     */
    public int deserializeColor(Map<String, Object> colorMap) throws IllegalArgumentException
    {
        if (colorMap.get("A") instanceof Number
            && colorMap.get("R") instanceof Number
            && colorMap.get("G") instanceof Number
            && colorMap.get("B") instanceof  Number)
        {
            // Each fraction is multiplied by 255 and truncated by the int cast, not rounded, and
            // is not clamped, so 0.5 becomes 127.
            return Color.argb((int)(((Number)colorMap.get("A")).doubleValue() * 255),
                    (int)(((Number)colorMap.get("R")).doubleValue() * 255),
                    (int)(((Number)colorMap.get("G")).doubleValue() * 255),
                    (int)(((Number)colorMap.get("B")).doubleValue() * 255));
        }
        else
        {
            throw new IllegalArgumentException("Color object does not contain ARGB number components");
        }
    }
}
