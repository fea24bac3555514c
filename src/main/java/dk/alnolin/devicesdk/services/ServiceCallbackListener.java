/*
 * Base listener that the motion sensor and RGB light listeners extend. It receives the raw value
 * bytes before and after each update, and the old and new input formats when a format changes.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.input_output.InputFormat;

public interface ServiceCallbackListener {
    void didUpdateValueData(LegoService sender, byte[] oldValueData, byte[] newValueData);
    void didUpdateInputFormat(LegoService sender, InputFormat oldInputFormat, InputFormat newInputFormat);
}
