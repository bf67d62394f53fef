/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): the audio parameters known for
 * phones. The stand-in knows no phone model of its own, so every phone gets the general set and
 * hasProfile() is false.
 */
package unnamed;

public final class DeviceProfiles {

    private static final DeviceParameters GENERAL = new DeviceParameters(
            new int[] {44100, 22050},
            new int[] {15000, 12000},
            new int[] {AudioSettings.CHANNEL_ONE, AudioSettings.CHANNEL_TWO},
            new short[][] {{(short) 12000, (short) -12000}, {(short) 16000, (short) -16000}});

    private DeviceProfiles() {
    }

    public static DeviceParameters get() {
        return GENERAL;
    }

    /** Whether this phone model has parameters of its own. */
    public static boolean hasProfile() {
        return false;
    }
}
