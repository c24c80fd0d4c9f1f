/*
 * Holds the app-wide constants for talking to the camera: the ports and request queue size, the
 * remote file-system paths, the stream URL formats, the numeric message IDs and parameter keys of
 * the command protocol, and the error codes. Nested holder classes group the constants by topic,
 * and only AmbarellaMessage.hasData carries any logic. Every member is static, so nothing here
 * needs an instance or a particular order of calls.
 */
package com.jaltato.dashcam.common;

/**
 * Global constants
 */
public class Definition {
	public static final String DEFAULT_TAG = "MachLink2";
	
	public static final int AMBA_REQUEST_QUEUE_SIZE = 20;
	/**
	 * The command port and the data port are separate values whose digits are the same but
	 * reversed, so check which constant a connection uses when editing either one.
	 */
	public static final int AMBA_COMMAND_PORT = 7878;
	public static final int AMBA_DATA_PORT = 8787;
	
	public static final String EXTRA_SHOW_SHUTDOWN_POPUP = "show_shutdown_popup";
	public static final String EXTRA_SHUTDOWN_REASON = "extra_shutdown_reason";
	
	public static final int AUTO_SHUTDOWN_MIN = 2;
	
	public static class PathInfo {
		public static final String AMBA_BB_ROOT = "/tmp";
	}
	
	public static final String LIVEVIEW_URL_FORMAT = "rtsp://%s/live";

	public static final String VIDEO_VIEW_URL_FORMAT = "rtsp://%s%s";

	/**
	 * Width in density-independent pixels. RuntimeEnv.init converts it to real pixels for the
	 * slide menu, e.g. 305 dip at density 2.0 gives 610.
	 */
	public static final int LEFT_MENU_OPEN_WIDTH_IN_DIP = 305;
	
	/**
	 * Three remote roots under /tmp. The file list and the config upload path below sit under
	 * fuse_a, while the config is read from under fuse_d.
	 */
	public static final String REMOTE_ROOT_D = "/tmp/fuse_d";
	
	public static final String REMOTE_ROOT_G = "/tmp/fuse_g";
	
	public static final String REMOTE_ROOT_A = "/tmp/fuse_a";
	
	/**
	 * Resolves to "/tmp/fuse_a/list.txt".
	 */
	public static final String REMOTE_FILELIST_PATH = REMOTE_ROOT_A + "/list.txt";

	/**
	 * The config is read from "/tmp/fuse_d/SETTING/setup.cfg" but written to
	 * "/tmp/fuse_a/__tmp_setup.cfg". Get and put use different paths, so changing one does not
	 * move the other.
	 */
	public static final String REMOTE_CONFIG_GET_PATH = REMOTE_ROOT_D + "/SETTING/setup.cfg";

	public static final String REMOTE_CONFIG_PUT_PATH = REMOTE_ROOT_A + "/__tmp_setup.cfg";
	
	/**
	 * Folder names, one per recording type. Each begins with a slash so it can be appended
	 * directly to a root path or passed as the path argument of VIDEO_VIEW_URL_FORMAT.
	 */
	public static class Path {
		public static final String DRIVE_REC      = "/cont_rec";
		public static final String DRIVE_EVENT    = "/evt_rec";
		public static final String PARKING_MOTION = "/motion_rec";
		public static final String PARKING_EVENT  = "/parking_rec";
		public static final String MANUAL_REC     = "/manual_rec";
		public static final String DUALSAVE       = "/dualsave";
	}
	
