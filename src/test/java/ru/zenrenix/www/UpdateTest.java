/*
 * Drives the settings screen's update check, APK download and recovery through Robolectric against
 * a local UpdateServer that serves a temporary folder. Setup runs in a fixed order: the app host
 * starts, MainAct is built, app.apk is written into the folder, the server starts on the port of
 * update_url, and then PreferencesAct is built. Each check writes update.xml with a chosen version
 * and clicks the appUpdater preference. The test then waits for a dialog or toast, or for the
 * ACTION_VIEW intent sent to the package installer. The server is stopped after every test.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.zenrenix.www.ui.ApkBrowseActivity;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import update.UpdateServer;

/** The settings' update check against the update site's stand-in (R.string.update_url), the download and recovery. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The body of app.apk. It is only compared byte for byte with whichever file ends up handed to
     * the installer.
     */
    private static final byte[] APK = "PK an apk's bytes".getBytes(StandardCharsets.US_ASCII);
    private static final String INSTALLER = "application/vnd.android.package-archive";

    /**
     * JUnit creates and deletes this folder around each test, so update.xml and app.apk never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder site = new TemporaryFolder();
    private UpdateServer server;
    private PreferencesAct settings;

    @Before
    public void startSiteAndSettings() throws Exception {
        TestHost.startApp();
        Robolectric.buildActivity(MainAct.class).setup();
        Files.write(site.getRoot().toPath().resolve("app.apk"), APK);
        // The port comes from update_url so that the app's check reaches this server, which serves
        // files from the folder's root.
        server = new UpdateServer(Uri.parse(Core.getString(R.string.update_url)).getPort(), site.getRoot().getPath());
        server.start();
        settings = Robolectric.buildActivity(PreferencesAct.class).setup().get();
    }

    @After
    public void stopSite() {
        server.stop();
    }

    /**
     * The file is rewritten before each click, so the check sees only this version, with its Link
     * set to download_url.
     */
    private void checkFor(String version) throws Exception {
        Files.writeString(site.getRoot().toPath().resolve("update.xml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TMDriver><Version>" + version
                        + "</Version><Link>" + Core.getString(R.string.download_url) + "</Link></TMDriver>\n");
        settings.findPreference("appUpdater").performClick(settings.getPreferenceScreen());
    }

    /** The update dialog, once the check's progress dialog has made way for it. */
    private static AlertDialog updateDialog() throws Exception {
        // The check first shows a ProgressDialog, which is itself an AlertDialog, so the wait
        // skips it until a showing non-progress dialog is the latest; the assert fails once the
        // 5000 limit passes.
        assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean toastIs(int resId) {
        // Appending "" turns a missing toast's null text into "null" instead of throwing, so the
        // comparison just returns false.
        return Core.getString(resId).contentEquals(ShadowToast.getTextOfLatestToast() + "");
    }

    private Intent installer() throws Exception {
        // A one-element array lets the lambda store the intent it found, since a lambda can
        // capture only effectively final locals.
        Intent[] next = new Intent[1];
        // Started intents are popped one per poll until an ACTION_VIEW appears, and any others are
        // consumed and dropped.
        assertTrue(TestHost.waitFor(() -> (next[0] = shadowOf(settings).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(next[0].getAction()), 5000));
        assertEquals(INSTALLER, next[0].getType());
        return next[0];
    }

    @Test
    public void aNewerVersionIsDownloadedIntoTheDownloadFolderAndHandedToTheInstaller() throws Exception {
        checkFor("1.9.9");
        AlertDialog dialog = updateDialog();
        // The title is the caption with the announced version appended, so for 1.9.9 it ends in
        // "1.9.9".
        assertEquals(Core.getString(R.string.new_version_caption) + "1.9.9", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File apk = new File(installer().getData().getPath());
        assertEquals(new File(PreferencesAct.GLOBAL_DOWNLOAD_PATH, "TMDriver_1.9.9.apk"), apk);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void whenTheDownloadFolderCannotBeWrittenTheApkGoesToTheAppsOwnFiles() throws Exception {
        File folder = new File(PreferencesAct.GLOBAL_DOWNLOAD_PATH); // the same folder in each test here
        // The folder is emptied first because File.delete fails on a non-empty directory.
        for (File kept : folder.isDirectory() ? folder.listFiles() : new File[0]) {
            kept.delete();
        }
        folder.delete();
        folder.getParentFile().mkdirs();
        Files.write(folder.toPath(), APK); // a file where the folder should be
        try {
            checkFor("1.9.9");
            updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            File apk = new File(installer().getData().getPath());
            // The fallback name carries no version, unlike TMDriver_1.9.9.apk in the download
            // folder.
            assertEquals(new File(settings.getFilesDir(), "TMDriver.apk"), apk);
            assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        } finally {
            // Removing the blocking file lets later tests create the folder again.
            folder.delete();
        }
    }

    @Test
    public void theSameVersionIsTheLatest() throws Exception {
        // Announcing the app's own version gives the latest-version toast instead of an update
        // dialog.
        checkFor(Core.getString(R.string.app_version));
        assertTrue(TestHost.waitFor(() -> toastIs(R.string.this_is_last_version), 5000));
    }

    @Test
    public void aStoppedSiteShowsTheDownloadError() throws Exception {
        checkFor("1.9.9");
        AlertDialog dialog = updateDialog();
        // The server is stopped only after the dialog is shown, so the check succeeds and only the
        // download fails.
        server.stop();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> toastIs(R.string.download_failed), 5000));
    }

    @Test
    public void recoveryListsTheSavedApksAndInstallsTheChosenOne() throws Exception {
        File folder = new File(PreferencesAct.GLOBAL_DOWNLOAD_PATH);
        folder.mkdirs();
        Files.write(new File(folder, "TMDriver_1.9.7.apk").toPath(), APK);
        Files.write(new File(folder, "TMDriver_1.9.8.apk").toPath(), APK);
        // A non-APK file, which the list must leave out, so only two rows remain.
        Files.write(new File(folder, "notes.txt").toPath(), APK);

        settings.findPreference("recoveryTm").performClick(settings.getPreferenceScreen());
        Intent recovery = shadowOf(settings).getNextStartedActivity();
        ApkBrowseActivity browser = Robolectric.buildActivity(ApkBrowseActivity.class, recovery).setup().get();
        ListView list = browser.findViewById(R.id.linearLayout);
        assertEquals(2, list.getCount());
        // The second row's name is read from its view rather than assumed, because the list's
        // order is not fixed here.
        String name = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text)).getText().toString();
        list.performItemClick(null, 1, 1);

        Intent install = shadowOf(browser).getNextStartedActivity();
        assertEquals(INSTALLER, install.getType());
        assertEquals(new File(folder, name).getPath(), install.getData().getPath());
    }
}
