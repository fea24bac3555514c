package dk.alnolin.devicesdk.input_output;

/**
 * What an IO hands on: each received value with the connect id it belongs to, and each received
 * input format, which names its connect id itself.
 */
public interface IOCallbackListener {
    void didReceiveValueData(int connectId, byte[] valueData);
    void didReceiveInputFormat(InputFormat inputFormat);
}