	/**
	 * Integer identifiers, one per screen. They must stay distinct because callers tell screens
	 * apart by value. The sequence skips 14.
	 */
	public static class FragmentTag {
		public static final int DRIVE_REC      = 1;
		public static final int DRIVE_EVENT    = 2;
		public static final int PARKING_MOTION = 3;
		public static final int PARKING_EVENT  = 4;
		public static final int MANUAL_REC     = 5;
		public static final int MANAGE_MEM     = 6;
		public static final int MANAGE_DUALSAVE= 7;
		public static final int BBOX_SETTING   = 8;
		public static final int WIFI_SETTING   = 9;
		public static final int APP_INFO       = 10;
		public static final int BBOX_INFO      = 11;
		public static final int GPS_INFO       = 12;
		public static final int MANAGE_PHOTO   = 13;
		public static final int DOWNLOADS      = 15;
		public static final int FIRMWARE       = 16;
		public static final int PARKING_VIDEO  = 17;
	}
	
	/**
	 * Message IDs carried in protocol requests. IDs in the same group share their high byte
	 * (0x01xx, 0x05xx, 0x06xx, 0x08xx), so a new ID should keep to its group's prefix.
	 */
	public static class AmbarellaMessage {
		public static final int AMBA_GET_MEDIAINFO   = 0x0402;
		
		public static final int AMBA_START_SESSION   = 0x0101;
		public static final int AMBA_STOP_SESSION    = 0x0102;
		public static final int AMBA_RESETVF         = 0x0103;
		public static final int AMBA_STOP_VF         = 0x0104;
		
		@Deprecated
		public static final int AMBA_RECORD_START    = 0x0201;
		public static final int AMBA_RECORD_STOP     = 0x0202;
		
		public static final int AMBA_LS              = 0x0502;
		public static final int AMBA_CD              = 0x0503;
		public static final int AMBA_GET_FILE        = 0x0505;
		public static final int AMBA_PUT_FILE        = 0x0506;
		public static final int AMBA_CANCEL_FILE_XFER= 0x0507;

		public static final int AMBA_SET_WIFI_SETTING= 0x0602;
		public static final int AMBA_GET_WIFI_SETTING= 0x0603;
		public static final int AMBA_GET_WIFI_STATUS = 0x0606;
		
		/**
		 * Has data in unsolicited notification
		 */
		public static boolean hasData(int msgId) {
			// Only AMBA_GET_FILE returns true. Every other ID, including AMBA_PUT_FILE and unknown
			// values, falls through to false, so a new message that brings data with its
			// notification needs a case here.
			switch (msgId) {
			case AMBA_GET_FILE:
				return true;
			}
			return false;
		}
		
		/*
		 * Unsolicited notification
		 */
		public static final int AMBA_NOTIFICATION = 0x0007;
		
		/*
		 * TW Customized
		 */
		public static final int TW_GET_STATUS        = 0x0802;
		/**
		 * TW_SET_STATUS is numerically below TW_GET_STATUS even though it is listed after it. The
		 * values, not the listing order, identify each command.
		 */
		public static final int TW_SET_STATUS        = 0x0801;
		public static final int TW_ALIVE_TICK        = 0x0803;
		public static final int TW_APP_CONNECT       = 0x0804;
		public static final int TW_APP_DISCONNECT    = 0x0805;
		public static final int TW_APP_SWITCH_TO_MAIN= 0x0806;
		public static final int TW_APP_SWITCH_TO_SUB = 0x0807;
		public static final int TW_WIFI_RESTART      = 0x0808;

		/*
		 * Ambarella parameter keys
		 */
		public static class Param {
			/**
			 * Parameter names sent in requests. They must match the expected spelling exactly,
			 * including underscores such as "cfg_set".
			 */
			public static final String CFG_SET       = "cfg_set";
			public static final String CFG_INIT      = "cfg_init";
			public static final String SPACE         = "space";
			public static final String DS_COPY       = "ds_copy";
			public static final String DS_DEL        = "ds_del";
			public static final String DEVICE        = "device";
			public static final String MANUAL_REC    = "manual_rec";
			public static final String LIVEVIEW      = "liveview";
			public static final String PREVIEW_FRONT = "preview_front";
			public static final String PREVIEW_REAR  = "preview_rear";
			public static final String VOICE_REC     = "voice_rec";
			public static final String GPS_RESET     = "gps_reset";
			public static final String GPS           = "gps";
			public static final String SYSTEM        = "system";
			public static final String DEFILE_INDEX  = "defile_index";
			public static final String FORMAT        = "format";
			public static final String WIFI_SET      = "wifi_set";
			public static final String WIFI_INFO     = "wifi_info";
			
