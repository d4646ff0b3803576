/*
 * Streams one POST request body to a URL and reads back the text response. Calls must go open,
 * then writeBody any number of times, then readResponse. The connected flag gates the last two, so
 * they do nothing before a successful open. open fixes the body length up front, so the bytes
 * written in total must match it. Errors are absorbed: open returns false, writeBody prints the
 * stack trace, and readResponse returns null.
 */
package com.privilia.mobile.android.zerodrive.sync.mega;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUploader {
    private HttpURLConnection connection = null;
    private BufferedOutputStream output = null;
    /**
     * Set only once open has obtained the output stream, and cleared after a response is read in
     * full.
     */
    private boolean connected;

    public String readResponse() {
        String response = null;
        if (connected) {
            InputStream inputStream = null;
            try {
                // Flushing and closing the body stream completes the request before the response
                // is requested.
                output.flush();
                output.close();
                connection.getResponseCode();
                connection.getResponseMessage();

                inputStream = connection.getInputStream();
                BufferedInputStream bIn = new BufferedInputStream(inputStream);
                BufferedReader reader = new BufferedReader(new InputStreamReader(bIn));

                StringBuilder sb = new StringBuilder();
                String line;
                while((line = reader.readLine()) != null) {
                    // Each line is given a trailing "\n", so a non-empty response ends with a
                    // newline, and any CR LF line endings come back as LF.
                    sb.append(line).append("\n");
                }

                reader.close();
                response = sb.toString();
                connected = false;
            } catch (IOException ex) {
                // no-op
            } finally {
                if (inputStream!=null) {
                    try { inputStream.close(); } catch (IOException ex) { }
                }
                // The connection is dropped whether or not the read succeeded, so an uploader is
                // good for one request per open.
                if (connection!=null) { connection.disconnect(); }
            }
        }
        return response;
    }

    public void writeBody(byte[] ary) {
        if (connected) {
            try {
                output.write(ary);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public boolean open(String uploadUrl, long length) {
        try {
            URL url = new URL(uploadUrl);
            connection =  (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Fixed-length streaming sends the body without holding all of it in memory, and the
            // total written must equal length; for example, open(url, 1000) followed by two
            // 500-byte writeBody calls.
            connection.setFixedLengthStreamingMode(length);

            OutputStream outStream = connection.getOutputStream();
            output = new BufferedOutputStream(outStream);

            connected = true;
        } catch (IOException ignore) {
            if (connection!=null) { connection.disconnect(); }
        }
        return connected;
    }
}
