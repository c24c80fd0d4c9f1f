/*
 * Streams a local file to the socket in chunks of up to 64 KiB, but only when the base writer has
 * no bytes of its own to send. It posts upload progress and end-of-file to a
 * BinarySocketWriterListener. appendFile sets the stream and resets the counters under lock,
 * readBytes falls back to the file, and writeBytes counts what was sent.
 */
package com.jaltato.dashcam.amba.socket;

import com.jaltato.dashcam.util.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BinarySocketWriter extends SocketWriter {
	private static final String TAG = "BinarySocketWriter";
	private static final int FILE_BUFFER_SIZE = 65536;

	private BufferedInputStream fileInputStream;
	byte[] fileBuffer = null;
    int totalBytes;
    int uploadedBytes;

	public BinarySocketWriter(OutputStream stream, SocketWriterListener listener) {
		super(stream, listener);
	}
	
	public interface BinarySocketWriterListener extends SocketWriterListener {
		void onProgress(int current, int total);
		void onUploadFinish();
	}

	/**
	 * Opens the file before taking the lock. A new file closes and replaces any current one and
	 * restarts the count. Returns false if opening fails.
	 */
	public boolean appendFile(String filename, int totalBytes) {
		try {
			FileInputStream fis = new FileInputStream(filename);
			BufferedInputStream bis = new BufferedInputStream(fis);
			synchronized (lock) {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
				fileInputStream = bis;
                this.totalBytes = totalBytes;
                this.uploadedBytes = 0;
            }
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Closing and nulling the stream makes the next read find no file, so no end-of-file is
	 * reported.
	 */
	public void cancelUploading() {
		synchronized (lock) {
			if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fileInputStream = null;
            }
		}
	}

	@Override
	protected byte[] readBytes() {
		byte[] bufferToWrite = super.readBytes();
		if (bufferToWrite != null)
			return bufferToWrite;
		return readFromFile();
	}

	/**
	 * When the read fills the buffer, the shared buffer itself is returned, so its contents change
	 * on the next read; a short read is copied into an array of exact size. Example: 70,000 bytes
	 * may come as 65,536 and then 4,464, after which read returns -1 and end-of-file is reported.
	 */
	private byte[] readFromFile() {
		//If we don't even know what file to transfer
		//don't attempt to read
		if (fileInputStream == null)
			return null;

		//Initialize the file buffer if we need to
		if (fileBuffer == null)
			fileBuffer = new byte[FILE_BUFFER_SIZE];
		byte[] bytes = fileBuffer;

		//prevent changes on another thread
		BufferedInputStream bis = fileInputStream;

		//Read from the file
		try {
	        int read = bis.read(fileBuffer, 0, FILE_BUFFER_SIZE);
            if (read <= 0) {
                Logger.e(TAG, "read() returned: " + read + ". EOF?");
                reportEOF();
                bis.close();
                fileInputStream = null;
                return null;
            } else if (read != FILE_BUFFER_SIZE) {
                bytes = new byte[read];
                System.arraycopy(fileBuffer, 0, bytes, 0, read);
            }
			Logger.v(TAG, "Read :" + bytes.length + " bytes");
			return bytes;
		} catch (Exception e) {
			Logger.e(TAG, "Error Reading from file: " + e);
			fileInputStream = null;
			try {
				bis.close();
			} catch (IOException ignored) {
			}
			reportError(e);
		}
		return null;
	}

    /**
     * The counts are copied to final locals so each posted report carries the values as of this
     * write.
     */
    @Override
    protected void writeBytes(byte[] bytes) throws IOException {
        super.writeBytes(bytes);
        uploadedBytes += bytes.length;
        final int finalUploadedBytes = uploadedBytes;
        final int finalTotalBytes = totalBytes;

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                getListener().onProgress(finalUploadedBytes, finalTotalBytes);
            }
        });
    }

    protected void reportEOF() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				getListener().onUploadFinish();
			}
		});
    }

	private BinarySocketWriterListener getListener() {
		return (BinarySocketWriterListener)this.listener;
	}
}
