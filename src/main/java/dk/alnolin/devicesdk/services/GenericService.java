package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;

/**
 * An IO of a type the SDK has no service for. Its values and input formats are still handed on.
 */
public class GenericService extends LegoService {

    private static final String SERVICE_GENERIC_NAME = "Generic IO";

    private GenericService(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    public static GenericService createService(ConnectInfo connectInfo, IO io) {
        return new GenericService(connectInfo, io);
    }

    @Override
    public String getServiceName() {
        return SERVICE_GENERIC_NAME;
    }
}
