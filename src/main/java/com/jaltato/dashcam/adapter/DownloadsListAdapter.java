/*
 * Reads the local download directory on a background thread and turns each file name that AmbaFile
 * can parse into an entry marked as downloaded. It hands the list to the handler's thread, which
 * replaces the adapter's contents, refreshes it and runs the caller's callback.
 */
package com.jaltato.dashcam.adapter;

import android.content.Context;
import android.os.Handler;

import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class DownloadsListAdapter extends RecListWifiAdapter {
    /**
     * Created with the no-argument constructor, it posts to the Looper of the thread that builds
     * the adapter.
     */
    Handler handler = new Handler();

    public DownloadsListAdapter(Context context) {
        super(context);
    }

    /**
     * Each call starts a new thread; the runnable runs after the list is replaced and must not be
     * null, as it is run unconditionally.
     */
    public void loadList(Runnable runnable) {
        DirectoryReaderThread thread = new DirectoryReaderThread();
        thread.savePath = AmbaFile.getLocalSaveDirectory();
        thread.runnable = runnable;
        thread.start();
    }

    public static final String REGEXF =
            "^(.+?)/(.+?)/(" +
                    "(\\w+)_" +
                    "(((\\d+)_(\\d+)_(\\d+))_(\\d+)_(\\d+)_(\\d+))" +
                    "_(\\w)\\.(\\w+))$";

    class DirectoryReaderThread extends Thread {
        String savePath;
        Runnable runnable;

        public void run() {
            Logger.d("RecListAdapter", "Path = " + savePath);
            // listFiles returns null when the directory is missing or unreadable; an empty list is
            // still reported so the callback runs.
            File[] files = new File(savePath).listFiles();
            ArrayList<AmbaFile> list = new ArrayList<AmbaFile>();
            if (files == null) {
                reportList(list);
                return;
            }
            int index = 0;
            for (File file : files) {
                // Each name gets a "d:/down/" prefix before parsing; files AmbaFile rejects are
                // skipped and take no index, so indexes run 1, 2, 3 over accepted files in listing
                // order.
                AmbaFile ambaFile = AmbaFile.getAmbaFile("d:/down/" + file.getName());
                if (ambaFile == null) {
                    continue;
                }
                ambaFile.index = ++index;
                ambaFile.downloaded = true;
                list.add(ambaFile);
            }
            reportList(list);
        }

        /**
         * Posting keeps the clearing, adding and refreshing on the handler's thread rather than on
         * this worker.
         */
        private void reportList(final ArrayList<AmbaFile> list) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clearList();
                    addItem(list);
                    requestRefresh(true);
                    runnable.run();
                }
            });
        }
    }
}
