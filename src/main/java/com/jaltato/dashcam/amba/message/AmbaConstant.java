/*
 * Holds the shared values of the Amba messaging code: numeric message ids, command strings, socket
 * settings, timeouts, device paths, parameter keys and notification names. AmbaMessage uses the
 * ids to build requests, such as the alive tick, and to give messages readable names in logs.
 */
package com.jaltato.dashcam.amba.message;

public class AmbaConstant {
	// Amba request message Id
	public static final int AMBA_START_SESSION = 0x0101;
	/**
	 * The high byte groups the request ids: 0x01xx for session and viewfinder, 0x02xx for
	 * recording, 0x04xx for media info, 0x05xx for file operations and 0x06xx for Wi-Fi.
	 */
	public static final int AMBA_STOP_SESSION = 0x0102;
	public static final int AMBA_RESETVF = 0x0103;
	public static final int AMBA_STOP_VF = 0x0104;
	
	/**
	 * 0x0201 is 513 and 0x0202 is 514, the decimal values that AmbaMessage.getMessageName prints.
	 */
	public static final int AMBA_RECORD_START = 0x0201;
	public static final int AMBA_RECORD_STOP = 0x0202;
	
	public static final int AMBA_GET_MEDIAINFO = 0x0402;
	public static final int AMBA_WIFI_RESTART = 0x0601;
	public static final int AMBA_SET_WIFI_SETTING = 0x0602;
	public static final int AMBA_GET_WIFI_SETTING = 0x0603;
	// Amba file message Id
	public static final int AMBA_LS = 0x0502;
	/**
	 * The file ids run from 0x0502 to 0x0507 (1282 to 1287); 0x0504 is not defined here.
	 */
	public static final int AMBA_CD = 0x0503;
	public static final int AMBA_GET_FILE = 0x0505;
	public static final int AMBA_PUT_FILE = 0x0506;
	public static final int AMBA_CANCEL_FILE_XFER = 0x0507;
	
	
	/**
	 * Unlike the other ids, this one is a single byte (8), so it stays distinct from the 0x08xx
	 * range below.
	 */
	public static final int AMBA_BURNIN_FW = 0x08;
	
	/**
	 * Value 7 is the id that getMessageName reports as AMBA_NOTIFICATION.
	 */
	public static final int AMBA_NOTIFICATION = 0x07;
	

	// Amba TW message Id
	public static final int AMBA_TW_SET_STATUS = 0x0801;
	/**
	 * The ids from here to AMBA_TW_WIFI_RESTART run from 0x0802 to 0x0808, which is 2050 to 2056.
	 */
	public static final int AMBA_TW_GET_STATUS = 0x0802;
	public static final int AMBA_TW_ALIVE_TICK = 0x0803;
	public static final int AMBA_TW_APP_CONNECT = 0x0804;
	public static final int AMBA_TW_APP_DISCONNECT = 0x0805;
	public static final int AMBA_TW_APP_SWITCH_TO_MAIN = 0x0806;
	public static final int AMBA_TW_APP_SWITCH_TO_SUB = 0x0807;
	public static final int AMBA_TW_WIFI_RESTART = 0x0808;
	
	// Amba Command
	public static final String STATUS_DEVICE = "device";
	public static final String STATUS_GPS = "gps";
	public static final String STATUS_SYSTEM = "system";
	public static final String STATUS_SPACE = "space";
	
	/**
	 * Strings ending in ';' are command heads that take an argument after the separator, in the
	 * same form as the complete "rtsp;on" below.
	 */
	public static final String STATUS_FILELIST_PREFIX = "filelist;";
	public static final String STATUS_DELFILE_PREFIX = "delfile_index;";
	public static final String STATUS_SET_TIME = "set_time;";
	public static final String STATUS_WIFI_INFO = "wifi_info";
	public static final String STATUS_WIFI_PREFIX = "wifi_set;";
	
	public static final String STATUS_FORMAT = "format";
	
