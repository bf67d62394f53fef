/*
 * Checks for a newer app version and, when one is found, offers to download it. checkUpdate starts
 * CheckVersion with a listener that takes one of three paths. Result 0 carries a ParsedDataSet and
 * opens a confirmation dialog, result 1 shows an "already latest" toast, and any other code is
 * ignored. Accepting the dialog first copies the installed APK to external storage as a backup,
 * then starts UpdateUtil on DOWNLOAD_URL with the found version. failDownloadListener reports a
 * failed download with a toast.
 */
package ru.zenrenix.www.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.ResultListener;

public class UpdateApplication {

    private final static String DOWNLOAD_URL = "https://downloads.example/TM/android/"+ "TMDriver.apk";

    public static void checkUpdate(Activity activity) {
        try {
            // A final copy lets the anonymous listener capture the activity.
            final Activity finalActivity = activity;
            ResultListener onVersionInfoCheckResult = new ResultListener() {

                public void onResult(int result, Object data) {
                    switch (result) {
                        case 0:
                            onCreateUpdateDialog(finalActivity, (ParsedDataSet) data);
                            break;
                        case 1:
                            Core.showToast(R.string.this_is_last_version);
                            break;
                        default:
                            break;
                    }
                }
            };
            // Any exception raised while building or starting the check is caught below and only
            // logged.
            new CheckVersion(finalActivity, onVersionInfoCheckResult).execute();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private static void onCreateUpdateDialog(final Activity activity, final ParsedDataSet info) {
        String newVersionFound = activity.getString(R.string.new_version_caption) + info.getExtractedVersion();
        // The warning text is empty when the external storage state is "mounted"; otherwise the
        // dialog shows a note that the file must be copied.
        String sdcardwarning = "mounted".equals(Environment.getExternalStorageState()) ? ""
                : activity.getString(R.string.no_sdcard_need_copy);
        new DialogMsg(activity).showMessageWithOkAndCancel(newVersionFound, sdcardwarning,
                R.string.s_download, new DialogMsg.IDialogQuestionListener() {
                    public void onResult(boolean result) {
                        if (result) {
                            // The backup runs synchronously before the download starts; an I/O
                            // failure there only shows a toast and does not stop the download.
                            exportToSdcard(activity);
                            new UpdateUtil(activity, DOWNLOAD_URL, info.getExtractedVersion(),
                                    failDownloadListener).execute();
                        }
                    }
                });
    }

    /**
     * One listener is shared by every download started here, and it shows the same toast whatever
     * result code or data it receives.
     */
    private static ResultListener failDownloadListener = new ResultListener() {

        public void onResult(int result, Object data) {
            Core.showToast(R.string.download_failed);
        }

    };

    // Copies the currently installed APK to external storage as a backup
    private static void exportToSdcard(Activity activity) {
        try {
            ApplicationInfo appInfo = activity.getApplication().getApplicationInfo();
            String backupFilename = appInfo.loadLabel(activity.getPackageManager()).toString() + "_"
                    + activity.getString(R.string.app_version) + ".apk";
            // The path is external storage plus /TMDriver/downloads/label_version.apk, so a label
            // App with app_version 1.2 gives App_1.2.apk. The directory is not created here, so if
            // it is absent the FileNotFoundException branch runs.
            String outputFilename = Environment.getExternalStorageDirectory() + "/TMDriver" + "/downloads/"
                    + backupFilename;
            File dir = new File(appInfo.sourceDir);
            FileInputStream fis = new FileInputStream(dir);
            File destination = new File(outputFilename);
            FileOutputStream fos = new FileOutputStream(destination);
            byte[] readBuffer = new byte[1024];
            int readBytes;
            // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
            while ((readBytes = fis.read(readBuffer)) > 0) {
                fos.write(readBuffer, 0, readBytes);
            }
            fis.close();
            fos.close();
            Core.showToastLong(activity.getString(R.string.backup_successful) + outputFilename, 1);
        } catch (FileNotFoundException e) {
            Core.showToastLong(R.string.backup_unsuccessful, 1);
        } catch (IOException e) {
            Core.showToastLong(R.string.backup_unsuccessful, 1);
        }
    }
}
