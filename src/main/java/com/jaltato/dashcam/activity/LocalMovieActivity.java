package com.jaltato.dashcam.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.util.Logger;
import com.jaltato.dashcam.web.SimpleWebServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class LocalMovieActivity extends BaseActivity {
    private static final String TAG = "LocalMovieActivity";

    /**
     * The path extra is read in both modes. In remote mode it is appended directly after the port,
     * so it must begin with a slash.
     */
    public static final String PARAM_VIDEO_PATH = "videoPath";
    public static final String PARAM_IS_REMOTE = "isRemote";

    private VideoView videoView;
    /**
     * Set when the window loses focus and checked in onResume.
     */
    private boolean markedFinishOnResume;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_localmovie);

        videoView = (VideoView) findViewById(R.id.videoView);

        MediaController mediaCtrl = new MediaController(this);

        videoView.setMediaController(mediaCtrl);

        Intent intent = getIntent();
        boolean isRemote = intent.getBooleanExtra(PARAM_IS_REMOTE, false);

        if (isRemote) {
            // In this mode the video URI is set later by openIfExists, possibly after several 500
            // ms retries.
            startServer();
        } else {
            String path = intent.getStringExtra(PARAM_VIDEO_PATH);
            Logger.v(TAG, "Path = " + path);
            this.videoView.setVideoPath(path);
        }

        // Implement VideoView Listener
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                LocalMovieActivity.this.finish();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.d(TAG, "Video is prepared");
                mp.setVolume(0f, 0f);
            }
        });

        // We also start with the streaming:
        videoView.start();
    }

    private void startServer() {
        SimpleWebServer server = SimpleWebServer.sharedServer();
        boolean started = server.startServer(this);

        Logger.v(TAG, "Server started = " + started);
        // If the server did not start, the path is never opened.
        if (!started) {
            return;
        }

        final String path = getIntent().getStringExtra(LocalMovieActivity.PARAM_VIDEO_PATH);

        openIfExists(path);
    }

    private void openIfExists(final String path) {
        File videoFile = new File(path);
        // The retry is posted to the view's queue every 500 ms until the file exists, with no
        // limit on the number of tries.
        if (!videoFile.exists()) {

            Logger.v(TAG, "Not exists. waiting.");
            videoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openIfExists(path);
                }
            }, 500);
            return;
        }

        SimpleWebServer server = SimpleWebServer.sharedServer();
        Uri uri = Uri.parse("http://localhost:" + server.getPort() + path);
        Logger.d(TAG, "Opening Uri = " + uri);
        this.videoView.setVideoURI(uri);

        // formatIpAddress turns the int from WifiInfo into dotted form. The URL with the device's
        // address is only logged.
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        String deviceIP = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        Logger.d(TAG, "IP=" + deviceIP);
        Logger.d(TAG, "Uri=http://" + deviceIP + ":" + server.getPort() + path);
    }

    protected void downloadToFile(String fileName, final String url) {
        // ".mp4" is appended, so callers pass the name without an extension.
        final String path = fileName + ".mp4";

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Any failure is printed, and whatever was already written stays in the file.
                try {
                    URLConnection conn = new URL(url).openConnection();
                    InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

                    int bytesRead;
                    int nTotal = 0;
                    byte[] buffer = new byte[1024 * 64];
                    File videoFile = new File(path);
                    // createNewFile returns false when the file already exists; the stream below
                    // then overwrites it.
                    boolean fileCreated = videoFile.createNewFile();

                    Logger.d(TAG, "File created=" + fileCreated);
                    FileOutputStream fos = new FileOutputStream(videoFile);

                    // Copies in 64 KB chunks until read returns -1 at the end of the stream.
                    while ((bytesRead = bis.read(buffer)) >= 0) {
                        nTotal += bytesRead;
                        Logger.v(TAG, "Read " + bytesRead + " total " + nTotal);
                        fos.write(buffer, 0, bytesRead);
                    }
                    fos.close();
                    is.close();
                    Logger.d(TAG, "Wrote all bytes to file");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Thread th = new Thread(runnable);
        th.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (markedFinishOnResume) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        Logger.v(TAG, "Pause");
        // Pausing here stops playback while the screen is not in the foreground.
        videoView.pause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.v(TAG, "onWindowFocusChanged: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Any loss of focus sets the flag, even one that does not pause the activity, and the next
        // onResume then finishes the screen.
        if (hasFocus == false) {
            markedFinishOnResume = true;
        }
    }

}
