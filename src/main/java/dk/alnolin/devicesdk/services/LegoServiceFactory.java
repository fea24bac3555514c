/*
 * Builds the concrete LegoService subclass that matches the connect info's IO type, then attaches
 * the owning device to it. It dispatches on getTypeEnum to each class's static createService. A
 * null IO or ConnectInfo gives null and an error log instead of a service.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

public class LegoServiceFactory {
    public static LegoService create(ConnectInfo connectInfo, IO io, LegoDevice device) {
        LegoService service = null;
        // This check must run before the switch, because getTypeEnum would otherwise be called on
        // a null ConnectInfo. Callers must therefore be ready for a null return.
        if (io == null || connectInfo == null) {
            LDSDKLogger.e("Cannot instantiate service with null IO object or ConnectInfo");
            return service;
        }
        switch (connectInfo.getTypeEnum()) {
            case IO_TYPE_GENERIC:
                service = GenericService.createService(connectInfo, io);
                break;
            case IO_TYPE_MOTION_SENSOR:
                service = MotionSensor.createService(connectInfo, io);
                break;
            case IO_TYPE_TILT_SENSOR:
                service = TiltSensor.createService(connectInfo, io);
                break;
            case IO_TYPE_PIEZO_TONE_PLAYER:
                service = PiezoTonePlayer.createService(connectInfo, io);
                break;
            case IO_TYPE_MOTOR:
                service = Motor.createService(connectInfo, io);
                break;
            case IO_TYPE_CURRENT:
                service = CurrentSensor.createService(connectInfo, io);
                break;
            case IO_TYPE_VOLTAGE:
                service = VoltageSensor.createService(connectInfo, io);
                break;
            case IO_TYPE_RGB_LIGHT:
                service = RGBLight.createService(connectInfo, io);
                break;
            // Any unlisted IO type falls back to GenericService, the same class used for
            // IO_TYPE_GENERIC.
            default:
                service = GenericService.createService(connectInfo, io);
                break;
        }

        // The device is attached after construction in every branch. Motor later reads the
        // device's firmware revision through getDevice when it sends power.
        service.setDevice(device);
        return service;
    }
}
