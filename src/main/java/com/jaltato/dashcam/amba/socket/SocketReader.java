package com.jaltato.dashcam.amba.socket;

import android.os.Handler;

import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.util.Logger;

import java.io.InputStream;

/**
 * Reads the stream on its own thread and passes each chunk to onBytesRead(). Errors reach the
 * listener through the AmbaConnection handler.
 */
public class SocketReader extends Thread
{
    private static final String TAG = SocketReader.class.getSimpleName();

    // Is this large enough?
    private static final int RECVBUF_SIZE = 64 * 1024 + 1024;

    protected final InputStream stream;

    protected SocketReaderListener listener;

    private volatile boolean loop = true;

    public SocketReader(InputStream stream, SocketReaderListener listener)
    {
        this.stream = stream;
        this.listener = listener;
    }

    protected Handler getHandler()
    {
        return AmbaConnection.getInstance()
                .getHandler();
    }

    public interface SocketReaderListener
    {
        // Notify UI or main thread
        // Run in Ambarella event pump thread
        void onErrorOccurred(Exception e);
    }

    /**
     * Only the first len bytes are valid. buf is reused by the next read, so bytes needed later
     * must be copied.
     */
    protected void onBytesRead(byte[] buf,
                            int len)
    {

    }

    @Override
    public void run()
    {
        byte[] buf = new byte[RECVBUF_SIZE];

        loop = true;

        while (loop)
        {
            try
            {
                // If you can read, read as much as you can.
                //   - Do not worry about message boundary; subclasses
                //     handle the bytes as they arrive.

                int len = stream.read(buf, 0, RECVBUF_SIZE);

                // Non-positive value means I won't be able to read it
                if (len > 0)
                {
                    onBytesRead(buf, len);
                }
                else
                {
                    // End of stream (-1) ends the loop after this pass without notifying the
                    // listener.
                    close();
                    Logger.v(TAG, "InputStream.read() returned " + len + " Is this possible?");
                }
            }
            catch (final Exception e)
            {
                loop = false;
                Logger.w(TAG, "Exiting on Error:" + e);
                onErrorOccurred(e);
            }
        }
    }



    protected void onErrorOccurred(final Exception e)
    {
        getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onErrorOccurred(e);
            }
        });
    }

    /**
     * Only clears the flag. A read() that is blocked keeps the thread alive until it returns or
     * throws.
     */
    public void close()
    {
        loop = false;
    }
}
