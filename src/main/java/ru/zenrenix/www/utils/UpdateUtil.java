/*
 * Downloads an update APK from a URL string resource, reports percent progress to an optional
 * ProgressDialog and then opens the package installer on the saved file. doInBackground first
 * writes to the shared download directory under a versioned name. If anything there throws,
 * downloadToInternalMemory repeats the whole download into the activity's private files. Dismiss
 * and failure actions are sent as broadcasts, so the dialog is closed by whoever receives them and
 * not by this task.
 */
package ru.zenrenix.www.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import ru.zenrenix.www.broadcast.Action;

/**
 * Progress values travel as decimal strings of a percentage, and the Boolean result is not read by
 * onPostExecute.
 */
public class UpdateUtil extends AsyncTask<Void,String, Boolean>
{

    /**
     * Base of both file names: for version "2.1" the external copy is "TMDriver_2.1.apk", while
     * the internal copy is always "TMDriver.apk" and is overwritten on each fallback.
     */
    private  final static String apkFileName = "TMDriver";

    private Activity mActivity;
    private String mUrl;
    private ProgressDialog mDialog;
    private String mNewVersionName;

    public UpdateUtil(Activity activity, int pUrlId, String newVersionName, ProgressDialog dialog)
    {
        mActivity = activity;
        // The URL is resolved here on the calling thread, once; doInBackground reads only mUrl.
        mUrl = activity.getString(pUrlId);
        mNewVersionName = newVersionName;
        // May be null; every dialog access below checks for it.
        mDialog = dialog;
    }

    @Override
    protected void onPreExecute()
    {
        if (mDialog != null)
        {
            mDialog.setMessage(mActivity.getString(R.string.downloading) + mActivity.getString(R.string.app_name)+ " " + mNewVersionName);
            mDialog.setProgress(0);
        }
    }

    @Override
    protected void onProgressUpdate(String... progress)
    {
        // Reverses the string formatting done by publishProgress in both download loops.
        int prog = Integer.parseInt(progress[0]);

        if (mDialog != null)
        {
            if(prog == 100)
                mDialog.setMessage(mActivity.getString(R.string.download_complete));

            mDialog.setProgress(prog);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            URL url = new URL(mUrl);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();

            // Used as the denominator of every progress percentage below.
            int lenghtOfFile = c.getContentLength();
            String PATH = PreferencesAct.GLOBAL_DOWNLOAD_PATH;
            String fileName = apkFileName + "_" + mNewVersionName + ".apk";

            InputStream is = c.getInputStream();

            File file = new File(PATH);
            file.mkdirs();
            File outputFile = new File(file, fileName);
            FileOutputStream fos = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            // Kept as long so that total * 100 cannot overflow int for large files.
            long total = 0;
            int bytesRead;

            while ((bytesRead = is.read(buffer)) != -1)
            {
                total += bytesRead;
                // Multiplying before dividing keeps integer precision: with 512000 bytes expected,
                // 5120 bytes read gives 512000 / 512000 = 1 percent.
                publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                fos.write(buffer, 0, bytesRead);
            }

            fos.close();
            is.close();

            // Sent before the installer starts so the progress dialog closes first.
            mActivity.sendBroadcast(new Intent(Action.DIALOG_DOWNLOAD_DISMISS));

            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
            promptInstall.setDataAndType(Uri.fromFile(new File( PATH + fileName)), "application/vnd.android.package-archive");
            mActivity.startActivity(promptInstall);
        }
        catch (Exception e)
        {
            // External storage failed, fall back to the app's internal files
            downloadToInternalMemory();
            // Returns false once the external attempt fails, whatever the fallback does.
            return false;
        }
        finally
        {
            // Runs on success and failure alike, so a successful run sends the dismiss action
            // three times and receivers must tolerate repeats.
            mActivity.sendBroadcast(new Intent(Action.DIALOG_DOWNLOAD_DISMISS));
        }
        return true;
    }

    /**
     * Same stream-and-publish loop as above, but writes to app-private storage, where no directory
     * has to be created.
     */
    private boolean downloadToInternalMemory()
    {
        try
        {
            URL url = new URL(mUrl);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();

            int lengthOfFile = c.getContentLength();
            String fileName = apkFileName + ".apk";

            InputStream is = c.getInputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;
            try
            {
                // openFileOutput places the file in getFilesDir(), which is where fileLocation
                // looks for it below.
                FileOutputStream fileOut = mActivity.openFileOutput(fileName, Activity.MODE_PRIVATE);

                long total = 0;
                while ((bytesRead = is.read(buffer)) != -1)
                {
                    total += bytesRead;
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    fileOut.write(buffer, 0, bytesRead);
                }

                // Forces the bytes to disk before the installer is asked to read the file.
                fileOut.getFD().sync();
                mActivity.sendBroadcast(new Intent(Action.DIALOG_DOWNLOAD_DISMISS));

                File fileLocation = new File(mActivity.getFilesDir(), fileName);

                Intent intent =  new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(fileLocation), "application/vnd.android.package-archive");
                mActivity.startActivity(intent);

            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Only errors while writing or reading the body reach here; earlier connection
                // errors go to the outer catch.
                mActivity.sendBroadcast(new Intent(Action.DOWNLOAD_FAILED));
                return false;
            }
            mActivity.sendBroadcast(new Intent(Action.DIALOG_DOWNLOAD_DISMISS));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            mActivity.sendBroadcast(new Intent(Action.DOWNLOAD_FAILED));
            return true;
        }
        finally
        {
            mActivity.sendBroadcast(new Intent(Action.DIALOG_DOWNLOAD_DISMISS));
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Dismisses again on the UI thread whatever the result.
        mActivity.sendBroadcast(new Intent(Action.DIALOG_DOWNLOAD_DISMISS));
    }
}
