/*
 * Serves the current DriveFile over HTTP on the loopback interface. start binds a ServerSocket to
 * a system-chosen port. run, on its own thread, accepts connections, reads each request's header
 * lines and hands the file, socket and headers to the MediaStreamer, which is stopped first so
 * that only the newest connection is served. Callers set the file with setCurrentFile after start
 * and launch run on a thread when isStopped is true. clearFile and stop end the current dispatch,
 * and a connection arriving with no current file is closed at once.
 */
package com.privilia.mobile.android.zerodrive.streaming;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class HttpServer implements ConnectionListener, Runnable {

    private boolean stopped = true;
    /**
     * Port reported by getPort until a socket is bound; start binds port 0, so the system picks
     * the actual port.
     */
    private int port = 999;

    private ServerSocket serverSocket;

    private DriveFile currentFile;


    private MediaStreamer dispatcher = new MediaStreamer();


    /**
     * The millisecond timestamp segment differs between calls, so two URLs for the same name
     * differ.
     */
    public static final String buildUrl(int port, String urlPath) {
        // e.g. http://127.0.0.1:<port>/<timestamp>/<name>
        return String.format("http://%s:%d/%d/%s", "127.0.0.1", port, System.currentTimeMillis(), urlPath);
    }

    /**
     * Reads lines until an empty line or end of stream, splits each on colons and spaces, and
     * keeps the first two tokens. "Range: bytes=100-" maps Range to bytes=100-, and the request
     * line "GET /a HTTP/1.1" maps GET to /a. A value containing spaces keeps only its first word,
     * and a read error returns what was collected so far.
     */
    private HashMap<String, String> parseHeaders(BufferedReader in) {
        HashMap headers = new HashMap();
        boolean finished = false;

        try {
            // readLine waits for the request, so a request still in transit is not read as empty.
            while(!finished) {
                String line = in.readLine();
                if(TextUtils.isEmpty(line)) {
                    finished = true;
                }
                else {
                    StringTokenizer st = new StringTokenizer(line, ": ");
                    String name = null;
                    String value = null;
                    if(st.hasMoreTokens()) {
                        name = st.nextToken();
                        if(st.hasMoreTokens()) {
                            value = st.nextToken();
                        }
                    }
                    if(name != null && value != null) {
                        headers.put(name, value);
                    }
                }
            }
        } catch (IOException e) {
        }

        return headers;
    }

    public String buildUrl(String urlPath) {
        return buildUrl(getPort(), urlPath);
    }

    /**
     * Closing the socket makes a blocked accept in run throw; the loop then ends because stopped
     * is true.
     */
    public void stop() {
        stopped = true;

        try {
            if(serverSocket != null) {
                serverSocket.close();
            }

            serverSocket = null;
        }
        catch (IOException e) {

        }

        clearFile();
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setCurrentFile(DriveFile file) {
        this.currentFile = file;
    }

    public void clearFile() {
        currentFile = null;
        dispatcher.stop();
    }

    public void updateFile(DriveFile file) {
        if(currentFile != file) {
            currentFile = file;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public int getPort() {
        int port = this.port;

        if(serverSocket != null) {
            port = serverSocket.getLocalPort();
        }

        return port;
    }

    public void start() {
        // Binds only once. A bind failure leaves serverSocket null, and run then exits at once.
        if(serverSocket == null) {
            try {
                serverSocket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            } catch (UnknownHostException e) {
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void run() {
        // Requires start to have bound serverSocket first; a stop before this thread runs ends it.
        ServerSocket server = serverSocket;
        stopped = false;
        dispatcher.setListener(this);

        while(!stopped && server != null && !server.isClosed()) {
            try {
                Socket socket = server.accept();

                // With no file to serve, the connection is closed without a response.
                if(currentFile == null) {
                    socket.close();
                }
                else {
                    // Stop the previous dispatch before reading the new request, so each new
                    // connection replaces the earlier stream.
                    dispatcher.stop();

                    HashMap headers;
                    try {
                        headers = parseHeaders(new BufferedReader(new InputStreamReader(socket.getInputStream())));
                    } catch (IOException e) {
                        socket.close();
                        throw e;
                    }

                    //send current file
                    DriveFile file = currentFile;
                    if (file != null) {
                        dispatcher.serve(file, socket, headers);
                    }
                    else {
                        socket.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // On exit, stop any dispatch and mark the server stopped so the next isStopped check leads
        // to a new thread.
        dispatcher.stop();
        stopped = true;
    }
}
