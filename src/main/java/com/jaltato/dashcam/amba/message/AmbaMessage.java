/*
 * Builds outgoing requests as a key/value map, which toJsonData turns into UTF-8 JSON, and tracks
 * each request after it is sent. setToken stores the session token stamped into later requests and
 * prebuilds the alive-tick bytes. markSendTime starts the 20-second clock that isExpired checks.
 * runResponseBlock records the reply and passes it to the callback. The getters read through
 * getString and getInt, which AmbaJsonMessage overrides so that it reads parsed replies instead of
 * the map.
 */
package com.jaltato.dashcam.amba.message;

import com.jaltato.dashcam.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AmbaMessage {
	
	private static final String TAG = AmbaMessage.class.getSimpleName();
	
	// Same token for all the outgoing messages
	public static final String KEY_TOKEN = "token";
	// Individual messages denoted by message Id
	public static final String KEY_MSG_ID = "msg_id";
	// Success/Failure value from DashCam is stored in "rval"
	public static final String KEY_RETVAL = "rval";
	// For request message that require a response, "type" is the string to compare the response type with
	public static final String KEY_TYPE = "type"; // response message 고유값
	// Data to be sent to DashCam
	public static final String KEY_PARAM = "param";
	
	// Is set via setToken
	protected static int s_token;
	
	/**
	 * Used by monitoring DashCam connection. Set with setToken.
	 */
	protected static byte[] s_tickMessageBytes;
	
	/**
	 * Time in milliseconds after sending an Amba message to an expire the outstanding flag.
	 */
	private static final int AMBA_REQUEST_RESPONSE_TIMEOUT_MILLIS = 20 * 1000;
	
	/**
	 * Stays null until markSendTime runs; isExpired reads it with no null check, so markSendTime
	 * must come first whenever expiration is on.
	 */
	protected Date sentOn = null;
	/**
	 * Filled by runResponseBlock before the callback runs.
	 */
	protected AmbaJsonMessage response = null;
	private AmbaResponseBlock responseBlock = null;
	private boolean expires = true;
	/**
	 * Set to false for messages that are received frequently from DashCam. When false, this message's timeout
	 * will not be extended by other messages received from DashCam.
	 * 
	 * Defaults to true.
	 */
	protected boolean extendsTimeout = true;
	
	/**
	 * Stays null when the protected constructor is used; in that case the base getString and
	 * getInt catch the resulting exception and fall back to "" and 0.
	 */
	private HashMap<String, Object> map = null;

	/**
	 * Used by AmbaJsonMessage, which keeps its own JSONObject in place of the map.
	 */
	protected AmbaMessage() {
		  // Nothing
	}

	/**
	 * The token is copied when the message is built, so a message built before setToken keeps the
	 * old value.
	 */
	public AmbaMessage(int msgId) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(KEY_MSG_ID, msgId);
		map.put(KEY_TOKEN, s_token);
		this.map = map;
	}
	
	public AmbaMessage(int msgId, String param) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(KEY_MSG_ID, msgId);
		map.put(KEY_TOKEN, s_token);
		map.put(KEY_PARAM, param);
		this.map = map;
	}
	
	/**
	 * s_token is assigned before the tick message is built, so the tick carries the new token; a
	 * token of 0 or less clears the tick bytes.
	 */
	public static void setToken(int token) {
		s_token = token;
		
		if (token > 0) {
			AmbaMessage tickMsg = new AmbaMessage(AmbaConstant.AMBA_TW_ALIVE_TICK);
			s_tickMessageBytes = tickMsg.toJsonData();
		} else {
			s_tickMessageBytes = null;
		}
	}
	
	/**
	 * Returns null until setToken has been given a positive token.
	 */
	public static byte[] getTickMessageBytes() {
		return s_tickMessageBytes;
	}
	
	public void setResponseBlock(AmbaResponseBlock responseBlock) {
		this.responseBlock = responseBlock;
	}
	
	/**
	 * The reply is stored even when no block is set, so it stays available after a logged no-op.
	 */
	public void runResponseBlock(AmbaJsonMessage responseMessage) {
		response = responseMessage;
		if (null == responseBlock) {
			Logger.v(TAG, "Response block is null for response: " + responseMessage);
		} else {
			Logger.v(TAG, "Running response block for: " + responseMessage);
			responseBlock.onResponse(responseMessage);
		}
	}
	
	public void setExpiration(boolean expires) {
		this.expires = expires;
	}
	
	/**
	 * Example: a message sent 25 s ago gives diff 25000, which is over 20000, so it has expired;
	 * one sent 15 s ago has not.
	 */
	public boolean isExpired() {
		if (!expires) {
			return false;
		}
		
		Date now = new Date();
		long diff = now.getTime() - sentOn.getTime();
		return ((int)diff > AMBA_REQUEST_RESPONSE_TIMEOUT_MILLIS);
	}
	
	public void markSendTime() {
		sentOn = new Date();
	}
	
	public boolean doesExtendTimeout() {
		return extendsTimeout;
	}
	
	public void setExtendsTimeout(boolean extendsTimeout) {
		this.extendsTimeout = extendsTimeout;
	}
	
	/**
	 * putAll replaces existing keys, including msg_id and token.
	 */
	public void addProperties(HashMap<String, Object> properties) {
		map.putAll(properties);
	}
	
	public int getId() {
		return getInt(KEY_MSG_ID);
	}
	
	public int getRetVal() {
		return getInt(KEY_RETVAL);
	}
	
	public String getType() {
		return getString(KEY_TYPE);
	}
	
	/**
	 * When the param was stored as a String by the two-argument constructor, the Integer cast
	 * fails and this returns 0.
	 */
	public int getIntParam() {
		return getInt(KEY_PARAM);
	}
	
	public String getStringParam() {
		return getString(KEY_PARAM);
	}
	
	@Override
	public String toString() {
		StringBuilder sBuilder = new StringBuilder();
		
		sBuilder.append(getMessageName());
		
		int rval = getRetVal();
		sBuilder.append(" rval:");
		sBuilder.append(rval);
		
		// This can't be null here, because getString turns a missing key into "".
		String param = getStringParam();
		if (!param.isEmpty()) {
			sBuilder.append(" param:");
			sBuilder.append(param);
		}
		
		String type = getType();
		if (!type.isEmpty()) {
			sBuilder.append(" type:");
			sBuilder.append(type);
		}
		
		if (!doesExtendTimeout()) {
			sBuilder.append(" Not extending timeout");
		}
		
		return sBuilder.toString();
	}

	/**
	 * A missing key gives null, which becomes "", and a non-String value throws
	 * ClassCastException, which is swallowed and also gives "".
	 */
	public String getString(String key) {
		String value = "";
		
		try {
			value = (String) map.get(key);
			if (value == null) {
				value = "";
			}
		} catch (Exception e) {

		}
		return value;
	}

	/**
	 * A missing key fails when null is unboxed, so this returns 0, the same result as a real 0.
	 */
	public int getInt(String key) {
		int value = 0;
		
		try {
			value = (Integer) map.get(key);
		} catch (Exception e) {

		}
		return value;
	}
	
	/**
	 * The fallback returns the two bytes of "{}".
	 */
	public final byte[] toJsonData() {
		JSONObject json = new JSONObject(map);
		try {
			return json.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new byte[] {'{', '}'};
		}
	}
	
	/**
	 * The decimal in each name equals its hex id, for example 0x0101 = 257; an unknown id such as
	 * 0x0401 prints as "MsgId(1025)".
	 */
	protected String getMessageName() {
		String name;
		int msgId = getId();
		
		if (AmbaConstant.AMBA_NOTIFICATION == msgId) {
			name = "AMBA_NOTIFICATION(7)";
		} else if (AmbaConstant.AMBA_START_SESSION == msgId) {
			name = "AMBA_START_SESSION(257)";
		} else if (AmbaConstant.AMBA_STOP_SESSION == msgId) {
			name = "AMBA_STOP_SESSION(258)";
		} else if (AmbaConstant.AMBA_RESETVF == msgId) {
			name = "AMBA_RESETVF(259)";
		} else if (AmbaConstant.AMBA_STOP_VF == msgId) {
			name = "AMBA_STOP_VF(260)";
		} else if (AmbaConstant.AMBA_RECORD_START == msgId) {
			name = "AMBA_RECORD_START(513)";
		} else if (AmbaConstant.AMBA_RECORD_STOP == msgId) {
			name = "AMBA_RECORD_STOP(514)";
		} else if (AmbaConstant.AMBA_GET_MEDIAINFO == msgId) {
			name = "AMBA_GET_MEDIAINFO(1026)";
		} else if (AmbaConstant.AMBA_WIFI_RESTART == msgId) {
			name = "AMBA_WIFI_RESTART(1537)";
		} else if (AmbaConstant.AMBA_SET_WIFI_SETTING == msgId) {
			name = "AMBA_SET_WIFI_SETTING(1538)";
		} else if (AmbaConstant.AMBA_GET_WIFI_SETTING == msgId) {
			name = "AMBA_GET_WIFI_SETTING(1539)";
		} else if (AmbaConstant.AMBA_LS == msgId) {
			name = "AMBA_LS(1282)";
		} else if (AmbaConstant.AMBA_CD == msgId) {
			name = "AMBA_CD(1283)";
		} else if (AmbaConstant.AMBA_GET_FILE == msgId) {
			name = "AMBA_GET_FILE(1285)";
		} else if (AmbaConstant.AMBA_PUT_FILE == msgId) {
			name = "AMBA_PUT_FILE(1286)";
		} else if (AmbaConstant.AMBA_CANCEL_FILE_XFER == msgId) {
			name = "AMBA_CANCEL_FILE_XFER(1287)";
		} else if (AmbaConstant.AMBA_BURNIN_FW == msgId) {
			name = "AMBA_BURNIN_FW(8)";
		} else if (AmbaConstant.AMBA_TW_SET_STATUS == msgId) {
			name = "AMBA_TW_SET_STATUS(2049)";
		} else if (AmbaConstant.AMBA_TW_GET_STATUS == msgId) {
			name = "AMBA_TW_GET_STATUS(2050)";
		} else if (AmbaConstant.AMBA_TW_ALIVE_TICK == msgId) {
			name = "AMBA_TW_ALIVE_TICK(2051)";
		} else if (AmbaConstant.AMBA_TW_APP_CONNECT == msgId) {
			name = "AMBA_TW_APP_CONNECT(2052)";
		} else if (AmbaConstant.AMBA_TW_APP_DISCONNECT == msgId) {
			name = "AMBA_TW_APP_DISCONNECT(2053)";
		} else if (AmbaConstant.AMBA_TW_APP_SWITCH_TO_MAIN == msgId) {
			name = "AMBA_TW_APP_SWITCH_TO_MAIN(2054)";
		} else if (AmbaConstant.AMBA_TW_APP_SWITCH_TO_SUB == msgId) {
			name = "AMBA_TW_APP_SWITCH_TO_SUB(2055)";
		} else if (AmbaConstant.AMBA_TW_WIFI_RESTART == msgId) {
			name = "AMBA_TW_WIFI_RESTART(2056)";
		} else {
			name= "MsgId(" + msgId + ")";
		}
		
		return name;
	}
	
	/**
	 * Called from runResponseBlock with the matched reply.
	 */
	public interface AmbaResponseBlock {
		void onResponse(AmbaJsonMessage response);
	}
}