			public static final String NONE_FORCE	 = "none_force";
		}
	}
	
	public static class NotificationType {
		public static final String GET_FILE_COMPLETE = "get_file_complete";
	}
	
	public static class ErrorCode {
		/**
		 * NO_ERROR is 0, the Network group runs from -100 to -106 and the Amba group from -1 to
		 * -40. The groups never overlap, so one int can carry a code from any of them.
		 */
		public static final int NO_ERROR                       = 0;
		
		public static class Network {
			public static final int NET_IO_ERROR               = -100;	// Network I/O error
			public static final int JSON_ERROR                 = -101;	// Unknown JSON package
			public static final int NOTIFY_NOT_RECEIVED        = -102;	// Notification not received
			public static final int SOCKET_TIMEOUT             = -103;	// Socket timeout
			public static final int TICK_NOT_RESPOND           = -104;	// Tick timeout
			public static final int NOT_ENOUGH_FREE_SPACE      = -105;	// Free space is not enough to process request
			public static final int DATA_NOT_RECEIVED          = -106;	// No data received for unsolicited notification
		}
		
		public static class Amba {
			public static final int TOKEN_LOCKED               = -1;	// Token already locked
			public static final int UNKNOWN_ERROR              = -2;	// Unknown Error
			public static final int SESSION_START_FAIL         = -3;	// Start session failed
			public static final int INVALID_TOKEN              = -4;	// Invalid token
			public static final int REACH_MAX_CLNT             = -5;	// Reach max client
			public static final int FOUND_NO_MATCH_CLNT        = -6;	// Found no match client
			public static final int JSON_PACKAGE_ERROR         = -7;	// Json package error
			public static final int JSON_PACKAGE_TIMEOUT       = -8;	// Json package timeout
			public static final int JSON_SYNTAX_ERROR          = -9;	// Json syntax error
			public static final int MQ_SENDING_ERROR           = -10;
			public static final int MQ_RECEIVING_ERROR         = -11;
			public static final int CONFIG_NOT_EXIST           = -12;
			public static final int INVALID_OPTION_VALUE       = -13;
			public static final int INVALID_OPERATION          = -14;
			public static final int OPERATION_MISMATCH         = -15;
			public static final int HDMI_INSERTED              = -16;
			public static final int NO_MORE_SPACE              = -17;
			public static final int CARD_PROTECTED             = -18;
			public static final int NO_MORE_MEMORY             = -19;
			public static final int PIV_NOT_ALLOWED            = -20;
			public static final int SYSTEM_BUSY                = -21;
			public static final int APP_NOT_READY              = -22;
			public static final int OPERATION_UNSUPPORTED      = -23;
			public static final int INVALID_TYPE               = -24;
			public static final int INVALID_PARAM              = -25;
			public static final int INVALID_PATH               = -26;
			/**
			 * Placeholders that keep the numbering contiguous down to -40. They carry no meaning
			 * in this file.
			 */
			public static final int RESERVED0                  = -27;
			public static final int RESERVED1                  = -28;
			public static final int RESERVED2                  = -29;
			public static final int RESERVED3                  = -30;
			public static final int RESERVED4                  = -31;
			public static final int RESERVED5                  = -32;
			public static final int RESERVED6                  = -33;
			public static final int RESERVED7                  = -34;
			public static final int RESERVED8                  = -35;
			public static final int RESERVED9                  = -36;
			public static final int RESERVED10                 = -37;
			public static final int RESERVED11                 = -38;
			public static final int RESERVED12                 = -39;
			public static final int RESERVED13                 = -40;
		}
	}
}
