/*
 * Feeds a ChunkQueue from the drive's sync connection. The stream is opened lazily on the first
 * readChunk through openFileStream with the pump's offset, so the start position is applied there
 * and seek always reports false. readChunk returns -1 when stopped or when no stream could be
 * opened, and StreamPump treats that as the end of data.
 */
package com.privilia.mobile.android.zerodrive.streaming;

import android.os.NetworkOnMainThreadException;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

import java.io.IOException;
import java.io.InputStream;

public class DriveStreamReader extends StreamPump {

    private InputStream stream;
    private AbstractDriveSync connection;

    public DriveStreamReader(ChunkQueue queue, DriveFile file, long offset) {
        super(queue, file, offset);
    }

    @Override
    int readChunk(byte[] buffer, int offset, int size) throws IOException {
        int bytesRead = -1;

        if (!stopped) {
            openStream();

            if (stream != null) {
                bytesRead = stream.read(buffer, offset, size);
            }
        }

        return bytesRead;
    }

    private void openStream() {
        if (stream == null) {
            Drive drive = file.getDrive();
            if (drive != null) {
                connection = drive.getSyncState();
                stream = connection.openFileStream(file, offset);
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();

        if (connection != null) {
            connection.cancel();
        }

        closeStream();
    }

    @Override
    boolean seek(long pos) {
        return false;
    }

    @Override
    void closeStream() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {

        } catch (NetworkOnMainThreadException e1) {

        } catch (Exception e2) {

        }

        stream = null;
    }
}
