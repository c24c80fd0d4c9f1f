/*
 * Holds the latest status snapshot received from the device, with one object per status kind. put
 * picks the kind from the type string and parses the message into an immutable Device, Space,
 * System, WifiInfo, Gps or LiveView, replacing any earlier object of that kind; unknown kinds are
 * only logged. Each field stays null until a message of its kind arrives, and the fields are
 * package-private, so only same-package code reads them.
 */
package com.jaltato.dashcam.amba.core;

import com.jaltato.dashcam.amba.message.AmbaJsonMessage;
import com.jaltato.dashcam.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmbaRemoteStatus {
    private static final String TAG = "AmbaRemoteStatus";

    AmbaRemoteStatus.Device device;
    AmbaRemoteStatus.Space space;
    AmbaRemoteStatus.System system;
    AmbaRemoteStatus.WifiInfo wifiInfo;
    AmbaRemoteStatus.Gps gps;
    AmbaRemoteStatus.LiveView liveView;

    public static class LiveView {
        public final boolean micEnabled;
        public final String rec;
        public final String gps;
        public final String speed;
        public final String voltage;
        public final String time;

        public LiveView(AmbaJsonMessage msg) {
            // Only the exact string on counts as enabled; any other value, including null, means
            // off.
            micEnabled = "on".equals(msg.getStringParam("mic"));
            rec = msg.getStringParam("rec_status");
            gps = msg.getStringParam("gps");
            speed = msg.getStringParam("speed");
            voltage = msg.getStringParam("voltage");
            time = msg.getStringParam("date_time");
        }
    }

    public static class Gps {
        public enum Connection { Connecting, Connected, Disconnected }
        public enum Sensitivity { Strong, Medium, Weak }

        public final AmbaRemoteStatus.Gps.Connection connection;
        public final AmbaRemoteStatus.Gps.Sensitivity sensitivity;
        public final String time;
        public final String speed;
        public final String altitude;
        public final String hdop;

        public Gps(AmbaJsonMessage msg) {
            // connected and connecting map directly and failed maps to Disconnected. Any other
            // value, including null, falls back to Connecting.
            String conn = msg.getStringParam("conn");
            if ("connected".equals(conn)) {
                connection = AmbaRemoteStatus.Gps.Connection.Connected;
            } else if ("connecting".equals(conn)) {
                connection = AmbaRemoteStatus.Gps.Connection.Connecting;
            } else if ("failed".equals(conn)) {
                connection = AmbaRemoteStatus.Gps.Connection.Disconnected;
            } else {
                connection = AmbaRemoteStatus.Gps.Connection.Connecting;
            }

            this.time = msg.getStringParam("time");
            this.speed = msg.getStringParam("speed");
            this.altitude = msg.getStringParam("altitude");
            this.hdop = msg.getStringParam("hdop");

            String sens = msg.getStringParam("sens");
            // Sensitivity defaults to Medium for anything other than strong or weak, including
            // null.
            if ("strong".equals(sens)) {
                sensitivity = AmbaRemoteStatus.Gps.Sensitivity.Strong;
            } else if ("weak".equals(sens)) {
                sensitivity = AmbaRemoteStatus.Gps.Sensitivity.Weak;
            } else {
                sensitivity = AmbaRemoteStatus.Gps.Sensitivity.Medium;
            }
        }
    }

    public static class WifiInfo {
        public final String ssid;
        public final String password;

        public WifiInfo(AmbaJsonMessage msg) {
            ssid = msg.getStringParam("ssid");
            password = msg.getStringParam("password");
        }
    }

    public static class System {
        public final String power;
        public final String recStatus;
        public final boolean sdcardInserted;
        public final boolean rtspOn;
        public final String[] languages;

        public System(AmbaJsonMessage msg) {
            // power is read from the key normal, not from a key named power.
            power = msg.getStringParam("normal");
            this.recStatus = msg.getStringParam("rec_status");
            sdcardInserted = "inserted".equals(msg.getStringParam("sdcard"));
            rtspOn = "on".equals(msg.getStringParam("rtsp"));

            JSONObject json = msg.getJsonParam();

            String[] array = null;
            try {
                // If getJSONArray throws, because the lang key is missing or json is null, array
                // stays null and the fallback below is used. A failure inside the loop keeps the
                // partly filled array instead.
                JSONArray arrayJson = json.getJSONArray("lang");
                int length = arrayJson.length();
                array = new String[length];
                for (int ii = 0; ii < length; ii++) {
                    array[ii] = arrayJson.getString(ii);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (array == null) {
                // The fallback has five entries, with empty strings at indexes 2 and 3.
                array = new String[]{"en", "fr", "", "", "es"};
            }
            languages = array;
            Logger.v(TAG, "Langs: [" + languages.length + "] " + languages);
        }
    }

    public static class Space {
        public final int freeKb;
        public final int totalKb;

        public Space(AmbaJsonMessage msg) {
            freeKb = msg.getIntParam("free");
            totalKb = msg.getIntParam("total");
        }
    }

    public static class Device {
        public final boolean front;
        public final String liveViewUrl;
        public final int micomVersion;
        public final int channelCount;

        public Device(AmbaJsonMessage msg) {
            liveViewUrl = msg.getStringParam("liveview_url");
            this.micomVersion = msg.getIntParam("micom_ver");
            channelCount = msg.getIntParam("channel_num");

            // A single-channel device always counts as front. Otherwise front is true only when
            // preview_ch is exactly preview_front.
            if (channelCount == 1) {
                front = true;
            } else {
                front = "preview_front".equals(msg.getStringParam("preview_ch"));
            }
        }
    }

    /**
     * Each call replaces the whole object for that kind, so a later message overwrites all earlier
     * values of that kind rather than merging with them.
     */
    void put(String type, AmbaJsonMessage msg) {
        if ("device".equals(type)) {
            device = new AmbaRemoteStatus.Device(msg);
        } else if ("space".equals(type)) {
            space = new AmbaRemoteStatus.Space(msg);
        } else if ("system".equals(type)) {
            system = new AmbaRemoteStatus.System(msg);
        } else if ("wifi_info".equals(type)) {
            wifiInfo = new AmbaRemoteStatus.WifiInfo(msg);
        } else if ("gps".equals(type)) {
            gps = new AmbaRemoteStatus.Gps(msg);
        } else if ("liveview".equals(type)) {
            liveView = new AmbaRemoteStatus.LiveView(msg);
        } else {
            Logger.e(TAG, "Is this a bug?? No type: " + type);
        }
    }
}
