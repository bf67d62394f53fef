/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): one set of audio parameters that
 * com.symevan.SwipeHandler tries the reader with (DeviceProfiles.get()).
 */
package unnamed;

public class DeviceParameters {

    private final int[] sampleRates;
    private final int[] powerFrequencies;
    private final int[] powerChannels;
    private final short[][] commandSignals;

    DeviceParameters(int[] sampleRates, int[] powerFrequencies, int[] powerChannels, short[][] commandSignals) {
        this.sampleRates = sampleRates;
        this.powerFrequencies = powerFrequencies;
        this.powerChannels = powerChannels;
        this.commandSignals = commandSignals;
    }

    public int[] getSampleRates() {
        return sampleRates;
    }

    public int[] getPowerFrequencies() {
        return powerFrequencies;
    }

    public int[] getPowerChannels() {
        return powerChannels;
    }

    /** Pairs of levels: the default and the other command signal. */
    public short[][] getCommandSignals() {
        return commandSignals;
    }
}
