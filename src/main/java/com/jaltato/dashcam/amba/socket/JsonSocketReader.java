package com.jaltato.dashcam.amba.socket;

import com.jaltato.dashcam.amba.message.AmbaJsonMessage;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonSocketReader extends SocketReader {
	private static final String TAG = "JsonSocketReader";

	public JsonSocketReader(InputStream stream, JsonSocketReaderListener listener) {
		super(stream, listener);
	}
	
	public interface JsonSocketReaderListener extends SocketReaderListener {
		void onAmbaMessage(AmbaJsonMessage message);
	}
	
	@Override
	protected void onBytesRead(byte[] buffer, int read) {
		String str;
		try {
			str = new String(buffer, 0, read, "UTF-8");
			parseString(str);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private void parseString(String str) {
		//Split concatenated JSON objects
		int index = str.indexOf("}{") + 1;
		if (index > 0) {
			String str2 = str.substring(0, index);
			parseJson(str2);
			String str3 = str.substring(index);
			parseString(str3);
		} else {
			parseJson(str);
		}
	}

	private void parseJson(String str) {
		final AmbaJsonMessage msg;
		try {
			JSONObject json = new JSONObject(str);
			msg = new AmbaJsonMessage(json);
            // Messages with id 0x803 are dropped and never reach the listener.
            if (msg.getId() == 0x803){
                return;
            }
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					((JsonSocketReaderListener)listener).onAmbaMessage(msg);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON is reported as an error and no message is delivered.
			onErrorOccurred(e);
		}
	}
}
