package ru.zenrenix.www;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenrenix.www.service.TMService;

/** What Android does for the app in the tests: the main context, the service, the main looper. */
public final class TestHost {
    private TestHost() {
    }

    /** The app as MainAct leaves it before it connects: Core's context and the running service. */
    public static void startApp() {
        // the device's SD card is in (Robolectric starts with it removed)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Core.setMainContext(RuntimeEnvironment.getApplication());
        // what MainAct loads on the main thread before it connects
        DrvMessages.loadMessages();
        DrvMessages.loadTemplates();
        Orders.loadOrderTimes();
        // a service the app binds is created and bound as Android does it
        System.setProperty("robolectric.bindRealServices", "true");
        // Only one service at a time: a test that wants a new one clears Core's first.
        if (Core.getTMService() == null) {
            Robolectric.buildService(TMService.class).create();
        }
    }

    private static final List<String> soundsPlayed = new ArrayList<>();

    /**
     * The device's media player: every sound plays 200 ms and is noted as it starts (a raw
     * resource by its name, a file by its path, a descriptor by the path of the app's file it
     * reads); a file that does not exist cannot be opened, as on Android.
     */
    public static void mediaPlayer() {
        soundsPlayed.clear();
        // A descriptor source is turned into the path of the app file it reads, so sounds can be
        // noted by path.
        DataSource.setFileDescriptorTransform((fd, offset) -> appFileOf(fd));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            // A path with ':' is not a plain file path and is not checked.
            if (!path.contains(":") && !new File(path).isFile()) {
                // Throws the checked FileNotFoundException through a lambda that cannot declare
                // it.
                throw TestHost.<RuntimeException>sneaky(new FileNotFoundException(path));
            }
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(200, 0);
            boolean[] noted = {false}; // the shadow may run an offset's event twice
            // Noted 1 ms in, that is, as the sound starts.
            info.scheduleEventAtOffset(1, (player, shadow) -> {
                if (!noted[0]) {
                    noted[0] = true;
                    soundsPlayed.add(shadow.getSourceResId() > 0 ? RuntimeEnvironment.getApplication().getResources()
                            .getResourceEntryName(shadow.getSourceResId()) : path);
                }
            });
            return info;
        });
    }

    /** The sounds started so far, oldest first. */
    public static List<String> soundsPlayed() {
        // A copy, so callers cannot change the record.
        return new ArrayList<>(soundsPlayed);
    }

    /** The path of the file in the app's files dir that the descriptor reads (found by its bytes). */
    private static String appFileOf(FileDescriptor fd) {
        try {
            // Matching is by content: if two files hold the same bytes, the first one listed is
            // returned.
            byte[] body = new FileInputStream(fd).readAllBytes();
            File[] files = RuntimeEnvironment.getApplication().getFilesDir().listFiles();
            for (File f : files != null ? files : new File[0]) {
                if (f.isFile() && Arrays.equals(body, Files.readAllBytes(f.toPath()))) {
                    return f.getPath();
                }
            }
        } catch (IOException ignored) {
        }
        // No matching file, or a failed read, gives "fd:" and the descriptor, which the ':' check
        // passes.
        return "fd:" + fd;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /** The Zello app (played by the SDK's stand-in) is installed: its launcher activity. */
    public static void installZelloApp() {
        ComponentName main = new ComponentName("net.loudtalks", "net.loudtalks.MainActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        // Without the launcher filter, a query for the package's launch intent finds no activity.
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** The phone's audio jack: Android keeps a sticky HEADSET_PLUG with its state (1: the card reader is in). */
    public static void plugReader(boolean in) {
        // Sticky, so a receiver registered later still gets the last state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
    }

    /** A card swiped through the reader: its tracks, whole, in the file the reader SDK's stand-in reads. */
    public static void swipeCard(String tracks) throws IOException {
        String name = System.getProperty("unnamed.swipe.file");
        File swipe = name != null ? new File(name) : new File(System.getProperty("java.io.tmpdir"), "card-swipe.txt");
        File part = new File(swipe.getPath() + ".part");
        // Written beside the file and then moved into place, so the reader does not find a partly
        // written card under the name.
        Files.write(part.toPath(), tracks.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Files.move(part.toPath(), swipe.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** An SMS with the text comes into the device's inbox. */
    public static void receiveSms(String body) {
        ContentProvider sms = ShadowContentResolver.getProvider(Telephony.Sms.Inbox.CONTENT_URI);
        // Registered on the first SMS and reused after that, so messages build up.
        SmsInbox inbox = sms instanceof SmsInbox ? (SmsInbox) sms : Robolectric.setupContentProvider(SmsInbox.class, "sms");
        inbox.bodies.add(body);
    }

    /** The phone's SMS provider (Robolectric has none): the inbox's messages, newest first, with the asked columns. */
    private static class SmsInbox extends ContentProvider {
        final List<String> bodies = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // A null projection gives _id and body.
            columns = columns != null ? columns : new String[]{Telephony.Sms._ID, Telephony.Sms.BODY};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Newest first; _id is the 1-based position of arrival (the third message gets 3);
            // other columns are null.
            for (int i = bodies.size() - 1; i >= 0; i--) {
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    row[c] = columns[c].equals(Telephony.Sms.BODY) ? bodies.get(i) : columns[c].equals(Telephony.Sms._ID) ? i + 1 : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A copy of the dispatch stand-in's data file whose [server] keys are changed by the lines "key = value". */
    public static String dispatchDataWith(String... lines) throws IOException {
        File copy = File.createTempFile("dispatch-data", ".txt");
        copy.deleteOnExit();
        // The extra [server] section is appended to a copy; the shared data file is not changed.
        Files.writeString(copy.toPath(), Files.readString(new File("stubs/dispatch/dispatch-data.txt").toPath())
                + "\n[server]\n" + String.join("\n", lines) + "\n");
        return copy.getPath();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // A wall-clock deadline; each round gives the looper 20 ms and sleeps 20 ms, so looper
        // time runs about as fast as real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
