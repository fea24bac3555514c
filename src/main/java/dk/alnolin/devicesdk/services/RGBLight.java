/*
 * Controls an RGB light service in one of two modes: Absolute, which uses a full color int, or
 * Discrete, which uses a color index. The mode comes from the current input format in LegoService.
 * Setters and switch helpers check the mode and ignore, with a warning, any request that does not
 * fit it. Incoming value bytes are decoded by mode into the cached color or color index, and the
 * matching callback receives the old and new values.
 */
package dk.alnolin.devicesdk.services;

import android.graphics.Color;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.DataFormat;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;

public class RGBLight extends LegoService {

    public static final String SERVICE_RGB_LIGHT_NAME = "RGB Light";
    /**
     * Null until a color is set or read in Absolute mode. It can also return to null when incoming
     * bytes fail to decode.
     */
    private Integer color = null;
    /**
     * Starts at 0, the same index that switchOff sends in Discrete mode.
     */
    private int colorIndex = 0;

    public enum RGBLightMode {
        RGB_LIGHT_MODE_DISCRETE(0),
        RGB_LIGHT_MODE_ABSOLUTE(1),
        RGB_LIGHT_MODE_UNKNOWN(2);

        private int value;

        RGBLightMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Mode numbers other than 0 and 1 map to UNKNOWN. In that mode every setter and switch
         * helper only logs a warning.
         */
        public static RGBLightMode fromInteger(int value) {
            switch (value) {
                case 0:
                    return RGB_LIGHT_MODE_DISCRETE;
                case 1:
                    return RGB_LIGHT_MODE_ABSOLUTE;
                default:
                    return RGB_LIGHT_MODE_UNKNOWN;
            }
        }
    }

    /**
     * Registers the valid data formats at construction, before any input format or value exists.
     */
    protected RGBLight(ConnectInfo pConnectInfo, IO pIo) {
        super(pConnectInfo, pIo);
        addValidDataFormats();
    }

    public static RGBLight createService(ConnectInfo connectInfo, IO io) {
        return new RGBLight(connectInfo, io);
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // The default subscription uses Discrete mode with the raw unit, so the light starts in
        // index mode.
        return InputFormat.inputFormat(getConnectInfo().getConnectId(), getConnectInfo().getType(),
                RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue(), 1, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, true);
    }

    /**
     * Only the red, green and blue channels are written, so alpha is dropped. The cache is updated
     * before the write, whether or not the device accepts it.
     */
    public void setColor(int color) {
        if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
            this.color = color;
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            getIo().writeColor(r,g,b,getConnectInfo().getConnectId());
        } else {
            LDSDKLogger.w("Ignoring attempt to set RGB color. It is only supported when RGB is in mode Absolute.");
        }
    }

    public Integer getColor() {
        return color;
    }

    /**
     * Used by switchToDefaultColor when the light is in Absolute mode.
     */
    public Integer getDefaultColor() {
        return Color.BLUE;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    /**
     * Caches the index and writes it only in Discrete mode. The index is passed through without
     * any range check.
     */
    public void setColorIndex(int colorIndex) {
        if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_DISCRETE) {
            this.colorIndex = colorIndex;
            getIo().writeColorIndex(colorIndex, getConnectInfo().getConnectId());
        } else {
            LDSDKLogger.w("Ignoring attempt to set RGB color index. It is only supported when RGB is in mode Discrete.");
        }
    }

    /**
     * Derived from the current input format's mode on every call.
     */
    public RGBLightMode getRGBMode() {
        return RGBLightMode.fromInteger(getInputFormatMode());
    }

    public void setRGBMode(RGBLightMode mode) {
        updateCurrentInputFormatWithNewMode(mode.getValue());
    }

    /**
     * Off means black in Absolute mode and index 0 in Discrete mode. Each path goes through the
     * mode-checked setter.
     */
    public void switchOff() {
        if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
            setColor(Color.BLACK);
        } else if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_DISCRETE) {
            setColorIndex(0);
        } else {
            LDSDKLogger.w(String.format("Cannot switch off RGB - unknown mode: %d", getInputFormatMode()));
        }
    }

    public void switchToDefaultColor() {
        if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
            setColor(getDefaultColor());
        } else if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_DISCRETE) {
            setColorIndex(getDefaultColorIndex());
        } else {
            LDSDKLogger.w(String.format("Cannot switch to default color - unknown mode: %d", getInputFormatMode()));
        }
    }

    @Override
    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        // The old value is captured before decoding overwrites the cache, so the callback receives
        // a before and after pair. In UNKNOWN mode, super is not called, so the bytes are not
        // stored and no callback fires.
        if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
            Integer oldColor = color;
            // A payload with the wrong length decodes to null, which becomes the cached color and
            // the new color in the callback.
            color = colorFromData(valueData);
            super.handleUpdatedValueData(valueData);
            callbackHelper.performRGBLightDidUpdateValueCallback(this, oldColor, color);
        } else if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_DISCRETE) {
            int oldColorIndex = colorIndex;
            // The discrete index is read through the base class helper from the same raw bytes.
            colorIndex = getIntegerFromData(valueData);
            super.handleUpdatedValueData(valueData);
            callbackHelper.performRGBLightDidUpdateColorIndexCallback(this, oldColorIndex, colorIndex);
        } else {
            LDSDKLogger.e(String.format("Cannot handle response for RGB in unknown mode %d", getInputFormatMode()));
        }
    }

    /**
     * Requires exactly three bytes in red, green, blue order, each read as unsigned. For example,
     * FF 80 00 gives Color.rgb(255, 128, 0). Any other length logs an error and returns null.
     */
    private Integer colorFromData(byte[] valueData) {
        if (valueData.length != 3) {
            LDSDKLogger.e(String.format("Cannot create color from data %s", ByteUtils.toHexString(valueData)));
            return null;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(valueData);
        int r = ByteUtils.getUnsignedByte(byteBuffer);
        int g = ByteUtils.getUnsignedByte(byteBuffer);
        int b = ByteUtils.getUnsignedByte(byteBuffer);
        return Color.rgb(r,g,b);
    }

    /**
     * Registers three formats for each mode. The Absolute formats end in 3 where the Discrete
     * formats end in 1.
     */
    private void addValidDataFormats() {
        // Mode: Discrete
        addValidDataFormat(DataFormat.create("Discrete", RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue(),
                InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 1, 1));
        addValidDataFormat(DataFormat.create("Discrete", RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue(),
                InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 1, 1));
        addValidDataFormat(DataFormat.create("Discrete", RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue(),
                InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 4, 1));

        // Mode: Absolute
        addValidDataFormat(DataFormat.create("Absolute", RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE.getValue(),
                InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, 1, 3));
        addValidDataFormat(DataFormat.create("Absolute", RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE.getValue(),
                InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE, 1, 3));
        addValidDataFormat(DataFormat.create("Absolute", RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE.getValue(),
                InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, 4, 3));

    }

    @Override
    public boolean equals(Object otherObject)
    {
        return super.equals(otherObject);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    /**
     * The index that switchToDefaultColor sends in Discrete mode.
     */
    public int getDefaultColorIndex() {
        return 3;
    }

    @Override
    public String getServiceName() {
        return SERVICE_RGB_LIGHT_NAME;
    }
}
