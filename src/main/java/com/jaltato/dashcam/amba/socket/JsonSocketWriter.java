/*
 * Limits keep-alive tick messages to one every four seconds and posts each reported tick to a
 * JsonSocketWriterListener.
 */
package com.jaltato.dashcam.amba.socket;

import com.jaltato.dashcam.amba.message.AmbaMessage;
import com.jaltato.dashcam.util.Logger;

import java.io.OutputStream;

public class JsonSocketWriter extends SocketWriter {
	private static final String TAG = "JsonSocketWriter";
	private static final long TICK_INTERVAL_MILLIS = 4000;

	/**
	 * Starts at 0, so the first request yields a tick at once.
	 */
	private long tickTime;
	
	public JsonSocketWriter(OutputStream stream, SocketWriterListener listener) {
		super(stream, listener);
	}

	public interface JsonSocketWriterListener extends SocketWriterListener {
		void onTick();
	}

	/**
	 * Returns null until 4000 ms have passed since the last tick; for example, asked 2500 ms after
	 * a tick, it returns null.
	 */
	@Override
	protected byte[] getTickMessageBytes() {
		long now = System.currentTimeMillis();
		long elapsed = now - tickTime;
		if (elapsed < TICK_INTERVAL_MILLIS) {
		    Logger.v(TAG, "getTickMessageBytes(), Elapsed time = " + elapsed);
			return null;
		}
		
		tickTime = now;
		
		byte[] bytes = AmbaMessage.getTickMessageBytes();
		try {
			Logger.v(TAG, "tick=" + new String(bytes, "utf-8") + " time=" + now);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bytes;
	}

	/**
	 * Restarting the interval delays the next tick by a full 4000 ms.
	 */
	public void extendTimeout() {
	    tickTime = System.currentTimeMillis();
    }

	@Override
	protected void reportTick() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				getListener().onTick();
			}
		});
	}
	
	private JsonSocketWriterListener getListener() {
		return (JsonSocketWriterListener)this.listener;
	}
}
