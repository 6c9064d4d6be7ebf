/*
 * Fetches menu project files from a server address kept in shared preferences, downloads the
 * images those files reference, and moves each finished download to its destination. Each entry
 * point builds an array of DownloadTask objects in the static field downloadTaskList and hands it
 * to a DownloadFileTask. When the task completes, checkFilesAndMove renames finished files and
 * collects failures, and those failures drive a retry dialog. Image lists come from parsing the
 * local menu XML, the advert list XML and the panel layout JSON. All methods share static state,
 * and mContext must be an Activity for the dialog and restart steps.
 */
package com.fenletor.gomenu.core;

import static com.fenletor.gomenu.core.GoMenuConfig.ADVERTLIST_FILE_NAME;
import static com.fenletor.gomenu.core.GoMenuConfig.ADVERT_VIDEO;
import static com.fenletor.gomenu.core.GoMenuConfig.CALL_SERVICE_FILE_NAME;
import static com.fenletor.gomenu.core.GoMenuConfig.CONFIG_FILE_NAME;
import static com.fenletor.gomenu.core.GoMenuConfig.DEFAULT_ICON_FILE_NAME;
import static com.fenletor.gomenu.core.GoMenuConfig.LAYOUT_BACKGROUND_IMAGE;
import static com.fenletor.gomenu.core.GoMenuConfig.LAYOUT_FILE;
import static com.fenletor.gomenu.core.GoMenuConfig.LOCAL_IMAGES_FOLDER;
import static com.fenletor.gomenu.core.GoMenuConfig.LOCAL_PROJECT_DIR;
import static com.fenletor.gomenu.core.GoMenuConfig.LOCAL_PROMOTION_DIR;
import static com.fenletor.gomenu.core.GoMenuConfig.LOCAL_PROMOTION_FOLDER;
import static com.fenletor.gomenu.core.GoMenuConfig.LOCAL_USERGUIDE_FOLDER;
import static com.fenletor.gomenu.core.GoMenuConfig.MENU_CONFIG_FILE_NAME;
import static com.fenletor.gomenu.core.GoMenuConfig.MENU_FILE_NAME;
import static com.fenletor.gomenu.core.GoMenuConfig.MODIFIER_FILE_NAME;
import static com.fenletor.gomenu.core.GoMenuConfig.POPUP_NAME;
import static com.fenletor.gomenu.core.GoMenuConfig.STRINGS_EN_NAME;
import static com.fenletor.gomenu.core.GoMenuConfig.STRINGS_JA_NAME;
import static com.fenletor.gomenu.core.GoMenuConfig.STRINGS_ZH_NAME;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenletor.download.DownloadFileTask;
import com.fenletor.download.DownloadTask;
import com.fenletor.gomenu.AlertBuilder;
import com.fenletor.gomenu.BuildConfig;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.SplashScreen;
import com.fenletor.gomenu.model.GoMenuMode;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every method is static and works on the static fields below, so an instance only sets mContext
 * through its constructor. Two downloads running at once would share and overwrite the same task
 * array and failure lists.
 */
@SuppressLint("NewApi")
public class UpdateMenu {

    public static final String TAG = "UpdateMenu";
    public static Activity ref_currentActivity;
    /**
     * Context used by nearly every step, and overwritten by each public entry point. The dialog,
     * finish and restart steps cast it to Activity, so a context that is not an Activity throws
     * ClassCastException there.
     */
    static Context mContext;
    /**
     * Handed to each DownloadFileTask the download methods create; no method in this class assigns
     * it.
     */
    static ProgressDialog mProgressDialog;
    /**
     * Task of the current batch, replaced on each call to downloadFilesWithAsyncTask or
     * downloadImageWithAsyncTask.
     */
    static DownloadFileTask downloadFileTask;
    /**
     * Batch being downloaded. checkFilesAndMove walks it and showRetryDialog reports its length as
     * the total, so it must stay the same array from execute until those have run.
     */
    static DownloadTask[] downloadTaskList;
    /**
     * One error line per failed downloading path, shown in the retry dialog; it is reset at the
     * start of each batch.
     */
    static ArrayList<String> downloadFailList;
    /**
     * Tasks whose files failed. The retry button turns this list into the next downloadTaskList,
     * so only the failed files are fetched again.
     */
    static ArrayList<DownloadTask> retryDownloadList;

    /**
     * Only stores the context in the static mContext through init. The static helpers that read
     * mContext work without an instance once some entry point has set it.
     */
    public UpdateMenu(Context context) {
        init(context);
    }


