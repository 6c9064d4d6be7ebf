/*
 * Downloads a list of DownloadTask files one after another on a background thread, reports
 * progress in a dialog and tells a ResponseListener whether the run succeeded. The constructor
 * reads the server URL and debug flag from preferences, links the caller's dialog to cancellation
 * and may swap it for its own progress dialog. onPreExecute cancels the run when there is no
 * network. doInBackground shares current, rows, curTask and lenghtOfFile with onProgressUpdate,
 * which reads them on the UI thread. Because AsyncTask calls either onPostExecute or onCancelled,
 * exactly one listener callback fires, so setResponseListener must be called before the task
 * finishes.
 */
package com.fenletor.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.ResponseListener;
import com.fenletor.gomenu.core.Utils;
import com.fenletor.gomenu.network.NetworkHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<DownloadTask, Integer, String> {

    /**
     * Must be an Activity, because onPreExecute casts it to open an error dialog.
     */
    Context mContext;
    ResponseListener responseListener;
    ProgressDialog mProgressDialog;
    String downloadUrl;
    boolean debug;
    /**
     * The task's own progress dialog, created only when showProgress is set. It is set to null
     * once the run ends.
     */
    public ProgressDialog progressDialog;

    boolean downloadSuccess = false;
    /**
     * Index of the task being processed. It also advances past failed tasks.
     */
    int current = 0;
    int rows = 0;
    /**
     * Content length from the HEAD request, or -1 when the server gives none.
     */
    int lenghtOfFile = 0;
    boolean showProgress = false;

    DownloadTask[] paths;
    String fpath;

    DownloadTask curTask = null;

    DownloadTask[] dl_paths;

    /**
     * When set, the progress message shows the file name instead of the full source URL.
     */
    boolean hideServerPath = false;

    public DownloadFileTask(Context mContext, ProgressDialog mProgressDialog, boolean showProgress, boolean hideServerPath) {
        this.mContext = mContext;
        this.mProgressDialog = mProgressDialog;
        this.showProgress = showProgress;
        this.hideServerPath = hideServerPath;
        SharedPreferences pref = this.mContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
        this.downloadUrl = pref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
        this.debug = pref.getBoolean(GoMenuConfig.PREF_DEBUG, GoMenuConfig.DEF_DEBUG);


        // In debug mode the task is marked cancelled already here. The download loop then stops at
        // its first isCancelled check, and onCancelled reports success.
        if (debug && !Utils.isNetworkAvailable(mContext)) {
            cancel(true);
        }

        if (this.mProgressDialog != null) {
            final DownloadFileTask mDownloadFileTask = this;
            // Cancelling the caller's dialog also cancels the task, interrupting the worker
            // thread.
            this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mDownloadFileTask.cancel(true);
                }
            });
        }

        // The caller's dialog is dismissed and replaced by a non-cancelable horizontal bar. If
        // show fails, the error is swallowed and the run continues without a visible dialog.
        if (this.showProgress) {
            if ((this.mProgressDialog != null) && this.mProgressDialog.isShowing()) {
                this.mProgressDialog.dismiss();
            }
            try {
                progressDialog = new ProgressDialog(this.mContext);
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Downloading");
                progressDialog.setMessage("Downloading file..");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                if (!progressDialog.isShowing()) progressDialog.show();
            } catch (Exception ex) {
                //ignore show error
            }
        }
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    private static final String TAG = "DownloadFileTask";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Unlike the constructor check, this check applies whether or not debug is set.
        if (!Utils.isNetworkAvailable(mContext)) {
            if (showProgress && mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            GoMenuUIManager.openErrorDialog(((Activity) mContext), mContext.getResources().getString(R.string.message_connection_unavailable));
            cancel(true);
            return;
        }
    }

    @Override
    protected String doInBackground(DownloadTask... paths) {
        // If the download server is unreachable, Wi-Fi is toggled and the loop starts without
        // checking again.
        if (!Utils.checkConnection(downloadUrl)) {
            Log.d(TAG, "wifi sleep!");
            NetworkHelper.toggleWifiEnabled(mContext);
        }
        this.paths = paths;
        for (int i = 0; i < this.paths.length; i++) {
            System.out.println((i + 1) + ":  " + this.paths[i].sourceUri);
        }
        // With zero tasks the loop never runs, downloadSuccess stays false and the listener gets
        // "Download Fail".
        rows = paths.length;
        // current is a field so that onProgressUpdate can show "n of rows". A task that throws is
        // logged and skipped, and fails the run.
        while (current < rows) {
            Log.i(TAG, "doInBackground: " + current);
            if (isCancelled()) {
                break;
            }
            try {
                // Resets the bar to zero before each file.
                publishProgress(0);
                curTask = this.paths[current];
                String fileUrl = curTask.sourceUri;
                URL url = new URL(fileUrl);
                Log.d(TAG, "downloading url :" + url.toString());

                File desFile = new File(curTask.destinationPath);

                // A last-modified value of 0 counts as unreachable. srcFileSize -1 records that on
                // the task before the catch marks the run failed.
                long srcLastModified = Utils.getLastModified(fileUrl);
                if (srcLastModified == 0) {
                    curTask.srcFileSize = -1;
                    throw new Exception("Connection timeout");
                }
                // Only an exact timestamp match skips a file. For example, remote 1000 ms against
                // local 2000 ms downloads again.
                if (!desFile.exists() || (srcLastModified != desFile.lastModified())) {


                    // The HEAD request supplies only the content length. The body is read through
                    // a separate connection with its own read timeout.
                    HttpURLConnection conection = (HttpURLConnection) url.openConnection();
                    conection.setConnectTimeout(5000);
                    // Sends HEAD with a 5-second connect timeout, so no body is fetched just to
                    // learn the size.
                    conection.setRequestMethod("HEAD");
                    conection.connect();

                    File srcFile = new File(fileUrl);
                    String desFilename = File.separator + srcFile.getName();
                    // The copy goes to the download directory under the URL's last name segment,
                    // not to destinationPath, which was used only for the freshness check.
                    File downloadFile = new File(GoMenuConfig.LOCAL_DOWNLOAD_DIR + desFilename);
                    lenghtOfFile = conection.getContentLength();
                    curTask.srcFileSize = lenghtOfFile;
                    conection.setReadTimeout(5000);

                    Log.d(TAG, "Lenght of file: " + lenghtOfFile);

                    // This second connection uses the default GET method and sets only a read
                    // timeout.
                    HttpURLConnection body = (HttpURLConnection) url.openConnection();
                    body.setReadTimeout(5000);
                    InputStream input = new BufferedInputStream(body.getInputStream());
                    OutputStream output = new FileOutputStream(GoMenuConfig.LOCAL_DOWNLOAD_DIR + desFilename);

                    byte data[] = new byte[8192];
                    long total = 0;
                    int count;

                    // Stops at end of stream or as soon as the task is cancelled, copying 8 KB at
                    // a time.
                    while ((count = input.read(data)) != -1 && !isCancelled()) {
                        total += count;

                        // publishing the progress.... (only when the server gave the length)
                        if (lenghtOfFile > 0) publishProgress(Math.round((total * 100) / lenghtOfFile));

                        output.write(data, 0, count);
                    }
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();

                    // Stamps the new copy with the remote time so a later comparison can match it.
                    downloadFile.setLastModified(srcLastModified);

                } else {
                    Log.d(TAG, "File up to date");
                    curTask.needUpdate = false;
                    // A file that is already up to date fills the bar at once.
                    publishProgress(100);
                }
                // The run stays successful only while every task so far has succeeded.
                downloadSuccess = current == 0 || downloadSuccess;
            } catch (Exception e) {
                Log.e(TAG, "download file error : " + e.toString());
                downloadSuccess = false;
            }
            current++;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (showProgress) {
            try {
                // After the loop, current equals rows, so only the bar value is updated.
                if (current < rows) {
                    String readableFileSize = Utils.toReadableFileSize(lenghtOfFile);
                    String message;
                    if (hideServerPath) {
                        message = curTask.fileName;
                    } else {
                        message = curTask.sourceUri;
                    }
                    // The message shows the shown name, the size text from Utils and the one-based
                    // position, such as "2 of 5".
                    message = "Downloading: " + message + "\n\tsize : " + readableFileSize +
                            "\n\t" + Integer.toString(current + 1) + " of " + Integer.toString(rows);
                    progressDialog.setMessage(message);
                }
                // values[0] is a percentage from 0 to 100. Any error here, such as a dialog that
                // failed to be created, is only logged.
                progressDialog.setProgress(values[0]);
            } catch (Exception ex) {
                Log.d(TAG, "Error on Progress update : " + ex.toString());
            }
        }
    }

    @Override
    protected void onCancelled() {
        downloadSuccess = false;
        // In debug mode a cancelled run is still reported to the listener as success.
        if (debug) {
            responseListener.responseSuccessfully();
        } else {
            responseListener.onCancelled();
        }

        // empty LOST.DIR if it exists
        File lost_dir = new File(GoMenuConfig.LOCAL_BASE_DIR + "/LOST.DIR");
        if (lost_dir.exists()) {
            // Deletes the top-level entries of LOST.DIR under the base directory. File.delete
            // leaves directories that are not empty in place.
            File[] files = new File(GoMenuConfig.LOCAL_BASE_DIR + "/LOST.DIR").listFiles();
            if (files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }


        try {
            if ((progressDialog != null) && showProgress && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {

        } finally {
            // Clearing the field in finally means a later callback never touches a dismissed
            // dialog.
            progressDialog = null;
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String unused) {

        try {
            if ((progressDialog != null) && showProgress && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {

        } finally {
            progressDialog = null;
        }
        // Success means every task reached the end of its try block.
        if (downloadSuccess) {
            responseListener.responseSuccessfully();
        } else {
            responseListener.responseFailed("Download Fail");
        }
    }
}
