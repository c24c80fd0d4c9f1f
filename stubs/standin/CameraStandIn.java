// Stand-in for the Wi-Fi dashcam, not the real camera firmware: written from the app's own code
// (amba/**, common/Definition.java, config/F750Config.java, model/**) to play the camera on
// 127.0.0.1 for tests and manual runs.
//
// Ports: 7878 JSON commands (objects back to back, one write each, no delimiter), 8787 raw data.
// Card: the folder given on the command line. /tmp/fuse_d/X is <card>/X, /tmp/fuse_a/X is
// <card>/.fuse_a/X (list.txt, __tmp_setup.cfg). Recordings live in the type folders below,
// dual-save recordings in <card>/dualsave (the camera's internal memory, kept by format),
// settings in <card>/SETTING/setup.cfg (516-byte AmbaSetting layout, factory default when missing).
// fwup takes the firmware files uploaded to SETTING/ off the card into <card>/.fuse_a/flash/.
//
// java -cp <classes>:<android-all jar> standin.CameraStandIn <card folder> [model]
//      [gps=<speed km/h>,<altitude>,<hdop>] [voltage=<volts>]
// model: F750 F770 X350 XW10 IB01 FA700 (default F770). Without gps= it has no satellite fix.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraStandIn {
    static final String WIFI_PREFIX = "DASHCAM_";
    static final int CMD_PORT = 7878, DATA_PORT = 8787, RTSP_PORT = 8554;
    // Folder of each list type, indexed by AmbaFile.Type.getIntValue() (Definition.Path names).
    static final String[] FOLDERS = {"cont_rec", "evt_rec", "manual_rec", "parking_rec", "motion_rec", null, null, "dualsave"};
    static final String NAME = "\\w+_\\d+_\\d+_\\d+_\\d+_\\d+_\\d+_\\w\\.\\w+";
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    // Camera error codes (Definition.ErrorCode.Amba)
    static final int INVALID_OPERATION = -14, INVALID_PARAM = -25, INVALID_PATH = -26, CONFIG_NOT_EXIST = -12, UNSUPPORTED = -23;

    final File card, work;
    final String model;
    final InetAddress host = InetAddress.getLoopbackAddress();
    ServerSocket cmdServer, dataServer, rtspServer;
    Thread acceptor;
    final List<Socket> rtspClients = new ArrayList<>();
    volatile Session session;
    int sessions;

    // Camera state
    boolean recording = true, subMode, rearConnected = true, previewFront = true;
    String ssid, password = "12345678";
    public long clockOffset;    // camera wall clock minus host local time, ms
    public volatile String gpsFix;  // "speed,altitude,hdop" from the command line or a test, null: no satellite
    long gpsFixAt;
    String voltage = "12.4";
    int micomVer = 3;
    public String[] languages = {"en", "fr", "", "", "es"};  // the system status lang list
    public volatile int segment;  // bytes per write of a JSON object, 0: the whole object at once
    final Map<Integer, List<File>> lists = new HashMap<>();  // last list written per type
    public final List<Integer> received = new java.util.concurrent.CopyOnWriteArrayList<>();  // message ids in arrival order, for tests

    public CameraStandIn(File card, String model) {
        this.card = card;
        this.work = new File(card, ".fuse_a");
        this.model = model == null ? "F770" : model;
        this.ssid = WIFI_PREFIX + this.model;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: CameraStandIn <card folder> [model] [gps=<speed>,<altitude>,<hdop>] [voltage=<volts>]");
            return;
        }
        CameraStandIn cam = new CameraStandIn(new File(args[0]), args.length > 1 && !args[1].contains("=") ? args[1] : "F770");
        for (String a : args) {
            if (a.startsWith("gps=")) cam.gpsFix = a.substring(4);
            if (a.startsWith("voltage=")) cam.voltage = a.substring(8);
        }
        cam.start();
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        for (String f : FOLDERS) if (f != null) new File(card, f).mkdirs();
        new File(card, "SETTING").mkdirs();
        work.mkdirs();
        if (!setupFile().exists()) {
            Files.write(setupFile().toPath(), factorySetting());
            log("wrote factory " + setupFile());
        }
        cmdServer = listen(CMD_PORT);
        try {
            dataServer = listen(DATA_PORT);
        } catch (IOException e) {
            close(cmdServer);
            throw e;
        }
        dataServer.setSoTimeout(5000);
        acceptor = daemon(this::acceptLoop);
        log("camera " + model + " on " + host.getHostAddress() + ":" + CMD_PORT + "/" + DATA_PORT + ", card " + card);
    }

    public void stop() {
        close(cmdServer);
        close(dataServer);
        Session s = session;
        if (s != null) {
            s.cancel = true;
            close(s.cmd);
            close(s.data);
        }
        synchronized (this) {
            endSession(session);
            rtsp(false);
        }
        try {  // a closed server socket frees its port only when the thread blocked in accept() wakes
            if (acceptor != null) acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("stopped");
    }

    public void sendNotification(String type) {
        if ("rear_cam_discon".equals(type)) {
            rearConnected = false;
            previewFront = true;
        }
        Session s = session;
        if (s == null) {
            log("no app connected for notification " + type);
            return;
        }
        s.send(new JSONObject(Map.of("msg_id", 7, "type", type)));
        if ("shutdown".equals(type)) later(s);
    }

    // ---- connections ----

    ServerSocket listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(host, port));
        return ss;
    }

    // The app connects 7878 first and 8787 right after; each pair is one session, and a new pair
    // replaces the old one.
    void acceptLoop() {
        while (!cmdServer.isClosed()) {
            try {
                Socket cmd = cmdServer.accept();
                Socket data;
                try {
                    data = dataServer.accept();
                } catch (SocketTimeoutException e) {
                    log("no data connection after the command connection, closing it");
                    cmd.close();
                    continue;
                }
                Session s = new Session(cmd, data);
                synchronized (this) {
                    endSession(session);
                    session = s;
                }
                log("app connected from " + cmd.getRemoteSocketAddress());
                daemon(s::run);
            } catch (IOException e) {
                if (!cmdServer.isClosed()) log("accept: " + e);
            }
        }
    }

    synchronized void endSession(Session s) {
        if (s == null) return;
        s.cancel = true;
        close(s.cmd);
        close(s.data);
        if (session == s) {
            session = null;
            rtsp(false);
            log("session ended");
        }
    }

    // Ends the session shortly after the last reply, as a camera that reboots or drops Wi-Fi does.
    void later(Session s) {
        daemon(() -> {
            sleep(300);
            endSession(s);
        });
    }

    class Session {
        final Socket cmd, data;
        final OutputStream out;
        Thread transfer;
        volatile boolean cancel;

        Session(Socket cmd, Socket data) throws IOException {
            this.cmd = cmd;
            this.data = data;
            this.out = cmd.getOutputStream();
        }

        // One object, one write, nothing between objects (JsonSocketReader splits at "}{"); with
        // segment set, pieces of that many bytes a few ms apart, as a link with small segments.
        synchronized void send(JSONObject o) {
            try {
                byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
                int n = segment > 0 ? segment : b.length;
                for (int i = 0; i < b.length; i += n) {
                    if (i > 0) sleep(5);
                    out.write(b, i, Math.min(n, b.length - i));
                    out.flush();
                }
                if (o.optInt("msg_id") != 2050 || !"liveview".equals(o.optString("type"))) log("-> " + o);
            } catch (IOException e) {
                log("send: " + e);
            }
        }

        void run() {
            StringBuilder sb = new StringBuilder();
            byte[] buf = new byte[65536];
            try {
                InputStream in = cmd.getInputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                    int end;
                    while ((end = objectEnd(sb)) > 0) {
                        String text = sb.substring(0, end);
                        sb.delete(0, end);
                        try {
                            handle(this, new JSONObject(text));
                        } catch (Exception e) {
                            log("bad message " + text + ": " + e);
                        }
                    }
                }
            } catch (IOException e) {
                // closed
            }
            endSession(this);
        }

        void waitTransfer() {
            try {
                if (transfer != null) transfer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            transfer = null;
        }
    }

    static int objectEnd(CharSequence s) {
        int depth = 0;
        boolean str = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (str) {
                if (c == '\\') i++;
                else if (c == '"') str = false;
            } else if (c == '"') str = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i + 1;
        }
        return -1;
    }

    // ---- messages ----

    synchronized void handle(Session s, JSONObject m) throws Exception {
        int id = m.optInt("msg_id");
        String p = m.optString("param");
        if (id == 2051) return;  // alive tick: the app drops any reply (JsonSocketReader)
        if (!"liveview".equals(p)) log("<- " + m);
        received.add(id);
        JSONObject r = new JSONObject().put("msg_id", id).put("rval", 0);
        try {
            switch (id) {
                case 257: // START_SESSION: the token is the param
                    r.put("param", ++sessions);
                    break;
                case 258: // STOP_SESSION
                    log("session stopped by the app");
                    break;
                case 259: log("view finder restarted"); break;  // RESETVF
                case 260: log("view finder stopped"); break;    // STOP_VF
                case 514: recording = false; break;   // RECORD_STOP
                case 1026: r = mediaInfo(r, p); break;
                case 1285: getFile(s, r, p); return;
                case 1286: putFile(s, r, m); return;
                case 1287: // CANCEL_FILE_XFER: stop streaming first, then answer
                    s.cancel = true;
                    s.waitTransfer();
                    log("transfer cancelled " + p);
                    break;
                case 2049: r.put("rval", setStatus(p)); break;
                case 2050: r = getStatus(s, r, p); break;
                case 2052: r.put("param", new JSONObject().put("model", model)); break;
                case 2053: recording = true; subMode = false; break;  // APP_DISCONNECT: recording resumes
                case 2054: subMode = false; break;  // SWITCH_TO_MAIN
                case 2055: subMode = true; break;   // SWITCH_TO_SUB
                case 2056: // WIFI_RESTART: answer, then Wi-Fi goes down
                    s.send(r);
                    log("restarting Wi-Fi as " + ssid);
                    later(s);
                    return;
                default:
                    r.put("rval", UNSUPPORTED);
            }
        } catch (Exception e) {
            log("cannot do " + m + ": " + e);
            r = new JSONObject().put("msg_id", id).put("rval", INVALID_PARAM);
        }
        s.send(r);
        if (id == 2049 && "fwup".equals(p) && r.getInt("rval") == 0) {
            log("rebooting after the burn");
            recording = true;
            subMode = false;
            later(s);
        }
    }

    int setStatus(String p) throws Exception {
        if (p.startsWith("delfile_index;")) {
            int k = Integer.parseInt(p.substring(14));
            List<File> l = lists.get(k >> 12);
            int index = k & 0xFFF;
            if (l == null || index < 1 || index > l.size()) return INVALID_PARAM;
            File f = l.get(index - 1);
            log("delete " + f);
            return f.delete() ? 0 : INVALID_PATH;
        } else if (p.startsWith("set_time;")) {
            String[] t = p.substring(9).split(",");
            LocalDateTime when = LocalDateTime.of(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]),
                    Integer.parseInt(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5]));
            clockOffset = Duration.between(LocalDateTime.now(), when).toMillis();
            log("clock set to " + clock() + " (zone " + (t.length > 6 ? t[6] : "?") + ")");
        } else if (p.startsWith("wifi_set;")) {
            String[] t = p.substring(9).split(",", 2);
            if (t.length < 2) return INVALID_PARAM;
            ssid = t[0].startsWith(WIFI_PREFIX) ? t[0] : WIFI_PREFIX + t[0];
            password = t[1];
            log("Wi-Fi is now " + ssid + " / " + password);
        } else if (p.equals("format")) {
            byte[] setting = Files.readAllBytes(setupFile().toPath());
            for (File f : list(card)) {
                if (!f.getName().equals("dualsave") && !f.equals(work)) delete(f);
            }
            for (String f : FOLDERS) if (f != null) new File(card, f).mkdirs();
            new File(card, "SETTING").mkdirs();
            Files.write(setupFile().toPath(), setting);
            lists.clear();
            log("card formatted");
        } else if (p.equals("rtsp;on") || p.equals("rtsp;off")) {
            rtsp(p.endsWith("on"));
        } else if (p.equals("preview_front") || p.equals("preview_rear")) {
            previewFront = p.endsWith("front") || !rearConnected;
            log("live view shows " + (previewFront ? "front" : "rear"));
            synchronized (rtspClients) {  // the stream restarts on the other camera
                for (Socket c : rtspClients) close(c);
                rtspClients.clear();
            }
        } else if (p.equals("cfg_init")) {
            Files.write(setupFile().toPath(), factorySetting());
            log("settings reset to factory");
        } else if (p.equals("cfg_set;")) {
            File tmp = new File(work, "__tmp_setup.cfg");
            if (!tmp.exists()) return CONFIG_NOT_EXIST;
            Files.copy(tmp.toPath(), setupFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            log("uploaded settings are now current");
        } else if (p.equals("ds_copy")) {
            for (File f : recordings(7)) {
                Files.copy(f.toPath(), new File(card, FOLDERS[1] + "/" + f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                log("dual-save copied to card: " + f.getName());
            }
        } else if (p.equals("ds_del")) {
            for (File f : recordings(7)) {
                f.delete();
                log("dual-save deleted: " + f.getName());
            }
        } else if (p.equals("voice_rec;on") || p.equals("voice_rec;off")) {
            setSettingInt(100, p.endsWith("on") ? 1 : 0);  // audio_record
            log("voice recording " + p.substring(10));
        } else if (p.equals("gps_reset")) {
            gpsFixAt = System.currentTimeMillis() + 10000;
            log("GPS reset");
        } else if (p.equals("fwup")) {
            List<File> fw = new ArrayList<>();
            for (File f : list(new File(card, "SETTING"))) {
                if (f.isFile() && !f.getName().equals("setup.cfg")) fw.add(f);
            }
            if (fw.isEmpty()) return INVALID_OPERATION;
            File flash = new File(work, "flash");  // the camera's own memory, off the card
            flash.mkdirs();
            for (File f : fw) {
                log("burning " + f.getName() + " (" + f.length() + " bytes)");
                Files.move(f.toPath(), new File(flash, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            return INVALID_PARAM;
        }
        return 0;
    }

    JSONObject getStatus(Session s, JSONObject r, String p) throws Exception {
        JSONObject q = new JSONObject();
        boolean fix = gpsFix != null && System.currentTimeMillis() >= gpsFixAt;
        String[] g = fix ? gpsFix.split(",") : new String[0];
        if (p.equals("device")) {
            q.put("liveview_url", "rtsp://" + s.cmd.getLocalAddress().getHostAddress() + ":" + RTSP_PORT + "/live");
            q.put("micom_ver", micomVer);
            q.put("channel_num", rearConnected ? 2 : 1);
            q.put("preview_ch", previewFront ? "preview_front" : "preview_rear");
        } else if (p.equals("space")) {
            long free = card.getUsableSpace() / 1024;
            q.put("free", (int) Math.min(free, Integer.MAX_VALUE));
            q.put("total", (int) Math.min(free + used(card) / 1024, Integer.MAX_VALUE));
        } else if (p.equals("system")) {
            q.put("normal", "on");
            q.put("rec_status", recording && !subMode ? "on" : "off");
            q.put("sdcard", "inserted");
            q.put("rtsp", rtspServer != null ? "on" : "off");
            q.put("lang", new JSONArray(Arrays.asList(languages)));
        } else if (p.equals("gps")) {
            q.put("conn", fix ? "connected" : "connecting");
            q.put("sens", fix ? "strong" : "weak");
            q.put("time", fix ? clock() : "");
            q.put("speed", fix ? speed(g[0]) : "");
            q.put("altitude", fix && g.length > 1 ? g[1] : "");
            q.put("hdop", fix && g.length > 2 ? g[2] : "");
        } else if (p.equals("wifi_info")) {
            q.put("ssid", ssid);
            q.put("password", password);
        } else if (p.equals("liveview")) {
            q.put("mic", settingInt(100) != 0 ? "on" : "off");
            q.put("rec_status", recording && !subMode ? "on" : "off");
            q.put("gps", fix ? "connected" : "disconnected");
            q.put("speed", speed(fix ? g[0] : "0"));
            q.put("voltage", voltage + "V");
            q.put("date_time", clock());
        } else if (p.startsWith("filelist;")) {
            int n = Integer.parseInt(p.substring(9));
            int type = n >> 8;
            List<File> l = recordings(type);
            if ((n & 1) != 0) {  // list request: write list.txt first
                StringBuilder sb = new StringBuilder();
                for (File f : l) sb.append("D:\\").append(FOLDERS[type]).append("\\").append(f.getName()).append("\n");
                Files.write(new File(work, "list.txt").toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
                lists.put(type, l);
            }
            q.put("list_cnt", l.size());
        } else {
            return r.put("rval", INVALID_PARAM);
        }
        if (p.equals("liveview")) {  // one key per object, the array form LiveviewActivity.processLiveInfoData reads
            JSONArray a = new JSONArray();
            for (java.util.Iterator<String> k = q.keys(); k.hasNext(); ) {
                String key = k.next();
                a.put(new JSONObject().put(key, q.get(key)));
            }
            return r.put("type", p).put("param", a);
        }
        return r.put("type", p).put("param", q);
    }

    // 1026: size and date from the file, duration and resolution from the MP4 header.
    JSONObject mediaInfo(JSONObject r, String path) throws Exception {
        File f = local(path);
        if (f == null || !f.isFile()) return r.put("rval", INVALID_PATH);
        int[] mp4 = mp4Info(f);
        String name = f.getName();
        String date = CLOCK.format(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(f.lastModified()), java.time.ZoneId.systemDefault()));
        if (name.matches(NAME)) {
            String[] t = name.split("_");
            int n = t.length;
            date = t[n - 7] + "/" + t[n - 6] + "/" + t[n - 5] + " " + t[n - 4] + ":" + t[n - 3] + ":" + t[n - 2];
        }
        r.put("date", date).put("filename", name).put("type", name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        r.put("size", (int) f.length()).put("duration", mp4[0]);
        return r.put("resolution", mp4[1] > 0 ? mp4[1] + "x" + mp4[2] : "");
    }

    // 1285: answer the size, send the bytes on 8787, then get_file_complete.
    void getFile(Session s, JSONObject r, String path) throws Exception {
        File f = local(path);
        s.waitTransfer();
        if (f == null || !f.isFile()) {
            s.send(r.put("rval", INVALID_PATH));
            return;
        }
        int size = (int) f.length();
        s.send(r.put("size", size));
        s.cancel = false;
        s.transfer = daemon(() -> {
            try (InputStream in = new FileInputStream(f)) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                OutputStream out = s.data.getOutputStream();
                byte[] buf = new byte[65536];
                int sent = 0, n;
                while (!s.cancel && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    md5.update(buf, 0, n);
                    sent += n;
                }
                out.flush();
                if (s.cancel) return;
                log("sent " + path + " (" + sent + " bytes)");
                JSONObject q = new JSONObject().put("bytes sent", sent).put("md5sum", hex(md5.digest()));
                s.send(new JSONObject().put("msg_id", 7).put("type", "get_file_complete").put("param", q));
            } catch (Exception e) {
                log("get " + path + ": " + e);
                if (!s.cancel) s.send(new JSONObject(Map.of("msg_id", 7, "type", "get_file_fail")));
            }
        });
    }

    // 1286: answer, take size bytes from 8787, store them, then put_file_complete.
    void putFile(Session s, JSONObject r, JSONObject m) throws Exception {
        String path = m.optString("param");
        File f = local(path);
        s.waitTransfer();
        if (f == null) {
            s.send(r.put("rval", INVALID_PATH));
            return;
        }
        int size = m.optInt("size");
        String md5sum = m.optString("md5sum");
        s.cancel = false;
        s.send(r);
        s.transfer = daemon(() -> {
            try {
                f.getParentFile().mkdirs();
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                InputStream in = s.data.getInputStream();
                s.data.setSoTimeout(500);
                byte[] buf = new byte[65536];
                int got = 0;
                try (OutputStream out = new FileOutputStream(f)) {
                    while (got < size && !s.cancel) {
                        int n;
                        try {
                            n = in.read(buf, 0, Math.min(buf.length, size - got));
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        if (n < 0) throw new IOException("data connection closed");
                        out.write(buf, 0, n);
                        md5.update(buf, 0, n);
                        got += n;
                    }
                }
                String sum = hex(md5.digest());
                if (s.cancel || (!md5sum.isEmpty() && !md5sum.equalsIgnoreCase(sum))) {
                    f.delete();
                    log("put " + path + (s.cancel ? " cancelled" : " failed: md5 " + sum + " != " + md5sum));
                    if (!s.cancel) s.send(new JSONObject(Map.of("msg_id", 7, "type", "put_file_fail")));
                    return;
                }
                log("stored " + f + " (" + got + " bytes)");
                s.send(new JSONObject(Map.of("msg_id", 7, "type", "put_file_complete")));
            } catch (Exception e) {
                f.delete();
                log("put " + path + ": " + e);
                if (!s.cancel) s.send(new JSONObject(Map.of("msg_id", 7, "type", "put_file_fail")));
            }
        });
    }

    // ---- live stream port ----

    synchronized void rtsp(boolean on) {
        if (on && rtspServer == null) {
            try {
                ServerSocket ss = listen(RTSP_PORT);
                rtspServer = ss;
                daemon(() -> {
                    while (!ss.isClosed()) {
                        try {
                            Socket c = ss.accept();
                            // Accepted clients are only held until closed: nothing is read from
                            // them and no RTSP reply or media is ever sent, unlike an RTSP server,
                            // which answers each request.
                            synchronized (rtspClients) { rtspClients.add(c); }
                        } catch (IOException e) {
                            // closed
                        }
                    }
                });
                log("live stream on rtsp://" + host.getHostAddress() + ":" + RTSP_PORT + "/live");
            } catch (IOException e) {
                log("rtsp: " + e);
            }
        } else if (!on && rtspServer != null) {
            close(rtspServer);
            rtspServer = null;
            synchronized (rtspClients) {
                for (Socket c : rtspClients) close(c);
                rtspClients.clear();
            }
            log("live stream off");
        }
    }

    // ---- card ----

    File setupFile() {
        return new File(card, "SETTING/setup.cfg");
    }

    File local(String remote) {
        if (remote.startsWith("/tmp/fuse_d/")) return new File(card, remote.substring(12));
        if (remote.startsWith("/tmp/fuse_a/")) return new File(work, remote.substring(12));
        return null;
    }

    List<File> recordings(int type) {
        List<File> l = new ArrayList<>();
        if (type < 0 || type >= FOLDERS.length || FOLDERS[type] == null) return l;
        for (File f : list(new File(card, FOLDERS[type]))) {
            if (f.isFile() && f.getName().matches(NAME)) l.add(f);
        }
        return l;
    }

    static List<File> list(File dir) {
        File[] fs = dir.listFiles();
        if (fs == null) return new ArrayList<>();
        Arrays.sort(fs);
        return new ArrayList<>(Arrays.asList(fs));
    }

    long used(File f) {
        if (f.equals(work) || f.getName().equals("dualsave")) return 0;
        if (f.isFile()) return f.length();
        long n = 0;
        for (File c : list(f)) n += used(c);
        return n;
    }

    static void delete(File f) {
        for (File c : list(f)) delete(c);
        f.delete();
    }

    int settingInt(int off) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(setupFile().toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(off);
    }

    void setSettingInt(int off, int v) throws IOException {
        byte[] b = Files.readAllBytes(setupFile().toPath());
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(off, v);
        Files.write(setupFile().toPath(), b);
    }

    // Factory setup.cfg: the AmbaSetting layout, values the setting screens offer for every model
    // (F750Config ranges).
    byte[] factorySetting() {
        ByteBuffer b = ByteBuffer.allocate(516).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(4, 0x10015);                       // cfg_struct_version (speed stamp row shown)
        put(b, 8, 16, model);                       // product_name
        put(b, 24, 16, "SN" + model + "0001");      // serial_number
        put(b, 40, 10, "1.00.01");                  // version
        int[][] ints = {
                {52, 3}, {56, 30}, {60, 2}, {64, 1}, {68, 1}, {72, 1},   // front: FHD, 30 fps, quality, brightness normal, contrast, sharpness
                {76, 3}, {80, 30}, {84, 2}, {88, 1}, {92, 1}, {96, 1},   // rear
                {100, 1}, {104, 2}, {108, 1}, {112, 2},                  // audio_record on, its volume, voice_ment on, volume 2
                {116, 1}, {120, 3},                                      // driving guide on, acceleration sensor normal
                {132, 1}, {136, 1}, {140, 1}, {144, 1}, {148, 1},        // overwrite on
                {152, 3}, {156, 30}, {160, 2}, {164, 3}, {168, 30}, {172, 2}, // parking front/rear resolution, fps, quality
                {176, 3}, {180, 1}, {184, 1}, {196, 3}, {200, 24},       // parking sensor, motion mode, motion normal, 24 h
                {204, 4}, {208, 4}, {212, 1}, {216, 1},                  // 12.0 V, 24.0 V, partition A, security LED 1
                {224, 0x01000203},                                       // driving_guide_version 1.00.02.03
                {372, 0}, {376, 0}, {416, 0},                            // GMT+0, no DST, km/h
                {420, 1}, {424, 30000}, {428, 0}, {436, 1},              // LCD normal, off after 30 s, English, WDR on
                {440, 1}, {452, 1}, {460, 1}, {464, 1}, {468, 0},        // LDWS, sensitivity normal, local_id 1, low-voltage off, sedan
                {472, 1}, {476, 1}, {480, 1}, {484, 1}, {488, 1},        // dual LDWS normal, 60 km/h, FCWS on normal
                {500, 1}, {504, 1}, {508, 0}, {512, 1},                  // LDWS on, HD rows shown, night vision off, speed stamp on
        };
        for (int[] kv : ints) b.putInt(kv[0], kv[1]);
        put(b, 228, 128, "/tmp/fuse_d/SETTING/setup.cfg");  // setting_path
        put(b, 356, 16, String.valueOf(micomVer));          // micom_version
        return b.array();
    }

    static void put(ByteBuffer b, int off, int width, String s) {
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, b.array(), off, Math.min(t.length, width - 1));
    }

    // {duration s, width, height} from moov/mvhd and the video track's tkhd; zeros if not an MP4.
    static int[] mp4Info(File f) {
        int[] info = new int[3];
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long pos = 0, len = r.length();
            while (pos + 8 <= len) {
                r.seek(pos);
                long size = r.readInt() & 0xffffffffL;
                int type = r.readInt(), hdr = 8;
                if (size == 1) {
                    size = r.readLong();
                    hdr = 16;
                } else if (size == 0) {
                    size = len - pos;
                }
                if (size < hdr) break;
                if (type == 0x6d6f6f76 && size < (64 << 20)) {  // "moov"
                    byte[] b = new byte[(int) size - hdr];
                    r.readFully(b);
                    boxes(ByteBuffer.wrap(b), info, null);
                    break;
                }
                pos += size;
            }
        } catch (Exception e) {
            log("mp4 " + f.getName() + ": " + e);
        }
        return info;
    }

    static void boxes(ByteBuffer b, int[] info, int[] trak) {
        while (b.remaining() >= 8) {
            int start = b.position();
            long size = b.getInt() & 0xffffffffL;
            String type = new String(new byte[]{b.get(), b.get(), b.get(), b.get()}, StandardCharsets.US_ASCII);
            int hdr = 8;
            if (size == 1) {
                size = b.getLong();
                hdr = 16;
            } else if (size == 0) {
                size = b.limit() - start;
            }
            if (size < hdr || start + size > b.limit()) return;
            ByteBuffer body = b.duplicate();
            body.limit((int) (start + size)).position(start + hdr);
            body = body.slice();
            if (type.equals("trak")) {
                int[] t = new int[3];
                boxes(body, info, t);
                if (t[2] == 1 && info[1] == 0) {
                    info[1] = t[0];
                    info[2] = t[1];
                }
            } else if (type.equals("mdia")) {
                boxes(body, info, trak);
            } else if (type.equals("mvhd")) {
                boolean v1 = body.get(0) == 1;
                long scale = body.getInt(v1 ? 20 : 12) & 0xffffffffL;
                long dur = v1 ? body.getLong(24) : body.getInt(16) & 0xffffffffL;
                if (scale > 0) info[0] = (int) Math.round((double) dur / scale);
            } else if (type.equals("tkhd") && trak != null) {
                int off = body.get(0) == 1 ? 88 : 76;
                trak[0] = body.getInt(off) >>> 16;
                trak[1] = body.getInt(off + 4) >>> 16;
            } else if (type.equals("hdlr") && trak != null) {
                trak[2] = body.getInt(8) == 0x76696465 ? 1 : 0;  // "vide"
            }
            b.position((int) (start + size));
        }
    }

    // ---- small things ----

    String clock() {
        return CLOCK.format(LocalDateTime.now().plus(Duration.ofMillis(clockOffset)));
    }

    // Speed as the camera shows it, in the unit setup.cfg speed_unit_format names.
    String speed(String kmh) throws IOException {
        int v = (int) Math.round(Double.parseDouble(kmh));
        return settingInt(416) == 1 ? Math.round(v * 0.621371) + " mph" : v + " km/h";
    }

    static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte x : d) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    static void log(String s) {
        System.out.println("[camera] " + s);
    }
}
