/*
 * A background thread sends queued byte arrays in FIFO order to an output stream: appendMessage
 * adds a message and wakes the thread, which takes messages under the shared lock and writes them
 * outside it. When nothing arrives within five seconds, a subclass can supply a tick message
 * through getTickMessageBytes and is told through reportTick; the base class supplies none. close
 * clears the loop flag and wakes the thread so it can stop. An InterruptedException or IOException
 * ends the thread and is posted to the listener on the AmbaConnection handler.
 */
package com.jaltato.dashcam.amba.socket;

import android.os.Handler;

import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class SocketWriter extends Thread
{
    private static final String TAG = SocketWriter.class.getSimpleName();

    /**
     * The longest wait for a new message, and so the gap between ticks when the queue stays empty.
     */
    private static final int WAIT_INTERVAL_MILLIS = 5000;

    protected final OutputStream stream;
    protected final SocketWriterListener listener;
    /**
     * Guarded by lock; every read or change, readBytes included, must happen inside synchronized
     * (lock).
     */
    protected ArrayList<byte[]> messages;
    protected Object lock;

    private boolean loop;

    public interface SocketWriterListener
    {
        void onErrorOccurred(Exception e);
    }

    public SocketWriter(OutputStream stream, SocketWriterListener listener)
    {
        messages = new ArrayList<>();
        lock = new Object();
        this.stream = stream;
        this.listener = listener;
    }

    protected Handler getHandler()
    {
        return AmbaConnection.getInstance()
                .getHandler();
    }

    /**
     * Safe to call from any thread; notify wakes the writer if it is waiting on an empty queue.
     */
    public void appendMessage(byte[] bytes)
    {
        synchronized (lock)
        {
            messages.add(bytes);
            lock.notify();
        }
    }

    /**
     * A message taken just after the wake-up is still written before the loop ends.
     */
    public void close()
    {
        loop = false;

        synchronized (lock)
        {
            lock.notify();
        }
    }

    @Override
    public void run()
    {
        try
        {
            loop = true;
            while (loop)
            {
                byte[] bytes = null;

                synchronized (lock)
                {
                    // Checked again under the lock so that a close made before the lock was taken
                    // exits without waiting.
                    if (!loop)
                    {
                        break;
                    }

                    bytes = readBytes();

                    // TODO: What if close() is called between ---- >> Wait begins >> to ---- << Wait ends << ?
                    if (bytes == null)
                    {
                        Logger.v(TAG, "---- >> Wait begins >>");
                        // wait releases the lock while it waits, so appendMessage can add a
                        // message; it returns on notify, on a timeout or on a spurious wakeup.
                        lock.wait(WAIT_INTERVAL_MILLIS);
                        Logger.v(TAG, "---- << Wait ends   <<");

                        // TODO: Apply optimization here to remove successive tick messages
                        if (messages.size() > 0)
                            bytes = messages.remove(0);
                    }
                }

                // Still null means the queue stayed empty through the wait, because of a timeout
                // or a wake-up from close.
                if (bytes == null)
                {
                    // This means you didn't get a write signal
                    // i.e., there's no message to write
                    // we can interpret this message as a tick signal
                    // and proceed with registered handler

                    bytes = getTickMessageBytes();

                    if (bytes != null)
                    {
                        reportTick();
                    }
                }

                // The write happens outside the lock, so a slow socket does not block
                // appendMessage.
                if (bytes != null)
                    writeBytes(bytes);
            }
        }
        catch (final InterruptedException e)
        {
            e.printStackTrace();
            reportError(e);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            reportError(e);
        }

        Logger.i(TAG, "SocketWriter thread is exiting");
    }

    protected byte[] getTickMessageBytes()
    {
        return null;
    }

    /**
     * Precondition: the caller holds lock. Returns null on an empty queue, otherwise the oldest
     * message.
     */
    protected byte[] readBytes()
    {
        if (messages.size() == 0)
        {
            return null;
        }

        return messages.remove(0);
    }

    protected void reportTick()
    {
        Logger.e(TAG, "reportTick should not be called. This should be overridden");
    }

    protected void reportError(final Exception e)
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

    protected void writeBytes(byte[] bytes) throws IOException
    {
        Logger.v(TAG, "<< Writing " + bytes.length + " bytes.");
        stream.write(bytes);
    }
}
