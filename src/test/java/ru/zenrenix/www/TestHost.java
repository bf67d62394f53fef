package ru.zenrenix.www;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.zenrenix.www.service.TMService;

/** What Android does for the app in the tests: the main context, the service, the main looper. */
public final class TestHost {
    private TestHost() {
    }

    /** The app as MainAct leaves it before it connects: Core's context and the running service. */
    public static void startApp() {
        Core.setMainContext(RuntimeEnvironment.getApplication());
        if (Core.getTMService() == null) {
            Robolectric.buildService(TMService.class).create();
        }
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
