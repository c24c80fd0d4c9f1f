/*
 * Runs a small HTTP server on port 16502 that streams .MP4 files from the app's local save
 * directory, including files a download is still writing. startServer starts one accept thread,
 * serverRunnable, which hands each connection to a new ServiceThread. That thread parses the
 * request headers, checks the path, sends a 200 or 206 header sized to a fixed advertised length,
 * then copies bytes as they appear on disk. The volatile loop flag is shared by all these threads,
 * and stopServer clears it and closes the listening socket. waitForFile uses the Handler created
 * in startServer, so startServer must come first.
 */
package com.jaltato.dashcam.web;

import android.content.Context;
import android.os.Handler;

import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleWebServer
{
    final private static String TAG = "SimpleWebServer";
    /**
     * Connection counter, incremented only by the accept thread and copied into each ServiceThread
     * to tag its log lines.
     */
    static int tid = 0;
    private final static int HTTP_PORT = 16502;
    /**
     * 1 MiB: the size of each read in the streaming loop, and times 10 the size waitForFile waits
     * for.
     */
    private final static int BUFFER_SIZE = 1024*1024;
    protected Thread serverThread = null;
    private Runnable serverRunnable = new Runnable() {
        @Override
        public void run() {
            ServerSocket ss = null;
            try {
                try {
                    // If the plain constructor fails to bind, the fallback sets address reuse
                    // before binding, the point at which that option takes effect.
                    ss = new ServerSocket(port);
                    ss.setReuseAddress(true);
                    Logger.d(TAG, "Server is bound to the port " + port);
                } catch (BindException e) {
                    Logger.d(TAG, "BindException: " + e);
                    ss = new ServerSocket();
                    ss.setReuseAddress(true);
                    ss.bind(new InetSocketAddress(port));
                }
                // Published so stopServer can close it; closing makes accept throw, which is
                // caught below and ends this thread.
                serverSocket = ss;
 
                // loop is checked only between connections, so clearing it takes effect after the
                // next accept returns or the socket is closed.
                while(loop) {
                    Logger.d(TAG, "Server: Accepting");
                    Socket sock = ss.accept();
                    Logger.d(TAG, "Server: Accepted");
                    ServiceThread st = new ServiceThread();
                    st.sock = sock;
                    st.tid = ++tid;
                    st.start();
                }
                Logger.d(TAG, "Server: Loop exited");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
 
        } // run
 
    }; // serverRunnable
 
    /**
     * Serves one connection on its own thread; tid and sock are set by the accept thread before
     * start, and filename comes from the request.
     */
    private class ServiceThread extends Thread
    {
        int tid;
        Socket sock;
        String filename;
 
        @Override
        public void run() {
            // Any exception closes the socket here; on the normal paths handleSocket closes it
            // itself.
            try {
                handleSocket();
            } catch (Exception e) {
                Logger.d(TAG, "ServiceThread exception: " + e.getLocalizedMessage());
                try {
                    sock.close();
                } catch (IOException e1) {
                    Logger.d(TAG, "ServiceThread close: " + e1.getLocalizedMessage());
                }
            }
 
            Logger.d(TAG, "["+tid+"]Ending ServiceThread: " + filename);
        }
 
        protected void handleSocket() throws Exception {
            InputStream is = sock.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
 
            String line;
            long from =0, to =0;
 
            // Reads header lines until the blank line that ends the headers, end of stream, or the
            // server stopping; only GET and Range lines are used.
            while(true) {
                if(!loop) {
                    break;
                }
                line = br.readLine();
 
                if(line==null) {
                    Logger.d(TAG, "End of input");
                    break;
                }
                if(line.isEmpty()) {
                    Logger.d(TAG, "Empty Line");
                    break;
                }
 
                Logger.v(TAG, "["+tid+"]Line: " + line);
 
                Matcher m = patternGet.matcher(line);
                if(m.find()) {
                    filename = m.group(1);
                    Logger.d(TAG, "Got path");
                }
 
                // For "Range: bytes=500-999" from becomes 500 and to 999; for "bytes=500-" group 2
                // is null, parsing fails silently and to stays 0.
                m = patternRange.matcher(line);
                if(m.find()) {
                    String str_from = m.group(1);
                    String str_to = m.group(2);
                    Logger.v(TAG, "["+tid+"]Range from=" + str_from + " to=" + str_to);
                    try {
                        from = Long.valueOf(str_from);
                    } catch (Exception e) {}
                    try {
                        to = Long.valueOf(str_to);
                    } catch (Exception e) {}
                }
            }
 
            // A null filename means no GET line matched, and the socket is closed with no
            // response.
            if(filename==null) {
                Logger.d(TAG, "Path not found");
                sock.close();
                return;
            }
 
            // The match is case-sensitive, so only names ending in upper-case .MP4 pass; others
            // get a bare 404.
            if(!patternMp4.matcher(filename).find()) {
                reportNotFound();
                return;
            }
 
            // The canonical-path test below resolves .. and links first, and the appended
            // separator stops a sibling directory whose name only starts with the save directory's
            // name from matching.
            File f = new File(filename);
            // Only the app's own downloads are served.
            if(!f.getCanonicalPath().startsWith(new File(AmbaFile.getLocalSaveDirectory()).getCanonicalPath() + File.separator)) {
                reportNotFound();
                return;
            }
 
            Date d = new Date(f.lastModified());
 
            Logger.w(TAG, "File: " + f);
 
            String lastModified = httpDate(d);
 
            Logger.d(TAG, "["+tid+"]Last-modified: " + lastModified);
 
            OutputStream os = sock.getOutputStream();
            PrintStream ps = new PrintStream(os);
 
            boolean badRange = false;
 
            // Only from and to both 0, as with no Range or bytes=0-, gives a 200; any other range
            // gives a 206 running to the end of the advertised size.
            boolean isFullContent = (from==0 && to==0);
 
            // Size advertised to the client; the file on disk may still be growing
            final int VIRTUAL_FILESIZE = 83951616;
 
            // A start at or past the advertised size gets a 416 carrying that size.
            if(from >= VIRTUAL_FILESIZE) {
                badRange = true;
            }
 
            if(badRange) {
                reportRangeNotSatisfiable(VIRTUAL_FILESIZE);
                return;
            }
 
            if(isFullContent) {
                ps.println("HTTP/1.1 200 OK");
                ps.println("Content-Length: " + VIRTUAL_FILESIZE);
            } else {
                ps.println("HTTP/1.1 206 Partial Content");
                ps.println("Accept-Ranges: bytes");
                // Equals VIRTUAL_FILESIZE - from; e.g. from=1,000,000 gives VIRTUAL_FILESIZE -
                // 1,000,000 and a range ending at VIRTUAL_FILESIZE - 1, whatever end the client
                // asked for.
                long contentLength = VIRTUAL_FILESIZE - 1 - from + 1;
                ps.println("Content-Length: " + contentLength);
                ps.println("Content-Range: bytes " + from + "-" + (VIRTUAL_FILESIZE - 1) + "/" + VIRTUAL_FILESIZE);
                Logger.v(TAG, "["+tid+"]Content-Length: " + contentLength);
                Logger.v(TAG, "["+tid+"]Content-Range: bytes " + from + "-" + (VIRTUAL_FILESIZE - 1) + "/" + VIRTUAL_FILESIZE);
            }
            ps.println("Date: " + httpDate(new Date()));
            ps.println("Last-Modified: " + lastModified);
            ps.println("Content-Type: video/mp4");
            ps.println("Connection: close");
            // The blank line ends the headers; the body follows as raw bytes.
            ps.println();
 
            byte buffer[] = new byte[BUFFER_SIZE];
 
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            // Copying starts at the requested offset; totalBytes tracks file position, not bytes
            // sent.
            raf.seek(from);
 
            long totalBytes = from;
 
            while(loop) {
                // Checked before the length is read: once no download runs, the file is complete.
                boolean downloading = AmbaConnection.getInstance().isDownloading();
                // The current length is capped at the advertised size, so bytes past it are never
                // sent.
                long fsize = (int) f.length();
                if(fsize >= VIRTUAL_FILESIZE) {
                    fsize = VIRTUAL_FILESIZE;
                }
                int remaining = (int) (fsize - totalBytes);
 
                // No new data: while a download runs, sleep one second and poll again; once none
                // runs, the response ends, possibly short of the advertised length.
                if(remaining <= 0) {
                    if(!downloading) {
                        break;
                    }
                    Logger.d(TAG, "["+tid+"]Nothing to read. Waiting. (loop="+loop+")");
                    Thread.sleep(1000);
                    continue;
                }
 
                // At most 1 MiB per read, and never more than is on disk right now.
                int chunk = remaining > buffer.length ? buffer.length : remaining;
                int rd = raf.read(buffer, 0, chunk);
                if(rd<0) {
                    Logger.e(TAG, "["+tid+"]End of file?");
                    break;
                }
                ps.write(buffer, 0, rd);
                // PrintStream swallows write errors, so checkError is how a closed client is
                // noticed.
                if(ps.checkError()) {
                    Logger.d(TAG, "["+tid+"]Client closed");
                    break;
                }
                totalBytes += rd;
 
                // Stops once the advertised size is reached, even if the file keeps growing.
                if(totalBytes >= VIRTUAL_FILESIZE) {
                    Logger.v(TAG, "["+tid+"] from=" + from + " to=" + VIRTUAL_FILESIZE + " size=" + (VIRTUAL_FILESIZE - from));
                    break;
                }
            }
 
            // Reached after any break or once loop turns false; closes the file and the
            // connection.
            raf.close();
            ps.close();
            os.close();
            sock.close();
        }
 
 
        /**
         * RFC 1123 form in GMT; Locale.US keeps day and month names in English, and a new
         * formatter is built per call because SimpleDateFormat holds state.
         */
        private String httpDate(Date date) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.format(date);
        }

        /**
         * Sends only the status line, with no headers or blank line, then closes the connection.
         */
        private void reportNotFound() throws Exception {
            OutputStream os = sock.getOutputStream();
            PrintStream ps = new PrintStream(os);
            ps.println("HTTP/1.1 404 Not Found");
            ps.close();
            os.close();
            sock.close();
            Logger.v(TAG, "["+tid+"]Reported 404 Not Found");
        }
 
        private void reportRangeNotSatisfiable(long fileSize) throws Exception {
            OutputStream os = sock.getOutputStream();
            PrintStream ps = new PrintStream(os);
            ps.println("HTTP/1.1 416 Range Not Satisfiable");
            ps.println("Content-Range: bytes */" + fileSize);
            ps.close();
            os.close();
            sock.close();
            Logger.v(TAG, "["+tid+"]HTTP/1.1 416 Range Not Satisfiable. size=" + fileSize);
        }
 
 
    } // ServiceThread
 
    /**
     * Matches a whole request line such as "GET /clips/a.MP4 HTTP/1.1" and captures the path;
     * other methods never match.
     */
    Pattern patternGet = Pattern.compile("^GET\\s(\\S+)\\sHTTP\\S+\\s*$");
    /**
     * Captures the start and optional end of the first range only; suffix forms such as bytes=-500
     * do not match.
     */
    Pattern patternRange = Pattern.compile("^Range:\\sbytes=(\\d+)-(\\d+)?");
    Pattern patternMp4 = Pattern.compile("\\.MP4$");
 
 
    private static SimpleWebServer sharedInstance = null;
    private Context context;
    private Handler handler;
    private int port;
    /**
     * Volatile because the caller's thread writes it while the accept, service and Handler-driven
     * code read it.
     */
    private volatile boolean loop;
    private ServerSocket serverSocket;
 
    /**
     * Created on first call and reused after, so all callers share one server and port.
     */
    public static SimpleWebServer sharedServer() {
        if(sharedInstance==null) {
            sharedInstance = new SimpleWebServer();
        }
        return sharedInstance;
    }
 
    /**
     * Returns false while a server thread exists; stopServer clears it so the server can start
     * again. The Handler is created on the calling thread, which then runs waitForFile's retries.
     */
    public boolean startServer(Context context) {
 
        if(serverThread!=null) {
            Logger.d(TAG, "Server is already running");
            return false;
        }
 
        this.context = context;
        handler = new Handler();
        port = HTTP_PORT;
        loop = true;
        serverThread = new Thread(serverRunnable);
        serverThread.start();
        return true;
    }
 
    public int getPort() {
        return port;
    }
 
    /**
     * Clears the flag first so service threads stop at their next check of loop, then closes the
     * socket to wake the blocked accept.
     */
    public void stopServer() {
        loop = false;
        serverThread = null;
        if(serverSocket != null) {
            try {
                serverSocket.close();  // ends the blocked accept and frees the port
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
 
    public void clear() {
        stopServer();
    }
 
    /**
     * Polls every 500 ms through the Handler until the file exists and exceeds BUFFER_SIZE × 10 =
     * 10,485,760 bytes, then runs the runnable; polling stops once the server is stopped.
     */
    public void waitForFile(final String path, final Runnable runnable) {
        if(!loop) {
            Logger.v(TAG, "Exiting wait loop");
            return;
        }
        File f = new File(path);
        if(f.exists() && f.length()>(BUFFER_SIZE * 10)) {
            runnable.run();
        } else {
            Logger.v(TAG, "Not exists. waiting");
            Runnable waitRun = new Runnable() {
                @Override
                public void run() {
                    waitForFile(path, runnable);
                }
            };
            handler.postDelayed(waitRun, 500);
        }
    }
 
    public boolean exists(String filename) {
        File f = new File(filename);
        return f.exists();
    }
 
} // SimpleWebServer
