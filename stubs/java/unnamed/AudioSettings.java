/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): the audio settings that
 * com.symevan.SwipeHandler and CrashHandler save, raise and put back. Only the members they call.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;

public final class AudioSettings {

    /** The two sides of the jack: the power tone goes out on one, commands on the other. */
    public static final int CHANNEL_ONE = AudioFormat.CHANNEL_OUT_FRONT_LEFT;
    public static final int CHANNEL_TWO = AudioFormat.CHANNEL_OUT_FRONT_RIGHT;

    private static Context savedContext;
    private static boolean saved;
    private static int savedVolume;
    private static boolean savedSpeakerphone;

    private AudioSettings() {
    }

    /** Remembers the music volume and the speakerphone state as they are now. */
    public static synchronized void save(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        savedContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        savedSpeakerphone = am.isSpeakerphoneOn();
        saved = true;
    }

    public static synchronized void setMaxVolume(Context context, int streamType) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(streamType, am.getStreamMaxVolume(streamType), 0);
    }

    /** Puts the stream back to the saved volume. */
    public static synchronized void resetVolume(Context context, int streamType) {
        if (!saved)
            return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(streamType, savedVolume, 0);
    }

    /** Puts back what save remembered; a null context means the one given to save. */
    public static synchronized void restore(Context context) {
        Context c = context != null ? context : savedContext;
        if (!saved || c == null)
            return;
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        am.setSpeakerphoneOn(savedSpeakerphone);
    }
}