	public static final String STATUS_LIVEVIEW = "liveview";
	public static final String STATUS_CHANNEL_REAR = "preview_rear";
	public static final String STATUS_CHANNEL_FRONT = "preview_front";
	/**
	 * Each on/off pair shares a head and changes only the text after ';'.
	 */
	public static final String STATUS_RTSP_ON = "rtsp;on";
	public static final String STATUS_RTSP_OFF = "rtsp;off";
	
	public static final String STATUS_CONFIG_INIT = "cfg_init";
	public static final String STATUS_CONFIG_SET = "cfg_set;";
	
	public static final String STATUS_COPY_DUALSAVE = "ds_copy";
	public static final String STATUS_DELETE_DUALSAVE = "ds_del";
	
	public static final String STATUS_VOICE_REC_ON = "voice_rec;on";
	public static final String STATUS_VOICE_REC_OFF = "voice_rec;off";
	public static final String STATUS_GPS_RESET = "gps_reset";
	public static final String STATUS_BURN_FW = "fwup";
	
	// Socket Info
	public static final int AMBA_COMMAND_PORT = 7878;
	/**
	 * The data port is separate from the command port, 8787 against 7878.
	 */
	public static final int AMBA_DATA_PORT = 8787;
	/**
	 * 3 × 1000 gives 3000 milliseconds.
	 */
	public static final int CONNECT_TIMEOUT_MSEC = (3 * 1000);
	
	// Amba Request Message Timeout
	public static final int TIMEOUT_MINUTES_NORMAL = 2;
	/**
	 * These timeouts are in minutes (2, 5, 10), unlike the fixed 20-second response timeout in
	 * AmbaMessage.
	 */
	public static final int TIMEOUT_MINUTES_MEDIUM = 5;
	public static final int TIMEOUT_MINUTES_LONG = 10;
	
	// Params
	public static final String PARAM_LIST_COUNT = "list_cnt";
  	public static final String PARAM_CHECKSUM = "md5sum";
    public static final String PARAM_BYTES_SENT = "bytes sent";
    public static final String PARAM_RESETVF_NONE_FORCE = "none_force";
    
    
    // Ranges
    public static final int MEMORY_DOWNLOAD_THRESHOULD = (1024 * 1024); // 1 MiB
    /**
     * The 1 MiB threshold above is 1024 × 1024 = 1,048,576 bytes.
     */
    public static final int DOWNLOADER_FREE_SPACE_MULTIPLIER = 5;
    
    // Firmware Update
    public static final String FIRMWARE_UPLOAD_ROOT = "/tmp/fuse_d/SETTING/";
	
    // Configuration Files
    public static final String FILELIST_PATH = "/tmp/fuse_a/list.txt";
    
    /**
     * Configuration is written under /tmp/fuse_a but read from the SETTING directory under
     * /tmp/fuse_d, so the two paths differ.
     */
    public static final String CONFIG_PATH_FOR_WRITE = "/tmp/fuse_a/__tmp_setup.cfg";
    /**
     * This is in the same directory as FIRMWARE_UPLOAD_ROOT.
     */
    public static final String CONFIG_PATH_FOR_READ = "/tmp/fuse_d/SETTING/setup.cfg";
    
    // Unsolicited Notfications
    public static final String NOTIFICATION_SHUTDOWN = "shutdown";
    /**
     * The notification names are plain strings; the file-transfer ones come in fail/complete pairs
     * for get and put.
     */
    public static final String NOTIFICATION_REAR_CAM_DISCONNECTION = "rear_cam_discon";
    public static final String NOTIFICATION_GET_FILE_FAIL = "get_file_fail";
    public static final String NOTIFICATION_PUT_FILE_FAIL = "put_file_fail";
    public static final String NOTIFICATION_FILE_COMPLETE = "get_file_complete";
    public static final String NOTIFICATION_PUT_FILE_COMPLETE = "put_file_complete";
    
    /**
     * "size" is the key for a download's size in a response.
     */
    public static final String RES_DOWNLOAD_KEY_SIZE = "size";
}