    /**
     * Downloads the given tasks and moves each downloaded file to its destination
     * once the whole download succeeded.
     *
     * @param context
     * @param dl              DownloadTask list
     * @param destinationPath not used
     * @param showCancel      passed on to the DownloadFileTask
     * @param progressDialog  pre-exist progressDialog for use
     */
    public static void genericDownload(Context context, final DownloadTask[] dl, String destinationPath, boolean showCancel, ProgressDialog progressDialog) {
        mContext = context;
        // A local DownloadFileTask is used here, so this call leaves the shared downloadFileTask,
        // downloadTaskList and failure lists untouched.
        final DownloadFileTask downloadFileTask = new DownloadFileTask(context, progressDialog, showCancel, false);

        downloadFileTask.setResponseListener(new ResponseListener() {

            @Override
            public void responseSuccessfully() {
                // Moves each file from its downloadingPath to its destinationPath in array order.
                // Unlike checkFilesAndMove, no size check or needUpdate test is done.
                for (int i = 0; i < dl.length; i++) {
                    File src = new File(dl[i].downloadingPath);
                    File des = new File(dl[i].destinationPath);
                    Log.d(TAG, "replace file to : " + des.getAbsolutePath());
                    src.renameTo(des);
                }
                // The dialog is closed only on success, after all renames.
                if (downloadFileTask.progressDialog != null && downloadFileTask.progressDialog.isShowing()) {
                    downloadFileTask.progressDialog.dismiss();
                }
            }

            // Failure and cancel do nothing, so no file of the batch is moved when the task
            // reports either.
            @Override
            public void responseFailed(String msg) {
            }

            @Override
            public void onCancelled() {
            }
        });

        downloadFileTask.execute(dl);
    }

    /**
     * Deletes the project directory, recreates the project folders
     * and downloads all files for the project directory again
     *
     * @param context
     */
    public static void resetAndDownloadWithAsyncTask(Context context) {

        mContext = context;
        // Without a network an error dialog is shown and the method returns before anything is
        // deleted, so the old project stays intact.
        if (!Utils.isNetworkAvailable(mContext)) {
            GoMenuUIManager.openErrorDialog((Activity) mContext, mContext.getResources().getString(R.string.message_connection_unavailable));
            return;
        }
        // 1. remove old directory
        File old_project_dir = new File(LOCAL_PROJECT_DIR);
        // Renaming first moves the old tree out of LOCAL_PROJECT_DIR. The recreated folders
        // therefore start empty even if deleting the renamed tree stops part way.
        File del_project_dir = new File(LOCAL_PROJECT_DIR + "_DEL");
        old_project_dir.renameTo(del_project_dir);
        // deleteDir stops at the first entry it cannot remove, and whatever remains keeps the _DEL
        // name.
        deleteDir(del_project_dir);
        // 2. create all new project folder
        GoMenuConfig.initProjectFolders();
        // 3. Download from server
        downloadMenuWithAsyncTask(context, false, true);
    }

