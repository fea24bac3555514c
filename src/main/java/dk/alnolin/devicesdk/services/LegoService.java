package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.DataFormat;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.IOCallbackListener;
import dk.alnolin.devicesdk.input_output.InputFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One IO attached to a device. It takes the values and input formats that its IO receives for its
 * own connect id, and tells its listeners of them.
 */
public abstract class LegoService {

    protected ConnectInfo connectInfo;
    protected IO io;
    /**
     * The input format last reported by the device; null until the first one arrives.
     */
    protected InputFormat inputFormat;
    protected ServiceCallbackHelper callbackHelper = new ServiceCallbackHelper();

    private LegoDevice device;
    private byte[] valueData;
    private final List<DataFormat> validDataFormats = new ArrayList<>();

    protected LegoService(ConnectInfo connectInfo, IO io) {
        this.connectInfo = connectInfo;
        this.io = io;
        io.registerCallbackListener(new IOCallbackListener() {
            @Override
            public void didReceiveValueData(int connectId, byte[] valueData) {
                if (connectId == LegoService.this.connectInfo.getConnectId()) {
                    handleUpdatedValueData(valueData);
                }
            }

            @Override
            public void didReceiveInputFormat(InputFormat inputFormat) {
                if (inputFormat.getConnectId() == LegoService.this.connectInfo.getConnectId()) {
                    handleUpdatedInputFormat(inputFormat);
                }
            }
        });
    }

    public abstract String getServiceName();

    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }

    public IO getIo() {
        return io;
    }

    public LegoDevice getDevice() {
        return device;
    }

    public void setDevice(LegoDevice device) {
        this.device = device;
    }

    /**
     * The hub's built-in parts are internal; what is plugged into a port is external.
     */
    public boolean isInternalService() {
        switch (connectInfo.getType()) {
            case IO_TYPE_VOLTAGE:
            case IO_TYPE_CURRENT:
            case IO_TYPE_PIEZO_TONE_PLAYER:
            case IO_TYPE_RGB_LIGHT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Written to the device when the service is added. Services without their own use mode 0 in
     * raw units.
     */
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(connectInfo.getConnectId(), connectInfo.getType(), 0, 1, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, true);
    }

    public InputFormat getInputFormat() {
        return inputFormat;
    }

    /**
     * The mode of the current input format, or of the default one before the device reported any.
     */
    public int getInputFormatMode() {
        return getCurrentOrDefaultInputFormat().getMode();
    }

    /**
     * Only writes the format; getInputFormat changes when the device answers with it.
     */
    public void updateInputFormat(InputFormat inputFormat) {
        io.writeInputFormat(inputFormat, connectInfo.getConnectId());
    }

    public void updateCurrentInputFormatWithNewMode(int mode) {
        updateInputFormat(getCurrentOrDefaultInputFormat().inputFormatBySettingMode(mode));
    }

    public void handleUpdatedInputFormat(InputFormat inputFormat) {
        InputFormat oldInputFormat = this.inputFormat;
        this.inputFormat = inputFormat;
        callbackHelper.performDidUpdateInputFormat(this, oldInputFormat, inputFormat);
    }

    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        byte[] oldValueData = this.valueData;
        this.valueData = valueData;
        callbackHelper.performDidUpdateValueData(this, oldValueData, valueData);
    }

    public void addValidDataFormat(DataFormat dataFormat) {
        validDataFormats.add(dataFormat);
    }

    /**
     * Splits the value by the data format of the current mode and unit into its numbers. Empty
     * when there is no value, no such format, or the value's length does not fit the format.
     */
    public List<Number> getNumbersFromValueDataSet() {
        List<Number> numbers = new ArrayList<>();
        InputFormat currentInputFormat = getCurrentOrDefaultInputFormat();
        DataFormat dataFormat = null;
        for (DataFormat validDataFormat : validDataFormats) {
            if (validDataFormat.getMode() == currentInputFormat.getMode() && validDataFormat.getUnit() == currentInputFormat.getUnit()) {
                dataFormat = validDataFormat;
            }
        }
        if (valueData == null || dataFormat == null || valueData.length != dataFormat.getDataSetSize() * dataFormat.getDataSetCount()) {
            return numbers;
        }
        ByteBuffer buffer = ByteBuffer.wrap(valueData).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < dataFormat.getDataSetCount(); i++) {
            switch (dataFormat.getDataSetSize()) {
                case 4:
                    numbers.add(dataFormat.getUnit() == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI ? (Number) buffer.getFloat() : (Number) buffer.getInt());
                    break;
                case 2:
                    numbers.add(buffer.getShort());
                    break;
                case 1:
                    numbers.add(buffer.get());
                    break;
                default:
                    return new ArrayList<>();
            }
        }
        return numbers;
    }

    public Number getNumberFromValueData() {
        List<Number> numbers = getNumbersFromValueDataSet();
        return numbers.isEmpty() ? null : numbers.get(0);
    }

    /**
     * The value read as one 4-byte float, as sensors send it in SI units; 0 without such a value.
     */
    public float getValueAsFloat() {
        Float value = valueData != null ? getFloatFromData(valueData) : null;
        return value != null ? value : 0f;
    }

    /**
     * Reads 1, 2 or 4 bytes as a signed little-endian number; null for other lengths.
     */
    public Integer getIntegerFromData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (data.length) {
            case 1:
                return (int) buffer.get();
            case 2:
                return (int) buffer.getShort();
            case 4:
                return buffer.getInt();
            default:
                return null;
        }
    }

    public Float getFloatFromData(byte[] data) {
        return data.length == 4 ? ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat() : null;
    }

    public void registerCallbackListener(ServiceCallbackListener listener) {
        callbackHelper.registerCallbackListener(listener);
    }

    public void unregisterCallbackListener(ServiceCallbackListener listener) {
        callbackHelper.unregisterCallbackListener(listener);
    }

    private InputFormat getCurrentOrDefaultInputFormat() {
        return inputFormat != null ? inputFormat : getDefaultInputFormat();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return connectInfo.equals(((LegoService) o).connectInfo);
    }

    @Override
    public int hashCode() {
        return connectInfo.hashCode();
    }
}
