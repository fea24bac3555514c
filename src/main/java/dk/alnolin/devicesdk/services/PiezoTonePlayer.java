/*
 * Plays tones on a piezo service. It accepts either a raw frequency and duration, or a note and
 * octave converted to a frequency. Both paths end in playFrequency, which clamps frequency and
 * duration to their maximums before writing to IO; stopPlaying sends a separate stop command.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

public class PiezoTonePlayer extends LegoService {

    private static final String SERVICE_PIEZO_TONE_PLAYER_NAME = "Piezo";
    /**
     * Upper frequency bound in Hz, enforced by playFrequency.
     */
    public static final int PIEZO_TONE_MAX_FREQUENCY = 1500;
    /**
     * Duration is in ms, like playFrequency's duration; the command carries it as an unsigned
     * 16-bit number.
     */
    public static final int PIEZO_TONE_MAX_DURATION = 65535;

    public enum PiezoTonePlayerNote {
        PIEZO_NOTE_C(1),
        PIEZO_NOTE_CIS(2),
        PIEZO_NOTE_D(3),
        PIEZO_NOTE_DIS(4),
        PIEZO_NOTE_E(5),
        PIEZO_NOTE_F(6),
        PIEZO_NOTE_FIS(7),
        PIEZO_NOTE_G(8),
        PIEZO_NOTE_GIS(9),
        PIEZO_NOTE_A(10),
        PIEZO_NOTE_AIS(11),
        PIEZO_NOTE_B(12);

        private int value;

        PiezoTonePlayerNote(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value logs a warning and falls back to C instead of failing.
         */
        public static PiezoTonePlayerNote fromInteger(int value) {
            switch (value) {
                case 1:
                    return PIEZO_NOTE_C;
                case 2:
                    return PIEZO_NOTE_CIS;
                case 3:
                    return PIEZO_NOTE_D;
                case 4:
                    return PIEZO_NOTE_DIS;
                case 5:
                    return PIEZO_NOTE_E;
                case 6:
                    return PIEZO_NOTE_F;
                case 7:
                    return PIEZO_NOTE_FIS;
                case 8:
                    return PIEZO_NOTE_G;
                case 9:
                    return PIEZO_NOTE_GIS;
                case 10:
                    return PIEZO_NOTE_A;
                case 11:
                    return PIEZO_NOTE_AIS;
                case 12:
                    return PIEZO_NOTE_B;
                default:
                    LDSDKLogger.w(String.format("Reached default case when trying to determine Piezo Node for value: %s " +
                            "note was set to %s", value, PIEZO_NOTE_C.name()));
                    return PIEZO_NOTE_C;
            }
        }
    }

    protected PiezoTonePlayer(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    public static PiezoTonePlayer createService(ConnectInfo connectInfo, IO io) {
        return new PiezoTonePlayer(connectInfo, io);
    }

    //Frequency in Hz
    //Duration in ms
    public void playFrequency(int frequency, int duration) {
        // Only the upper bounds are enforced. An out-of-range value is logged and clamped rather
        // than rejected, so the tone still plays.
        if (frequency > PIEZO_TONE_MAX_FREQUENCY){
            LDSDKLogger.w(String.format("Cannot play frequenzy %d, max supported frequency is %d", frequency,PIEZO_TONE_MAX_FREQUENCY ));
            frequency = PIEZO_TONE_MAX_FREQUENCY;
        }
        if (duration > PIEZO_TONE_MAX_DURATION){
            LDSDKLogger.w(String.format("Cannot play piezo tone with duration %d ms, max supported frequency is %d ms", duration,PIEZO_TONE_MAX_DURATION ));
            duration = PIEZO_TONE_MAX_DURATION;
        }

        getIo().writePiezoToneFrequency(frequency, duration, getConnectInfo().getConnectId());
    }

    /**
     * The octave checks only log a warning. The note is still computed and played, and
     * playFrequency then clamps any result above 1500 Hz.
     */
    public void playNote(PiezoTonePlayerNote note, int octave, int duration) {
        if (octave > 6)
            LDSDKLogger.w(String.format("Highest supported note is F# in 6th octave - invalid octave: %d",octave));
        if (octave == 6 && note.getValue() > PiezoTonePlayerNote.PIEZO_NOTE_FIS.getValue())
            LDSDKLogger.w("Cannot play note. Highest supported note is F# in 6th octave");
        // Equal temperament relative to A in octave 4 at 440 Hz, with half steps = note - 10 +
        // (octave - 4) * 12. For example, C in octave 5 gives 3 half steps, 440 * 2^(3/12) =
        // 523.25, which rounds to 523 Hz. F# in octave 6 gives 21 half steps, about 1480 Hz. G in
        // octave 6 gives 22 half steps, about 1568 Hz, which is clamped to 1500.
        int deltaOctaves = octave - 4;
        float f_deltaHalfSteps = note.getValue() - PiezoTonePlayerNote.PIEZO_NOTE_A.getValue() + deltaOctaves*12;
        double f_0 = 440;
        double f_n = f_0 * Math.pow(Math.pow(2, 1/12.0), f_deltaHalfSteps);

        playFrequency((int) Math.round(f_n), duration);
    }

    /**
     * Sends the stop command directly, independent of any duration passed earlier.
     */
    public void stopPlaying() {
        getIo().writePiezoToneStop(getConnectInfo().getConnectId());
    }

    @Override
    public String getServiceName() {
        return SERVICE_PIEZO_TONE_PLAYER_NAME;
    }
}