    /**
     * Removes a file or a directory tree depth-first and returns whether the top entry itself was
     * deleted. Each child of a directory is removed first, since File.delete removes only empty
     * directories, and a false from any child ends the walk at once. A plain file skips the loop
     * and is deleted directly. Example: for dir holding sub/b.txt, b.txt is deleted before sub,
     * and sub before dir.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Downloads the menu files from the server, or only the menu images
     * when onlyDownloadImages is set
     *
     * @param context
     */
    public static void downloadMenuWithAsyncTask(Context context, boolean onlyDownloadImages, final boolean isRenew) {
        // isRenew is passed through to downloadFilesWithAsyncTask, where it decides what follows a
        // clean download. It has no effect when onlyDownloadImages is set.
        mContext = context;
        if (!Utils.isNetworkAvailable(mContext)) {
            GoMenuUIManager.openErrorDialog((Activity) mContext, mContext.getResources().getString(R.string.message_connection_unavailable));
            return;
        }

        if (onlyDownloadImages) {
            // Both image caches are emptied first, so images already cached under the same path
            // are loaded again from the new files.
            ImageLoader.getInstance().clearDiskCache();
            ImageLoader.getInstance().clearMemoryCache();
            // The image list comes from ShoppingCartHelper and goes straight to
            // downloadImageWithAsyncTask, skipping the project files.
            ArrayList<DownloadTask> dl = ShoppingCartHelper.getDownloadImageList();
            downloadTaskList = dl.toArray(new DownloadTask[dl.size()]);
            if (downloadTaskList != null) {
                downloadImageWithAsyncTask();
            } else {
                GoMenuUIManager.openErrorDialog((Activity) mContext, "get Images list fail!");
            }
        } else {

            // The server base and folder come from the goMenuConfig preferences, falling back to
            // the GoMenuConfig defaults. Each URL is plain string joining: base B and folder F
            // give B + F + CONFIG_FILE_NAME, with no separator added. The stored values must
            // therefore carry their own slashes.
            SharedPreferences settings = mContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
            boolean adv_enable = settings.getBoolean(GoMenuConfig.PREF_ADVERT_ENABLE, GoMenuConfig.DEF_ADVERT_ENABLE);
            String server_download_path_raw = settings.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
            String server_download_dir = settings.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_FOLDER, GoMenuConfig.DEF_SERVER_DOWNLOAD_FOLDER);
            ArrayList<DownloadTask> dl = new ArrayList<DownloadTask>();
            dl.add(new DownloadTask(server_download_path_raw + server_download_dir + CONFIG_FILE_NAME, ""));
            dl.add(new DownloadTask(server_download_path_raw + server_download_dir + MENU_FILE_NAME, ""));

            dl.add(new DownloadTask(server_download_path_raw + server_download_dir + LAYOUT_BACKGROUND_IMAGE, ""));

            dl.add(new DownloadTask(server_download_path_raw + server_download_dir + ADVERTLIST_FILE_NAME, ""));
            dl.add(new DownloadTask(server_download_path_raw + server_download_dir + DEFAULT_ICON_FILE_NAME, ""));
            dl.add(new DownloadTask(server_download_path_raw + server_download_dir + CALL_SERVICE_FILE_NAME, ""));

            dl.add(new DownloadTask(server_download_path_raw + server_download_dir + MODIFIER_FILE_NAME, ""));
            dl.add(new DownloadTask(server_download_path_raw + server_download_dir + STRINGS_ZH_NAME, ""));
            dl.add(new DownloadTask(server_download_path_raw + server_download_dir + STRINGS_EN_NAME, ""));
            dl.add(new DownloadTask(server_download_path_raw + server_download_dir + STRINGS_JA_NAME, ""));

            // The advert video joins the batch only when the advert preference is on.
            if (adv_enable) {
                dl.add(new DownloadTask(server_download_path_raw + server_download_dir + ADVERT_VIDEO, ""));
            }

            // layout file of the selected panel
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // An empty preference keeps the name empty, because matches("") is true only for the
            // empty string. Panel P gives LAYOUT_FILE + "_P.json", and no panel gives LAYOUT_FILE
            // + ".json". getPathForFlow later builds the same name locally.
            String panelName = pref.getString(mContext.getString(R.string.pref_panelName), "");
            panelName = (!panelName.matches("")) ? "_" + panelName : panelName;
            String layoutFileName = server_download_path_raw + server_download_dir + LAYOUT_FILE + panelName + ".json";
            dl.add(new DownloadTask(layoutFileName, ""));
            // matches is a full-string regex match, so only that exact flavor name adds
            // MENU_CONFIG_FILE_NAME.
            if (BuildConfig.FLAVOR_product.matches("moumouclub"))
                dl.add(new DownloadTask(server_download_path_raw + server_download_dir + MENU_CONFIG_FILE_NAME, ""));

            // Kept in the shared field because checkFilesAndMove and showRetryDialog read it back
            // after the download.
            downloadTaskList = dl.toArray(new DownloadTask[dl.size()]);
            downloadFilesWithAsyncTask(isRenew);

        }
    }

    /**
     * 檢查下載狀況
     *
     * @param isRenew Reset and set boolean value true
     */
    public static void downloadFilesWithAsyncTask(final boolean isRenew) {
        // Each call starts a fresh task and empties both failure lists, so a retry reports only
        // failures among the retried files.
        downloadFileTask = new DownloadFileTask(mContext, mProgressDialog, true, false);
        downloadFailList = new ArrayList<String>();
        retryDownloadList = new ArrayList<DownloadTask>();

        // The listener below calls run(), not start(). The body therefore executes on whatever
        // thread delivers the DownloadFileTask callback, and no new thread is created.
        final Thread completeDownloadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Files are moved before the menu is reloaded, so setupMenu and InitConfig read
                // the new files. A failed file leaves whatever was already at its destination.
                checkFilesAndMove();
                //clear all dialogs
                GoMenuUIManager.clearDialogList();
                // reload new menu
                ShoppingCartHelper.setupMenu(mContext, false, null);
                GoMenuConfig.getInstance().InitConfig();

                // Any failure shows the retry dialog, whose retry button downloads only
                // retryDownloadList, with the same isRenew value.
                if (downloadFailList.size() > 0) {
                    showRetryDialog(new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadTaskList = retryDownloadList.toArray(new DownloadTask[retryDownloadList.size()]);
                            downloadFilesWithAsyncTask(isRenew);
                        }
                    });
                } else {
                    // After a clean renew, the advert list that was just moved into place is
                    // parsed for promotion and user guide images, and those are downloaded next. A
                    // null from getPathForAdverts gives an empty batch.
                    if (isRenew) {
                        ArrayList<DownloadTask> adv = getPathForAdverts();
                        ArrayList<DownloadTask> dl = new ArrayList<DownloadTask>();
                        if (adv != null)
                            dl.addAll(adv);

                        downloadTaskList = dl.toArray(new DownloadTask[dl.size()]);

                        if (downloadTaskList != null) {
                            downloadImageWithAsyncTask();
                        } else {
                            GoMenuUIManager.openErrorDialog((Activity) mContext, "get Images list fail!");
                        }
                    } else {
                        // Without renew, the image caches are cleared and the current activity is
                        // finished. SplashScreen is then started with CLEAR_TOP, so the app comes
                        // up again on the new files.
                        ImageLoader.getInstance().clearDiskCache();
                        ImageLoader.getInstance().clearMemoryCache();
                        // No Error and No Retry
                        Intent intent = new Intent(mContext, SplashScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ((Activity) mContext).finish();
                        mContext.startActivity(intent);
                    }
                }
            }
        });

        // Success, failure and cancel all go through the same completion step, which works out
        // from the files on disk what actually succeeded.
        downloadFileTask.setResponseListener(new ResponseListener() {

            @Override
            public void responseSuccessfully() {
                completeDownloadThread.run();
            }

            @Override
            public void responseFailed(String msg) {
                completeDownloadThread.run();
            }

            @Override
            public void onCancelled() {
                completeDownloadThread.run();
            }
        });

        downloadFileTask.execute(downloadTaskList);
    }

    /**
     * Downloads the batch already stored in downloadTaskList, which the caller must set first.
     * Afterwards a worker thread prunes stale promotion files and moves finished ones, while a
     * spinner that cannot be cancelled covers this step. On failure the spinner is replaced by the
     * retry dialog. On success the activity is finished and SplashScreen is started.
     */
    public static void downloadImageWithAsyncTask() {
        final ProgressDialog postProcessDialog = new ProgressDialog(mContext);
        postProcessDialog.setCancelable(false);
        postProcessDialog.setTitle("Process files");
        postProcessDialog.setMessage("Processing...");
        postProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        downloadFileTask = new DownloadFileTask(mContext, mProgressDialog, true, false);
        downloadFailList = new ArrayList<String>();
        retryDownloadList = new ArrayList<DownloadTask>();

        // Unlike downloadFilesWithAsyncTask, this body runs on its own thread through start(), so
        // the retry dialog is posted with runOnUiThread.
        final Thread completeDownloadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Gives this worker thread a Looper, which is quit again at the end of run.
                Looper.prepare();

                // delete the promotion files that are no longer listed in the advert list
                File file = new File(LOCAL_PROMOTION_DIR);
                // Any file in LOCAL_PROMOTION_DIR whose absolute path is not the destinationPath
                // of a current advert task is deleted, so images dropped from the list vanish from
                // disk. A null list, from a missing or unreadable advert file, skips pruning
                // entirely.
                if (file.exists()) {
                    ArrayList<DownloadTask> list = getPathForAdverts();
                    if (list != null) {
                        DownloadTask[] ds = list.toArray(new DownloadTask[list.size()]);
                        File[] fs = new File(LOCAL_PROMOTION_DIR).listFiles();
                        if (fs.length > 0) {
                            for (int i = 0; i < fs.length; i++) {

                                boolean isInData = false;
                                // Every advert task is compared for each file, and the loop does
                                // not stop at the first match.
                                for (DownloadTask d : ds) {
                                    File f = new File(d.destinationPath);
                                    if (fs[i].getAbsolutePath().equals(f.getAbsolutePath())) {
                                        isInData = true;
                                    }
                                }
                                if (!isInData) {
                                    Log.d(TAG, "delete " + fs[i].getAbsolutePath());
                                    fs[i].delete();
                                }
                            }
                        }
                    }
                }

                // Moves finished files and fills the failure lists that pick the branch below.
                checkFilesAndMove();

                Log.d(TAG, "show Retry");
                if (downloadFailList.size() > 0) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The retry dialog appears only while the spinner is still showing;
                            // the spinner is dismissed first and then replaced.
                            if (postProcessDialog.isShowing()) {
                                postProcessDialog.dismiss();
                                showRetryDialog(new OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry rebuilds downloadTaskList from the failed tasks
                                        // and calls this method again, which creates a new task,
                                        // spinner and thread.
                                        downloadTaskList = retryDownloadList.toArray(new DownloadTask[retryDownloadList.size()]);
                                        downloadImageWithAsyncTask();
                                    }
                                });
                            }
                        }
                    });

                } else {
                    // A clean result clears both image caches so images load from the new files.
                    // Tracked dialogs are then dropped, the activity is finished and SplashScreen
                    // is started.
                    ImageLoader.getInstance().clearDiskCache();
                    ImageLoader.getInstance().clearMemoryCache();
                    // No Error and No Retry
                    Intent intent = new Intent(mContext, SplashScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    GoMenuUIManager.clearDialogList();
                    ((Activity) mContext).finish();
                    mContext.startActivity(intent);
                }
                // nothing waits on this thread's looper: quit it, so the loop below returns and
                // the thread ends
                Looper.myLooper().quit();
                Looper.loop();
            }
        });

        // Every outcome shows the spinner and starts the worker thread. Starting the same Thread
        // twice throws IllegalThreadStateException, so this relies on one callback per task.
        downloadFileTask.setResponseListener(new ResponseListener() {

            @Override
            public void responseSuccessfully() {
                Log.d(TAG, "responseSuccessfully");
                if (!postProcessDialog.isShowing())
                    postProcessDialog.show();
                completeDownloadThread.start();
            }

            @Override
            public void responseFailed(String msg) {
                Log.d(TAG, "responseFailed");
                Log.d(TAG, "show dialog");
                if (!postProcessDialog.isShowing())
                    postProcessDialog.show();
                Log.d(TAG, "completeDownloadThread");
                completeDownloadThread.start();
            }

            @Override
            public void onCancelled() {
                Log.d(TAG, "onCancelled");
                if (!postProcessDialog.isShowing())
                    postProcessDialog.show();
                completeDownloadThread.start();
            }
        });

        downloadFileTask.execute(downloadTaskList);
    }

    /**
     * Parses the local menu XML and returns download tasks for every item image, followed by
     * advert and flow images. Only imageTC values starting with "/" are used. EN and JP images are
     * added only when they differ from the item's TC image. Returns null when any step throws, and
     * needs mContext set for the preferences.
     */
    public static DownloadTask[] getPathFromMenu() {

        File file = new File(LOCAL_PROJECT_DIR + MENU_FILE_NAME);
        Log.d(TAG, "des file : " + file.getAbsolutePath());

        SharedPreferences settings = mContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
        String server_download_path_raw = settings.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
        String menuImageFolder = GoMenuConfig.REMOTE_IMAGE_FOLDER + "/";

        try {
            ArrayList<DownloadTask> downloadList = new ArrayList<DownloadTask>();
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("item");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                // getElementsByTagName returns only elements, so this cast always holds.
                Element eElement = (Element) nNode;
                // Server paths start with "/" and are appended to the base URL, so "/img/a.png"
                // becomes base + "/img/a.png". An item without such a TC image is skipped
                // entirely, including its EN and JP images.
                if (eElement.getAttribute("imageTC") != null && !eElement.getAttribute("imageTC").isEmpty() && eElement.getAttribute("imageTC").startsWith("/")) {
                    // get imageTC of the item
                    String imagePath = server_download_path_raw + eElement.getAttribute("imageTC").toString();
                    // [PreOrder]
                    if (GoMenuMode.PreOrder.getMode() == BuildConfig.mode)
                        imagePath = imagePath.replace("eMenuImages", GoMenuConfig.REMOTE_IMAGE_FOLDER);

                    // Every item image goes to LOCAL_IMAGES_FOLDER. A task whose downloadingPath
                    // is already in the list is not added twice.
                    DownloadTask dl = new DownloadTask(imagePath, GoMenuConfig.LOCAL_IMAGES_FOLDER);
                    if (!listContainsTask(downloadList, dl))
                        downloadList.add(dl);

                    // get imageEN of the item if it differs from imageTC
                    if (!eElement.getAttribute("imageTC").matches(eElement.getAttribute("imageEN")) && (!eElement.getAttribute("imageEN").isEmpty() || eElement.getAttribute("imageEN").startsWith("/"))) {
                        // TC.matches(EN) treats the EN name as a regular expression over the whole
                        // TC name, so for plain names it acts as equality. An absent attribute
                        // reads as an empty string and is skipped, while any non-empty EN name is
                        // used, with or without a leading slash.
                        imagePath = server_download_path_raw + eElement.getAttribute("imageEN").toString();
                        // [PreOrder]
                        if (GoMenuMode.PreOrder.getMode() == BuildConfig.mode)
                            imagePath = imagePath.replace("eMenuImages", GoMenuConfig.REMOTE_IMAGE_FOLDER);

                        dl = new DownloadTask(imagePath, GoMenuConfig.LOCAL_IMAGES_FOLDER);
                        if (!listContainsTask(downloadList, dl))
                            downloadList.add(dl);
                    }

                    // get imageJP of the item if it differs from imageTC
                    if (!eElement.getAttribute("imageTC").matches(eElement.getAttribute("imageJP")) && (!eElement.getAttribute("imageJP").isEmpty() || eElement.getAttribute("imageJP").startsWith("/"))) {
                        // Same rule as for EN, applied to the JP attribute.
                        imagePath = server_download_path_raw + eElement.getAttribute("imageJP").toString();
                        // [PreOrder]
                        if (GoMenuMode.PreOrder.getMode() == BuildConfig.mode)
                            imagePath = imagePath.replace("eMenuImages", GoMenuConfig.REMOTE_IMAGE_FOLDER);

                        dl = new DownloadTask(imagePath, GoMenuConfig.LOCAL_IMAGES_FOLDER);
                        if (!listContainsTask(downloadList, dl))
                            downloadList.add(dl);
                    }
                }
            }

            // add the advertisement list in order to make the download integrated
            ArrayList<DownloadTask> adv = getPathForAdverts();
            // Advert and flow tasks are appended without the duplicate check, so an image shared
            // with a menu item appears twice in the result.
            if (adv != null)
                downloadList.addAll(adv);

            // add the buttons in pages in order to make the download integrated
            ArrayList<DownloadTask> flow = getPathForFlow();
            if (flow != null)
                downloadList.addAll(flow);

            return downloadList.toArray(new DownloadTask[downloadList.size()]);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when something in the try threw, so callers get null rather than an empty
        // array.
        return null;
    }

    /**
     * Uses the shared mContext, which an entry point must have set.
     */
    public static ArrayList<DownloadTask> getPathForAdverts() {
        return getPathForAdverts(mContext);
    }

    /**
     * Parses the local advert list XML and returns one task per distinct promotion image, saved to
     * LOCAL_PROMOTION_FOLDER, then one per distinct user guide image, saved to
     * LOCAL_USERGUIDE_FOLDER. Only image values starting with "/" count. A missing or unparsable
     * file, or any other exception, returns null without logging.
     */
    public static ArrayList<DownloadTask> getPathForAdverts(Context context) {
        File file = new File(LOCAL_PROJECT_DIR + ADVERTLIST_FILE_NAME);
        Log.d(TAG, "des file : " + file.getAbsolutePath());

        SharedPreferences settings = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
        String server_download_path_raw = settings.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            doc.getDocumentElement().normalize();
            ArrayList<DownloadTask> dl = new ArrayList<DownloadTask>();
            NodeList nList = doc.getElementsByTagName("promotion");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                Element eElement = (Element) nNode;
                if (eElement.getAttribute("image") != null && !eElement.getAttribute("image").isEmpty() && eElement.getAttribute("image").startsWith("/")) {
                    String imagePath = server_download_path_raw + eElement.getAttribute("image").toString();
                    DownloadTask d = new DownloadTask(imagePath, LOCAL_PROMOTION_FOLDER);
                    if (!listContainsTask(dl, d))
                        dl.add(d);
                }
            }

            nList = doc.getElementsByTagName("userguide");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                Element eElement = (Element) nNode;
                if (eElement.getAttribute("image") != null && !eElement.getAttribute("image").isEmpty() && eElement.getAttribute("image").startsWith("/")) {
                    String imagePath = server_download_path_raw + eElement.getAttribute("image").toString();
                    DownloadTask d = new DownloadTask(imagePath, LOCAL_USERGUIDE_FOLDER);
                    // The duplicate check also covers the promotion tasks already in the list,
                    // since both kinds share it.
                    if (!listContainsTask(dl, d))
                        dl.add(d);
                }
            }

            return dl;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Reads the local layout JSON of the selected panel and returns tasks for the navigation bar
     * button images, plus every page tree through getPathForPage. Each root "flow" entry must hold
     * navigationBar.layout.buttons and a pages array. A missing file, a missing required key or a
     * null page result prints the stack trace and returns null.
     */
    public static ArrayList<DownloadTask> getPathForFlow() {

        // layout file of the selected panel
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String panelName = pref.getString(mContext.getString(R.string.pref_panelName), "");
        // Same panel-name rule as in downloadMenuWithAsyncTask, so the file read here is the one
        // that download saved.
        panelName = (!panelName.matches("")) ? "_" + panelName : panelName;
        String layoutFileName = LOCAL_PROJECT_DIR + LAYOUT_FILE + panelName + ".json";
        File file = new File(layoutFileName);
        Log.d(TAG, "des file : " + file.getAbsolutePath());

        SharedPreferences settings = mContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
        String server_download_path_raw = settings.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);

        try {
            FileInputStream stream = new FileInputStream(file);
            String str = "";
            try {
                FileChannel fc = stream.getChannel();
                // Maps the whole file and decodes it with the platform default charset; non-ASCII
                // text decodes correctly only if the file uses that charset.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                str = Charset.defaultCharset().decode(bb).toString();
            } finally {
                // Closed in finally whether or not mapping and decoding succeeded.
                stream.close();
            }

            ArrayList<DownloadTask> dl = new ArrayList<DownloadTask>();
            JSONObject root = new JSONObject(str);
            // getJSONArray and getJSONObject throw when a key is absent, which ends the method in
            // the catch.
            JSONArray posts = root.getJSONArray("flow");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);

                // NavigationBar
                JSONObject navigationBar = post.getJSONObject("navigationBar");
                JSONObject layout = navigationBar.getJSONObject("layout");
                JSONArray buttons = layout.getJSONArray("buttons");
                for (int j = 0; j < buttons.length(); j++) {
                    JSONObject obj = buttons.getJSONObject(j);

                    // get imageTC of the button
                    String imagePath = obj.getString("imageTC");
                    // getString throws when imageTC is missing, which aborts the whole flow. An
                    // empty TC name is skipped, and any other value is appended to the base URL.
                    if (!imagePath.isEmpty() || imagePath.startsWith("/")) {
                        imagePath = server_download_path_raw + imagePath;
                        DownloadTask d = new DownloadTask(imagePath, LOCAL_IMAGES_FOLDER);
                        if (!listContainsTask(dl, d))
                            dl.add(d);
                    }

                    // get imageEN of the button
                    if (obj.has("imageEN")) {
                        // EN is optional here. It is added only when non-empty and not matching
                        // the TC name, where the name is taken as a regex as in getPathFromMenu.
                        String imageName = obj.getString("imageEN");
                        if (!obj.getString("imageTC").matches(imageName) && (!imageName.isEmpty() || imageName.startsWith("/"))) {
                            String imageENPath = server_download_path_raw + imageName;
                            DownloadTask d = new DownloadTask(imageENPath, LOCAL_IMAGES_FOLDER);
                            if (!listContainsTask(dl, d))
                                dl.add(d);
                        }
                    }

                    // get imageJP of the button
                    if (obj.has("imageJP")) {
                        // Same rule as for EN, applied to the JP attribute.
                        String imageName = obj.getString("imageJP");
                        if (!obj.getString("imageTC").matches(imageName) && (!imageName.isEmpty() || imageName.startsWith("/"))) {
                            String imageJpPath = server_download_path_raw + imageName;
                            DownloadTask d = new DownloadTask(imageJpPath, LOCAL_IMAGES_FOLDER);
                            if (!listContainsTask(dl, d))
                                dl.add(d);
                        }
                    }
                }

                // pages
                JSONArray pages = post.getJSONArray("pages");
                for (int j = 0; j < pages.length(); j++) {
                    JSONObject obj = pages.getJSONObject(j);
                    // Page tasks are appended without a duplicate check. A null from
                    // getPathForPage makes addAll throw, which the catch turns into a null result.
                    ArrayList<DownloadTask> dlArray = getPathForPage(obj);
                    dl.addAll(dlArray);
                }
            }

            return dl;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Collects image tasks for one page object. Each entry of its "layout" array is a button whose
     * TC, EN and JP images are added by the same rules as the navigation bar. An optional
     * nextLayout object is walked recursively as another page. Duplicates are dropped only within
     * one call, and any exception returns null.
     */
    public static ArrayList<DownloadTask> getPathForPage(JSONObject pageObject) {

        SharedPreferences settings = mContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
        String server_download_path_raw = settings.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);

        try {
            ArrayList<DownloadTask> dl = new ArrayList<DownloadTask>();

            // A page without a "layout" array throws here and returns null.
            JSONArray  buttons  = pageObject.getJSONArray("layout");
            for (int j = 0; j < buttons.length(); j++) {
                JSONObject obj = buttons.getJSONObject(j);

                // get imageTC of the button
                String imagePath = obj.getString("imageTC");
                if (!imagePath.isEmpty() || imagePath.startsWith("/")) {
                    imagePath = server_download_path_raw + imagePath;
                    DownloadTask d = new DownloadTask(imagePath, LOCAL_IMAGES_FOLDER);
                    if (!listContainsTask(dl, d))
                        dl.add(d);
                }

                // get imageEN of the button
                if (obj.has("imageEN")) {
                    String imageName = obj.getString("imageEN");
                    if (!obj.getString("imageTC").matches(imageName) && (!imageName.isEmpty() || imageName.startsWith("/"))) {
                        String imageENPath = server_download_path_raw + imageName;
                        DownloadTask d = new DownloadTask(imageENPath, LOCAL_IMAGES_FOLDER);
                        if (!listContainsTask(dl, d))
                            dl.add(d);
                    }
                }

                // get imageJP of the button
                if (obj.has("imageJP")) {
                    String imageName = obj.getString("imageJP");
                    if (!obj.getString("imageTC").matches(imageName) && (!imageName.isEmpty() || imageName.startsWith("/"))) {
                        String imageJpPath = server_download_path_raw + imageName;
                        DownloadTask d = new DownloadTask(imageJpPath, LOCAL_IMAGES_FOLDER);
                        if (!listContainsTask(dl, d))
                            dl.add(d);
                    }
                }

                if (obj.has("nextLayout")) {
                    // Example: a button with nextLayout holding layout [b2] adds its own images,
                    // then b2's images from this recursive call.
                    ArrayList<DownloadTask> res = getPathForPage(obj.getJSONObject("nextLayout"));
                    dl.addAll(res);
                }

            }

            return dl;

        } catch (Exception e) {
            // A null from a nested page makes the caller's addAll throw, so the null spreads up to
            // getPathForFlow.
            return null;
        }
    }

    /**
     * Walks downloadTaskList and handles each task flagged needUpdate. A file that passes the size
     * check is moved to its destination, and any other is recorded in retryDownloadList and
     * downloadFailList. Unflagged tasks are skipped, leaving their existing files untouched.
     * Callers must reset both lists first, because this method only appends.
     */
    private static void checkFilesAndMove() {
        ArrayList<File> moveFilesList = new ArrayList<File>();
        // check for exist and need update and exception error
        for (int i = 0; i < downloadTaskList.length; i++) {
            File tmp = new File(downloadTaskList[i].destinationPath);
            // Used only in the error text; a destination ending in menu.xml gives "/menu.xml
            // download fail!" on Android.
            String destinationName = File.separator + tmp.getName();

            File src = new File(downloadTaskList[i].downloadingPath);
            File des = new File(downloadTaskList[i].destinationPath);

            String errorMessage = "";

            if (downloadTaskList[i].needUpdate) {
                Log.d(TAG, "srcFileSize " + downloadTaskList[i].srcFileSize);
                Log.d(TAG, "dl.length " + src.length());
                // A file moves when it exists with an expected size of -1, or when its length
                // equals the expected size. Example: expected 2048 and a 2048-byte file moves,
                // while a 1000-byte file fails.
                if (src.exists() && downloadTaskList[i].srcFileSize == -1 || src.length() == downloadTaskList[i].srcFileSize) {
                    Log.d(TAG, "replace file to : " + des.getAbsolutePath());
                    // Recording the source marks this path as handled, so a later failing task
                    // with the same downloading path is not reported again.
                    moveFilesList.add(src);
                    src.renameTo(des);
                } else {
                    // the same file may be used by several tasks; report each failed file only once
                    if (!moveFilesList.contains(src)) {
                        moveFilesList.add(src);
                        retryDownloadList.add(downloadTaskList[i]);
                        errorMessage = destinationName + " download fail!";
                        downloadFailList.add(errorMessage);
                        if (!src.exists())
                            Log.d(TAG, src.getAbsolutePath() + " not exists!");
                        else
                            Log.d(TAG, src.getAbsolutePath() + " download fail!");
                    }
                }
            }
        }
    }

    /**
     * Builds an error dialog that lists each failure under a count line, such as "Download Fail 2
     * of 12" for 2 failures in a batch of 12. A ScrollView keeps long lists reachable. Retry runs
     * the caller's listener. Cancel drops all tracked dialogs and starts SplashScreen on whatever
     * files are in place.
     */
    private static void showRetryDialog(OnClickListener listener) {
        String dlMessage = "Download Fail " + downloadFailList.size() + " of " + downloadTaskList.length;
        for (String str : downloadFailList)
            dlMessage += "\n" + str;

        TextView tv = new TextView(mContext);
        tv.setText(dlMessage);

        ScrollView SV = new ScrollView(mContext);
        SV.addView(tv);

        AlertDialog dialog = new AlertBuilder(mContext).setTitle(R.string.dialog_title_error)
                .setPositiveButton(R.string.dialog_retry_download, listener)
                .setNegativeButton(R.string.dialog_cancel, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GoMenuUIManager.clearDialogList();
                        Intent intent = new Intent(mContext, SplashScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ((Activity) mContext).finish();
                        mContext.startActivity(intent);
                    }
                }).setView(SV).create();

        dialog.show();
        // Registering the dialog lets a later clearDialogList close it.
        GoMenuUIManager.getDialogList().add(dialog);
    }

    /**
     * Linear search in which tasks count as equal only by downloadingPath. Entries with different
     * URLs but the same downloadingPath therefore collapse to one.
     */
    public static boolean listContainsTask(ArrayList<DownloadTask> dl, DownloadTask task) {
        for (DownloadTask d : dl) {
            if (task.downloadingPath.equals(d.downloadingPath))
                return true;
        }
        return false;
    }

    /**
     * Returns the raw image attribute of each promotion element in the local advert list, in
     * document order with no duplicate removal. These are server paths starting with "/", not
     * local files. A parse failure prints the stack trace and returns an empty list.
     */
    public static ArrayList<String> getAdvertImages() {
        ArrayList<String> dl = new ArrayList<String>();
        File file = new File(LOCAL_PROJECT_DIR + ADVERTLIST_FILE_NAME);
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("promotion");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                Element eElement = (Element) nNode;
                if (eElement.getAttribute("image") != null && !eElement.getAttribute("image").isEmpty() && eElement.getAttribute("image").startsWith("/")) {
                    dl.add(eElement.getAttribute("image").toString());
                }
            }
            return dl;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<String>();
        }
    }

    /**
     * Same as getAdvertImages for initBuffet elements, except that a failure returns an empty list
     * without logging.
     */
    public static ArrayList<String> getInitBuffetImage() {
        ArrayList<String> dl = new ArrayList<String>();
        File file = new File(LOCAL_PROJECT_DIR + ADVERTLIST_FILE_NAME);
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("initBuffet");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                Element eElement = (Element) nNode;
                if (eElement.getAttribute("image") != null && !eElement.getAttribute("image").isEmpty() && eElement.getAttribute("image").startsWith("/")) {
                    dl.add(eElement.getAttribute("image").toString());
                }
            }
            return dl;
        } catch (Exception e) {

            return new ArrayList<String>();
        }
    }

    /**
     * Returns user guide image paths whose language attribute fully matches type, used as a
     * regular expression. For example, type "en" keeps language "en" but not "en-US", while "en.*"
     * keeps both. Failures give an empty list.
     */
    public static ArrayList<String> getUserGuides(String type) {
        ArrayList<String> dl = new ArrayList<String>();
        File file = new File(LOCAL_PROJECT_DIR + ADVERTLIST_FILE_NAME);
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("userguide");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                Element eElement = (Element) nNode;
                if (eElement.getAttribute("image") != null && !eElement.getAttribute("image").isEmpty() && eElement.getAttribute("image").startsWith("/")) {
                    if (eElement.getAttribute("language") != null && eElement.getAttribute("language").matches(type))
                        dl.add(eElement.getAttribute("image").toString());
                }
            }
            return dl;
        } catch (Exception e) {
            return new ArrayList<String>();
        }
    }

    /**
     * Collects image paths of elements named by POPUP_NAME, with the same leading-slash filter and
     * empty-list fallback as the other advert list getters.
     */
    public static ArrayList<String> getPopUpList() {
        ArrayList<String> dl = new ArrayList<String>();
        File file = new File(LOCAL_PROJECT_DIR + ADVERTLIST_FILE_NAME);
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName(POPUP_NAME);
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                Element eElement = (Element) nNode;
                if (eElement.getAttribute("image") != null && !eElement.getAttribute("image").isEmpty() && eElement.getAttribute("image").startsWith("/")) {
                    dl.add(eElement.getAttribute("image"));
                }
            }
            return dl;
        } catch (Exception e) {
            return new ArrayList<String>();
        }
    }


    /**
     * Initialization method for be created
     *
     * @param context
     */
    private void init(Context context) {
        mContext = context;

    }
}
