/*
 * Writes one HTTP response onto an accepted socket: a header block for the requested range, then
 * the bytes of each chunk taken from the ChunkQueue in order. run polls the queue every 500 ms
 * while it is empty. It stops when cancel is called, a write fails, or the queue is finished and
 * empty, and then closes the socket's output stream. isFinished is true before run starts and
 * again once it returns.
 */
package com.privilia.mobile.android.zerodrive.streaming;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpResponder implements Runnable {

    private Socket socket;
    private OutputStream output;

    private ChunkQueue queue;
    private long fileSize;
    private long rangeStart;
    private String mimeType;
    private SimpleDateFormat dateFormat;

    protected volatile boolean cancelled = false;
    /**
     * Starts true so a responder that has not run yet reports finished.
     */
    private volatile boolean finished = true;

    private ConnectionListener listener;

    private StringBuilder headerBuffer = new StringBuilder();

    public HttpResponder(ChunkQueue queue, DriveFile fileSource, Socket socket, long rangeStart) {
        this.queue = queue;
        this.socket = socket;

        dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        fileSize = fileSource.getModifiedTime();
        this.rangeStart = rangeStart;
        this.mimeType = StorageUtils.getMimeType(fileSource.getTitle());
        // Titles without a known MIME type fall back to a generic binary type.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }

        // If this fails, output stays null and writeHeaders writes nothing.
        try {
            output = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        finished = false;

        writeHeaders(output, rangeStart, fileSize);

        // Each pass sends one chunk; cancelled is checked again before and after waiting because
        // cancel is called from another thread.
        while (true) {
            if(cancelled) {
                break;
            }

            while (queue.isEmpty()) {
                if(cancelled) {
                    break;
                }

                if (queue.isFinished()) {
                    break;
                }

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
            }

            if(cancelled) {
                break;
            }

            // nothing left to send once the producer has finished
            if (queue.isEmpty()) {
                break;
            }

            DataChunk chunk = queue.take();

            byte[] bytes = chunk.getBytes();

            try {
                output.write(bytes, 0, chunk.getLength());
                output.flush();
            } catch (IOException e) {
                // A failed write, such as after the client closes the connection, ends the loop on
                // the next check.
                cancelled = true;
            }
        }

        try {
            if(output != null) { output.close(); }
        } catch (IOException e) {

        }

        finished = true;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * start > 0 gives 206 Partial Content with a Content-Range header; otherwise the status is 200
     * OK. The parameter named firstBytePos receives fileSize from run. For example, fileSize 1000
     * and start 100 give Content-Length 900 and Content-Range bytes 100-999/1000; start 0 gives
     * Content-Length 1000 and no Content-Range.
     */
    private void writeHeaders(OutputStream outputStream, long start, long firstBytePos) {
        if(cancelled || outputStream == null) {
            return;
        }

        // Autoflush is on, so each println is flushed to the socket.
        PrintWriter pw = new PrintWriter(outputStream, true);

        String the_date = dateFormat.format(new Date());

        if (start > 0L) {
            writeLine(pw, "HTTP/1.1 206 Partial Content");
        }
        else {
            writeLine(pw, "HTTP/1.1 200 OK");
        }

        writeHeader(pw, "Accept-Ranges", "bytes");
        writeHeader(pw, "Content-Type", this.mimeType);
        writeHeader(pw, "Last-Modified", the_date);
        writeHeader(pw, "Date", the_date);
        writeHeader(pw, "Content-Transfer-Encoding", "binary");

        // cut off requested range and file size (last byte position + 1)
        long len = firstBytePos - start;
        writeHeader(pw, "Content-Length", String.valueOf(len));

        // an example of the ranges; fs = file size:
        // Content-Range: bytes 0-0/fs
        // Content-Range: bytes 0-99/fs
        // Content-Range: bytes 100-199/fs
        // Content-Range: bytes 344064-345991/fs
        if (start > 0L) {
            writeHeader(pw, "Content-Range",
                    "bytes " + start + "-" + (firstBytePos - 1) + "/" + firstBytePos);
        }
        writeHeader(pw, "X-Content-Type-Options", "nosniff");
        writeHeader(pw, "Server", "zd v1.0");

        // The empty line ends the header block; run sends the body bytes after it.
        writeLine(pw, "");
    }

    private void writeLine(PrintWriter pw, String line) {
        pw.println(line);
    }

    private void writeHeader(PrintWriter pw, String header, String value) {

        // headerBuffer is reused for every header, so it is reset first; a null name or value is
        // left out.
        headerBuffer.setLength(0);

        if (header != null) {
            headerBuffer.append(header);
            headerBuffer.append(": ");
        }

        if (value != null) {
            headerBuffer.append(value);
        }

        pw.println(headerBuffer.toString());
    }

}
