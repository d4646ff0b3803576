/*
 * Serves one DriveFile over a client socket using two worker threads that share a ChunkQueue: an
 * HttpResponder that is given the socket, and a StreamPump reader chosen by the drive's type.
 * serve resets the queue and the copied headers, takes the starting byte offset from the Range
 * header, passes that same offset to both workers and starts them. stop detaches this object from
 * both workers, cancels them, waits for them to wind down, then drops them and empties the queue.
 * running marks the span between serve and stop, and stop does nothing unless it is set.
 */
package com.privilia.mobile.android.zerodrive.streaming;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

import java.net.Socket;
import java.util.HashMap;

public class MediaStreamer implements ConnectionListener, StreamPump.StreamCallback
{
    private ConnectionListener listener;
    private HttpResponder fetcher;
    private StreamPump sender;
    
    private Socket socket;
    private HashMap<String, String> headers = new HashMap<String, String>();
    /**
     * Queue handed to both workers; it is cleared at the start of serve and at the end of stop, so
     * no chunks carry over from one stream to the next.
     */
    private ChunkQueue fileHelper = new ChunkQueue();
    
    /**
     * Set only after both threads have started, so calling stop before serve, or calling stop
     * twice, does nothing.
     */
    private boolean running = false;
    
    /**
     * Only a header keyed exactly "Range" counts, and the key match is case-sensitive.
     * "bytes=500-999" gives 500, and so does "bytes=500". A value without "bytes=" gives 0.
     * "bytes=-500" leaves an empty number, so the start stays 0.
     */
    private long parseRangeStart(HashMap<String, String> headers)
    {
        long start = 0;

        for(String key : headers.keySet())
        {
            if("Range".equals(key))
            {
                String range = headers.get(key);

                int bytesIndex = range.indexOf("bytes=");

                if(bytesIndex >= 0)
                {
                    int b = range.indexOf("-");

                    if(b == bytesIndex + "bytes=".length())
                        start = 0;
                    else if(b >= bytesIndex)
                        start = Long.parseLong(range.substring(bytesIndex + "bytes=".length(), b));
                    else
                        start = Long.parseLong(range.substring(bytesIndex + "bytes=".length()));

                    break;
                }
            }
        }

        return start;
    }
    
    /**
     * Type 101 gets an SmbStreamReader and every other type gets a DriveStreamReader; both receive
     * the shared queue and the same start offset as the responder.
     */
    private StreamPump createSender(ChunkQueue queue, DriveFile file, long start)
    {
        StreamPump sender;

        switch(file.getDrive().getType())
        {
            case 101:
                sender = new SmbStreamReader(queue, file, start);
                break;

            default:
                sender = new DriveStreamReader(queue, file, start);
                break;
        }

        return sender;
    }

    public void stop()
    {
        if(running)
        {
            running = false;

            if(sender != null)
            {
                // Callback and listener are cleared before cancelling, so the workers no longer
                // report back to this object while it tears down.
                sender.setCallback(null);
                sender.cancel();
            }

            if(fetcher != null)
            {
                fetcher.setListener(null);
                fetcher.cancel();
            }
            
            // Polls every 200 ms, first until the reader reports ready and then until the
            // responder reports finished; this blocks the calling thread, and an interrupt is
            // swallowed and the loop keeps going.
            if(sender != null) while(!sender.isReady())
            {
                try
                {    
                    Thread.sleep(200);
                }
                catch(InterruptedException ex)
                { }
            }
            
            if(fetcher != null) while(!fetcher.isFinished())
            {
                try
                {    
                    Thread.sleep(200);
                }
                catch(InterruptedException ex)
                { }
            }

            // Runs only after both waits above return, so the queue is emptied once neither worker
            // still reports activity.
            sender = null;
            fetcher = null;
            fileHelper.clear();
        }
    }
    
    public void serve(DriveFile entry, Socket socket, HashMap<String, String> headers)
    {
        fileHelper.clear();
        this.socket = socket;
        // The field holds a copy, but the Range start and the reader's headers below are taken
        // from the caller's map, which the parameter shadows.
        this.headers.clear();
        this.headers.putAll(headers);

        long start = parseRangeStart(headers);

        // Example: a Range of "bytes=500-999" gives start 500 to both the responder and the
        // reader, so both begin at the same byte.
        fetcher = new HttpResponder(fileHelper, entry, socket, start);
        fetcher.setListener(this);

        sender = createSender(fileHelper, entry, start);
        sender.setHeaders(headers);    
        sender.setCallback(this);

        new Thread(fetcher).start();
        new Thread(sender).start();

        running = true;
    }
    
    public void setListener(ConnectionListener listener)
    {
        this.listener = listener;
    }

}
