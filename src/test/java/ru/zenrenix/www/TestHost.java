package ru.zenrenix.www;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
        DataSource.setFileDescriptorTransform((fd, offset) -> appFileOf(fd));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            if (!path.contains(":") && !new File(path).isFile()) {
                throw TestHost.<RuntimeException>sneaky(new FileNotFoundException(path));
            }
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(200, 0);
            boolean[] noted = {false}; // the shadow may run an offset's event twice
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
        return new ArrayList<>(soundsPlayed);
    }

    /** The path of the file in the app's files dir that the descriptor reads (found by its bytes). */
    private static String appFileOf(FileDescriptor fd) {
        try {
            byte[] body = new FileInputStream(fd).readAllBytes();
            File[] files = RuntimeEnvironment.getApplication().getFilesDir().listFiles();
            for (File f : files != null ? files : new File[0]) {
                if (f.isFile() && Arrays.equals(body, Files.readAllBytes(f.toPath()))) {
                    return f.getPath();
                }
            }
        } catch (IOException ignored) {
        }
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
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** The phone's audio jack: Android keeps a sticky HEADSET_PLUG with its state (1: the card reader is in). */
    public static void plugReader(boolean in) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
    }

    /** A card swiped through the reader: its tracks, whole, in the file the reader SDK's stand-in reads. */
    public static void swipeCard(String tracks) throws IOException {
        String name = System.getProperty("unnamed.swipe.file");
        File swipe = name != null ? new File(name) : new File(System.getProperty("java.io.tmpdir"), "card-swipe.txt");
        File part = new File(swipe.getPath() + ".part");
        Files.write(part.toPath(), tracks.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Files.move(part.toPath(), swipe.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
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
