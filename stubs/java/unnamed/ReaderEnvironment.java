/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): the audio parameters found to work
 * with the reader and whether it can be read and written, kept in the app's shared preferences
 * under the keys SwipeHandler.onDestroy writes. The SDK's server for sharing environments is not
 * here: upload writes the data to the device log.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class ReaderEnvironment {

    public SharedPreferences preferences;
    public int powerFrequency;
    public int powerChannel;
    public short defaultCommandSignal;
    public short otherCommandSignal;
    public int sampleRate;
    public short filterSignal = 2800;
    public volatile boolean readable;
    public volatile boolean writable;
    public String readerVersion;
    public boolean downloadEnvironment;
    public boolean uploadEnvironment;

    public ReaderEnvironment(Context context) {
        preferences = context.getSharedPreferences("reader_environment", Context.MODE_PRIVATE);
        DeviceParameters general = DeviceProfiles.get();
        powerFrequency = general.getPowerFrequencies()[0];
        powerChannel = general.getPowerChannels()[0];
        defaultCommandSignal = general.getCommandSignals()[0][0];
        otherCommandSignal = general.getCommandSignals()[0][1];
        sampleRate = general.getSampleRates()[0];
    }

    /** Reads back what was saved; what was never saved keeps its value. */
    public void load(Context context) {
        powerFrequency = preferences.getInt("powerfrequency", powerFrequency);
        powerChannel = preferences.getInt("powerchannel", powerChannel);
        defaultCommandSignal = (short) preferences.getInt("defaultcommandsignal", defaultCommandSignal);
        otherCommandSignal = (short) preferences.getInt("othercommandsignal", otherCommandSignal);
        sampleRate = preferences.getInt("samplerate", sampleRate);
        filterSignal = (short) preferences.getInt("filtersignal", filterSignal);
        readable = preferences.getBoolean("readable", readable);
        writable = preferences.getBoolean("writable", writable);
    }

    /** One line: what happened, the phone, and the parameters. */
    public String createUploadData(String action) {
        return action + ";" + Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.VERSION.SDK_INT
                + ";" + powerFrequency + ";" + powerChannel + ";" + defaultCommandSignal + ";" + otherCommandSignal
                + ";" + sampleRate + ";" + filterSignal + ";" + readable + ";" + writable + ";" + readerVersion;
    }

    public void upload(String data) {
        Log.i("ReaderEnvironment", data);
    }
}
