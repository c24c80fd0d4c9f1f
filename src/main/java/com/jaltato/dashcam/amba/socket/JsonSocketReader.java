package com.jaltato.dashcam.amba.socket;

import com.jaltato.dashcam.amba.message.AmbaConstant;
import com.jaltato.dashcam.amba.message.AmbaJsonMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonSocketReader extends SocketReader {
	private static final String TAG = "JsonSocketReader";
	// Bytes of a message still arriving: a read can end inside a message, even inside a character.
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public JsonSocketReader(InputStream stream, JsonSocketReaderListener listener) {
		super(stream, listener);
	}
	
	public interface JsonSocketReaderListener extends SocketReaderListener {
		void onAmbaMessage(AmbaJsonMessage message);
	}
	
	@Override
	protected void onBytesRead(byte[] buffer, int read) {
		pending.write(buffer, 0, read);
		byte[] bytes = pending.toByteArray();
		int end = wholeObjectsLength(bytes);
		pending.reset();
		pending.write(bytes, end, bytes.length - end);
		if (end == 0) {
			return;
		}
		try {
			parseString(new String(bytes, 0, end, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The length of the leading whole top-level objects; braces inside strings do not count. A
	 * stray closing brace ends a run too, so malformed input still reaches parseJson.
	 */
	private static int wholeObjectsLength(byte[] bytes) {
		int depth = 0, end = 0;
		boolean inString = false;
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			if (inString) {
				if (b == '\\') {
					i++;
				} else if (b == '"') {
					inString = false;
				}
			} else if (b == '"') {
				inString = true;
			} else if (b == '{') {
				depth++;
			} else if (b == '}' && --depth <= 0) {
				depth = 0;
				end = i + 1;
			}
		}
		return end;
	}
	
	private void parseString(String str) {
		//Split concatenated JSON objects
		int index = str.indexOf("}{") + 1;
		if (index > 0) {
			parseJson(str.substring(0, index));
			parseString(str.substring(index));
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
            if (msg.getId() == AmbaConstant.AMBA_TW_ALIVE_TICK){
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
