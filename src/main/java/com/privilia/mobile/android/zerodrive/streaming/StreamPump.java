/*
 * Producer side of the streaming pipeline. run reads fixed-size chunks through the subclass's
 * readChunk and puts copies into the ChunkQueue until end of data, cancel or an I/O error.
 * Subclasses supply seek, readChunk and closeStream, and run seeks to offset once before the first
 * read. On every exit path, run closes the stream and marks the queue finished so the consumer can
 * drain it and stop.
 */
package com.privilia.mobile.android.zerodrive.streaming;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

public abstract class StreamPump implements Runnable {

    public interface StreamCallback {

    }

    private StreamCallback callback;

    private ChunkQueue queue;

    protected volatile boolean stopped = false;

    /**
     * False only while run is working; true before it starts and after it finishes.
     */
    private volatile boolean ready = true;

    protected DriveFile file;

    protected long offset;

    private SimpleDateFormat dateFormat;

    /**
     * Default is 64 KiB; the four-argument constructor replaces it only with a positive size, so 0
     * keeps 65,536.
     */
    private int bufferSize = 64 * 1024;

    private HashMap<String, String> headers = new HashMap<>();

    public StreamPump(ChunkQueue queue, DriveFile file, long offset) {
        this(queue, file, offset, 64*1024);
    }

    public StreamPump(ChunkQueue queue, DriveFile file, long offset, int bufferSize) {
        this.queue = queue;
        this.file = file;
        this.offset = offset;
        dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        if (bufferSize > 0) {
            this.bufferSize = bufferSize;
        }
    }

    public void setCallback(StreamCallback callback) {
        this.callback = callback;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers.clear();
        this.headers.putAll(headers);
    }

    abstract boolean seek(long pos);
    abstract int readChunk(byte [] buffer, int offset, int size) throws IOException;
    abstract void closeStream();

    public boolean isReady() {
        return ready;
    }

    @Override
    public void run() {
        // A pump cancelled before run starts does nothing and does not mark the queue finished.
        if (!stopped) {
            ready = false;
            if(offset > 0) {
                // The seek result is not checked; DriveStreamReader returns false here and applies
                // offset when it opens the stream instead.
                seek(offset);
            }

            byte[] dataBuffer = new byte[bufferSize];
            int bytesRead = 0;

            try {
                while (!stopped) {
                    // wait until the consumer drains the queue, re-checking the stop flag
                    if (queue.isFull()) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }

                    bytesRead = readChunk(dataBuffer, 0, dataBuffer.length);
                    if (bytesRead == -1) {
                        queue.setFinished(true);
                        break;
                    }

                    // A zero-byte read queues nothing, and the loop reads again.
                    if(bytesRead != 0) {
                        if (!stopped) {
                            queue.put(new DataChunk(dataBuffer, bytesRead));
                        }
                        else {
                            break;
                        }
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            closeStream();

            // Set here as well because the IOException and cancel paths skip the setFinished
            // above.
            queue.setFinished(true);
            ready = true;
        }
    }

    /**
     * Only raises the flag, so a readChunk already in progress completes first; subclasses
     * override this to also close their stream.
     */
    public void cancel() {
        stopped = true;
    }

}
