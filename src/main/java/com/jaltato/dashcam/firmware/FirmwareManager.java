/*
 * Tracks firmware versions for each camera model, then fetches the newest version and downloads
 * the firmware over HTTP. loadVersions and saveVersion keep each model's local version and local
 * id in shared preferences, with a semicolon-joined list holding the models in most-recently-saved
 * order. requestRecentVersion starts a RequestThread whose JSON reply onResult turns into a remote
 * version and URL. startDownload needs that URL and runs one DownloadThread at a time, streaming
 * the file into the local save directory. Result and progress callbacks are posted to the caller's
 * Handler, and mDownloadThread is cleared only in those posted callbacks or by cancelDownloading.
 */
package com.jaltato.dashcam.firmware;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.amba.protocol.Enums.AmbaModel;
import com.jaltato.dashcam.common.FlavorConfig;
import com.jaltato.dashcam.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FirmwareManager {
    private static final String TAG = FirmwareManager.class.getSimpleName();

    /**
     * Fixed at true, so RequestThread always queries REQUEST_URL_PREFIX rather than
     * D_REQUEST_URL_PREFIX.
     */
    private static final boolean RELEASE_VERSION = true;

    /**
     * Chunk size for reading both the download and the version reply: 64 * 1024 = 65536 bytes.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final String REQUEST_URL_PREFIX = "http://www.dashcam-vendor.example/link/DashCam/GetFirmVer.asp";
    private static final String R_REQUEST_URL_PREFIX = "http://www.dashcam-vendor.example/link/DashCam/GetFirmVer.asp";
    private static final String D_REQUEST_URL_PREFIX = "http://dev.vendor-dev.example/_Menu/DashCam/GetFirmVer.asp";

    private static final String KEY_MODEL_NAME = "ModelNm";
    private static final String KEY_FILE_TYPE = "FileType";

    /**
     * PREFS_DEVICE is the preference file for every value stored here; this key holds the full
     * path of the last completed download, written by saveFilename.
     */
    static final String PREFS_KEY_DOWNLOAD_FILENAME = "PREFS_KEY_DOWNLOAD_FILENAME";
    static final String PREFS_DEVICE = "PREFS_DEVICE";
    private static final String PREFS_KEY_RECENT_MODELS = "PREFS_KEY_RECENT_MODELS";
    /**
     * Per-model keys are a prefix plus the model's toString(); the local-id keys are built the
     * same way.
     */
    private static final String PREFS_KEY_MODEL_PREFIX = "MODEL_VERSION_KEY_";
    private static final String PREFS_KEY_MODEL_LOCAL_ID_PREFIX = "MODEL_LOCAL_ID_KEY_";
    /**
     * Minimum gap between version requests for one model: 60 * 1000 = 60000 ms.
     */
    private static final long VERSION_CHECK_INTERVAL_MILLIS = 60 * 1000;

    /**
     * Model order for getModelAt: the stored order from loadVersions, with saveVersion moving a
     * model to the front. requestRecentVersion and onResult can add versionMap entries that never
     * enter this list.
     */
    ArrayList<AmbaModel> models = new ArrayList<AmbaModel>();
    HashMap<AmbaModel, Entry> versionMap = new HashMap<AmbaModel, Entry>();

    private DownloadThread mDownloadThread;
    private Upgrader upgrader;

    /**
     * Per-model state: localVersion and localId come from preferences or saveVersion,
     * remoteVersion and remoteUrl come from a reply with RCode 1, and requestTime is the
     * wall-clock millis of the last request started, 0 when none has started or the last one
     * failed.
     */
    class Entry {
        AmbaModel model;
        String localVersion;
        String remoteVersion;
        String remoteUrl;
        long requestTime;
        int localId;

        Entry(String localVersion, int localId) {
            this.localVersion = localVersion;
            this.localId = localId;
        }
    }

    private static FirmwareManager singleton;
    /**
     * Created on the first call; later calls return the same instance.
     */
    public static FirmwareManager getInstance() {
        if(singleton == null) {
            singleton = new FirmwareManager();
        }
        return singleton;
    }

    /**
     * Replaces any earlier Upgrader with a new one for this context and starts its prompt; returns
     * true in every case.
     */
    public boolean askUpgrade(Context context, boolean noti){
        upgrader = new Upgrader(context, noti);
        upgrader.ask();
        return true;
    }

    private void clearVariables() {
        upgrader = null;
    }

    public static enum DownloadResult {
        NoError,
        NoVersion,
        AlreadyDownloading,
        Network,
        FileAlreadyExists,
        NoSpaceAvailable,
        Count, // make sure to add new items before this Count item
    }
    /**
     * Needs an entry whose remoteVersion was filled in by onResult; errors are reported through
     * postError on the given handler, not thrown. Only one DownloadThread runs at a time, so a
     * second call before the first one's result is posted gets AlreadyDownloading.
     */
    public void startDownload(Handler handler, Context context, AmbaModel model, DownloadListener listener) {
        Entry entry = versionMap.get(model);
        if(entry == null || entry.remoteVersion == null) {
            Logger.e(TAG, "Entry is null");
            postError(handler, DownloadResult.NoVersion, listener);
            return;
        }

        if(mDownloadThread != null) {
            Logger.e(TAG, "Entry is null");
            postError(handler, DownloadResult.AlreadyDownloading, listener);
            return;
        }

        // The URL is the one from the last successful reply; mDownloadThread is set before start
        // so the check above sees it at once.
        mDownloadThread = new DownloadThread(handler, context, model, listener, entry.remoteUrl);
        mDownloadThread.start();
    }

    /**
     * Stops the running thread and drops it from mDownloadThread at once, so postResult ignores
     * any success it still posts and a new download can be started.
     */
    public void cancelDownloading() {
        if(mDownloadThread != null) {
            mDownloadThread.stopDownloading();
            mDownloadThread = null;
        }
    }

    public static interface DownloadListener {
        public void onProgress(int currentBytes, int totalBytes);
        public void onResult(DownloadResult result,String Filename );
    }
    /**
     * Downloads one firmware file on its own thread. loop is cleared by stopDownloading, which
     * also disconnects conn so a blocked read fails, and a cleared loop makes the failure path
     * return without posting.
     */
    class DownloadThread extends Thread {
        private final Handler handler;
        private final Context context;
        private final AmbaModel model;
        private final DownloadListener listener;
        private boolean loop;
        private final String urlString;
        private File file;
        private HttpURLConnection conn;
        public DownloadThread(Handler handler, Context context, AmbaModel model, DownloadListener listener, final String urlString) {
            this.handler = handler;
            this.context = context;
            this.model = model;
            this.listener = listener;
            this.urlString = urlString;
            loop = true;
        }
        @Override
        public void run() {
            try {
                String destPath = AmbaFile.getLocalSaveDirectory();
                new File(destPath).mkdirs();

                // The saved name is the URL's last path segment, e.g. a URL ending in /fw/v2.zip
                // gives v2.zip; it is joined to destPath by plain string concatenation.
                String filename = new File(urlString).getName();
                file = new File(destPath + filename);
                // An existing file with that name is never overwritten; the download is refused
                // with FileAlreadyExists.
                if(file.exists()) {
                    postError(handler, DownloadResult.FileAlreadyExists, listener);
                    return;
                }
                long availableSize = AmbaFile.getAvailableBytes(destPath); // At least 5 times free space
                FileOutputStream fos;
                Logger.v(TAG, "Opening file for write: " + file);
                conn = (HttpURLConnection)new URL(urlString).openConnection();
                conn.setConnectTimeout(10000);
                conn.setUseCaches(false);

                // Is -1 when the server sends no length; that skips the space check below and is
                // passed as totalBytes to every progress call.
                int fileSize = conn.getContentLength();
                int responseCode = conn.getResponseCode();

                if(responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("NO HTTP 200 OK");
                }

                // Needs free space of at least five times the file size, e.g. a 20,000,000-byte
                // file needs 100,000,000 free bytes.
                if(fileSize > 0 && availableSize < fileSize * 5) {
                    postError(handler, DownloadResult.NoSpaceAvailable, listener);
                    return;
                }
                file.createNewFile();
                fos = new FileOutputStream(file,
                        false);

                InputStream is;
                is = conn.getInputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                int offset = 0;

                // Reads until the end of the stream, where read returns -1, or until
                // stopDownloading clears loop; offset counts the bytes written so far for the
                // progress callback.
                while(loop && (read = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                    offset += read;
                    postProgress(this, offset, fileSize);
                }
                Logger.w(TAG, "Download Done. Loop=" + loop);
                fos.close();
                conn.disconnect();

                // Not aborted by callee
                if(loop) {
                    postResult(this);
                    return;
                } else {
                    // A cancel that lands after the stream ended still goes through the catch, so
                    // the file is deleted and nothing is posted.
                    throw new Exception("Canceled");
                }

            } catch (Exception e) {
                // Any failure, including a non-200 reply or a read broken by stopDownloading's
                // disconnect, deletes the file so the existence check will not block a retry.
                if(file != null)file.delete();
                e.printStackTrace();
                // A cleared loop means cancelDownloading already released mDownloadThread, so no
                // result is posted.
                if(!loop) {
                    Logger.w(TAG, "Loop is false. maybe canceled?");
                    return;
                }

            }
            // Reached only from the catch while loop is still set; every such failure is reported
            // as Network.
            postError(handler, DownloadResult.Network, listener);
        }

        public void stopDownloading() {
            Logger.w(TAG, "Cancel Download!!");
            loop = false;
            if(conn != null) conn.disconnect();
        }

        /**
         * Stores the full path of the finished file, since postResult passes an empty file name to
         * onResult; it runs on the handler's thread.
         */
        public void saveFilename()
        {

            SharedPreferences pref = context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREFS_KEY_DOWNLOAD_FILENAME, file.getPath());
            editor.commit();
        }
    }

    /**
     * Runs on the handler's thread: clears mDownloadThread so startDownload will accept a new
     * request, then reports the error with an empty file name.
     */
    private void postError(Handler handler, final DownloadResult error, final DownloadListener listener) {
        handler.post(new Runnable() {
            public void run() {
                mDownloadThread = null;
                listener.onResult(error,"");
            }
        });
    }


    /**
     * Posted from the download thread; the identity check drops results from a thread that was
     * cancelled or replaced, so only the current thread's file path is saved.
     */
    protected void postResult(final DownloadThread thread) {
        thread.handler.post(new Runnable() {

            @Override
            public void run() {
                if(mDownloadThread != thread) {
                    Logger.e(TAG, "postResult(), Thread is not current one. Ignoring.");
                    return;
                }
                thread.saveFilename();
                mDownloadThread = null;
                thread.listener.onResult(DownloadResult.NoError,"");
            }
        });
    }


    /**
     * Posted for every chunk, with no check that the thread is still the current one.
     */
    protected void postProgress(final DownloadThread thread, final int currentBytes, final int totalBytes) {
        thread.handler.post(new Runnable() {
            public void run() {
                thread.listener.onProgress(currentBytes, totalBytes);
            }
        });
    }


    /**
     * Rebuilds models and versionMap from preferences, keeping the stored order, e.g. "A;B" yields
     * A then B. A name that Enums.parseModel maps to UnknownModel, or a model with no stored
     * version, is skipped; the local id defaults to 0.
     */
    public void loadVersions(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
        String recent = prefs.getString(PREFS_KEY_RECENT_MODELS, "");
        String[] modelStrings = recent.split(";");
        for(String ms : modelStrings) {
            AmbaModel model = Enums.parseModel(ms);
            if(model == AmbaModel.UnknownModel) {
                Logger.w(TAG, "Unknown Model: " + model);
                continue;
            }

            String ver = prefs.getString(PREFS_KEY_MODEL_PREFIX + model.toString(), null);
            if(ver ==  null) {
                Logger.w(TAG, "Version not loaded for model : " + model);
                continue;
            }
            int id = prefs.getInt(PREFS_KEY_MODEL_LOCAL_ID_PREFIX + model.toString() , 0);
            Entry entry = new Entry(ver, id);
            versionMap.put(model, entry);
            models.add(model);
            Logger.w(TAG, "Model version loaded for: " + model + " / " + ver);
        }

        // With nothing loaded, FlavorConfig.DEFAULT_MODEL is listed with no local version and id
        // 0, so at least one model is listed.
        if(versionMap.size() == 0) {
            AmbaModel model = FlavorConfig.DEFAULT_MODEL;
            versionMap.put(model, new Entry(null, 0));
            models.add(model);
            Logger.w(TAG, "No Model version loaded");
        }

    }

    public int getModelCount() {
        return models.size();
    }

    /**
     * Index follows the models order, most recently saved first; an index outside 0 to
     * getModelCount()-1 throws from ArrayList.get.
     */
    public AmbaModel getModelAt(int index) {
        return models.get(index);
    }

    public String getLocalVersion(AmbaModel model) {
        Entry entry = versionMap.get(model);
        if(entry == null) return null;
        return  entry.localVersion;
    }

    /**
     * Null until a reply with RCode 1 has been handled for this model.
     */
    public String getRemoteVersion(AmbaModel model) {
        Entry entry = versionMap.get(model);
        if(entry == null) return null;
        return  versionMap.get(model).remoteVersion;
    }

    /**
     * Does nothing when the version equals the stored one, even if localId differs. Otherwise the
     * model moves to the front and the whole list is rewritten, e.g. models [B, A] saving A gives
     * "A;B"; the version and local id go under the model's own keys, written at once by commit.
     */
    public void saveVersion(Context context, AmbaModel model, String version,  int localId) {
        String old = getLocalVersion(model);
        if(old != null && old.equals(version)) {
            Logger.w(TAG, "Same version. Not saving for: " + model + " / " + version);
            return;
        }
        models.remove(model);
        models.add(0, model);

        Entry entry = versionMap.get(model);
        if(entry == null) {
            entry = new Entry(version, localId);
        } else {
            entry.localVersion = version;
            entry.localId = localId;
        }
        versionMap.put(model, entry);
        StringBuilder builder = null;
        for(AmbaModel m : models) {
            if(builder == null) {
                builder = new StringBuilder();
            } else {
                builder.append(';');
            }
            builder.append(m.toString());
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // builder is non-null here because models holds at least the model just added.
        editor.putString(PREFS_KEY_RECENT_MODELS, builder.toString());
        editor.putString(PREFS_KEY_MODEL_PREFIX + model.toString(), version);
        editor.putInt(PREFS_KEY_MODEL_LOCAL_ID_PREFIX + model.toString(), localId);
        Logger.w(TAG, "Model version saved for: " + model + " / " + version + " / " + localId);
        editor.commit();

    }

    /**
     * Asks the server for a model's latest version at most once per VERSION_CHECK_INTERVAL_MILLIS;
     * either way runnable later runs on the handler's thread, after which getRemoteVersion gives
     * the newest known value. A model without an entry gets one with requestTime 0, so its first
     * request always goes out.
     */
    public void requestRecentVersion(Handler handler, AmbaModel model, Runnable runnable) {
        Entry entry = versionMap.get(model);
        if(entry == null) {
            entry = new Entry(null, 0);
            versionMap.put(model, entry);
        }
        long now = System.currentTimeMillis();
        long elapsed = now - entry.requestTime;
        if(elapsed < VERSION_CHECK_INTERVAL_MILLIS) {
            Logger.v(TAG, "Too soon to request version number: only "
                    + elapsed + " msec elapsed. We need "
                    + VERSION_CHECK_INTERVAL_MILLIS + " msec to request again.");
            // Too soon: the runnable is posted at once and sees the cached remote values.
            handler.post(runnable);
            return;
        }
        // Stamped before the thread starts so repeated calls within the interval are throttled
        // while this request is in flight; onResult resets it to 0 on failure.
        entry.requestTime = now;
        RequestThread thread = new RequestThread();
        thread.local_id = entry.localId;
        thread.handler = handler;
        thread.model = model;
        thread.modelName = model.toString();
        thread.runnable = runnable;
        thread.start();
    }

    /**
     * Performs one version query off the caller's thread; json stays null unless the server
     * answers 200 with a body that parses as JSON.
     */
    class RequestThread  extends Thread {
        String modelName;
        int local_id;
        JSONObject json;
        AmbaModel model;
        Handler handler;
        Runnable runnable;
        @Override
        public void run() {
            try {

                String serverUrl_en = RELEASE_VERSION ? REQUEST_URL_PREFIX : D_REQUEST_URL_PREFIX;
                // The query joins the model name to the local id with an underscore, e.g. model X
                // with local id 3 gives ModelNm=X_3&FileType=zip.
                String toRequest = serverUrl_en + "?" + KEY_MODEL_NAME + "=" + modelName + "_" + local_id + "&" + KEY_FILE_TYPE + "=zip";
                Logger.v(TAG, "Connecting to: " + toRequest);
                HttpURLConnection conn;
                URL url;
                url = new URL(toRequest);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setUseCaches(false);

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream stream = conn.getInputStream();

                    int read;
                    int offset = 0;
                    byte[] buf = new byte[BUFFER_SIZE];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while((read = stream.read(buf)) > 0) {
                        bos.write(buf, 0, read);
                        offset += read;
                    }
                    // The whole body is decoded as EUC-KR before parsing; offset equals the
                    // buffered length, so every byte read is used.
                    String body = new String(bos.toByteArray(), 0, offset, "euc-kr");
                    json = new JSONObject(body);
                    Logger.w(TAG, "Got json: " + body);
                }
                conn.disconnect();
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Posted on failure too (json stays null), so the caller always gets its runnable.
            handler.post(new Runnable() {
                public void run() {
                    onResult(RequestThread.this);
                }
            });
            super.run();
        }
    }
    /**
     * Runs on the handler's thread. With RCode 1 the reply's FirmVer and FirmUrl replace the
     * remote fields, and any other code keeps the previous values. A null json or a missing key
     * throws into the catch, which can leave FirmVer stored without FirmUrl; the caller's runnable
     * runs in every case.
     */
    protected void onResult(RequestThread requestThread) {
        Entry entry = versionMap.get(requestThread.model);
        if(entry == null) {
            entry = new Entry(null, 0);
            versionMap.put(requestThread.model, entry);
        }
        if(requestThread.json == null) {
            // A failed request does not hold off the next one.
            entry.requestTime = 0;
        }
        try {
            if(requestThread.json.getInt("RCode") == 1) {
                entry.remoteVersion = requestThread.json.getString("FirmVer");
                entry.remoteUrl = requestThread.json.getString("FirmUrl");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestThread.runnable.run();
    }


}
