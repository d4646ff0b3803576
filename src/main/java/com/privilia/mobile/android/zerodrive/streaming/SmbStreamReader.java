/*
 * Feeds a ChunkQueue from a file on an SMB share through jcifs, reading 128 KiB per chunk. seek or
 * the first readChunk opens the file lazily and read-only as an SmbRandomAccessFile. It uses the
 * drive's credentials and a URL built by SmbSync.fileUrl from the drive's album id, artist id and
 * the file name. If opening fails, the error is printed and smbFile stays null, so readChunk
 * returns -1 and the pump ends the stream.
 */
package com.privilia.mobile.android.zerodrive.streaming;

import android.os.NetworkOnMainThreadException;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.lan.SmbSync;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

public class SmbStreamReader extends StreamPump {

    private SmbRandomAccessFile smbFile;

    public SmbStreamReader(ChunkQueue queue, DriveFile file, long offset) {
        super(queue, file, offset, 128 * 1024);
    }

    @Override
    int readChunk(byte[] buffer, int offset, int size) throws IOException {
        int bytesRead = -1;

        if (!stopped) {
            openSmbFile();

            if (smbFile != null) {
                bytesRead = smbFile.read(buffer, offset, size);
            }
        }

        return bytesRead;
    }

    private void openSmbFile() {
        if (smbFile == null) {
            Drive drive = file.getDrive();
            if (drive != null) {
                NtlmPasswordAuthentication auth = SmbSync.getCredentials(drive);
                try {
                    String filePath = SmbSync.fileUrl(drive.getAlbumId(), drive.getArtistId(), file.getName());
                    SmbFile sharedFile = SmbSync.openSmbFile(drive, filePath, auth, false);
                    smbFile = new SmbRandomAccessFile(sharedFile, "r");
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (SmbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the file right after setting stopped, so later reads return -1 and seeks return false
     * without reopening.
     */
    @Override
    public void cancel() {
        super.cancel();

        closeStream();
    }

    /**
     * Unlike DriveStreamReader, seeking works here: StreamPump calls it with its offset before the
     * first read, so an offset of 500000 makes the first chunk start at byte 500000. Returns false
     * when stopped, when the file cannot be opened, or when the seek fails.
     */
    @Override
    boolean seek(long pos) {
        boolean success = false;

        if(!stopped) {
            openSmbFile();

            if(smbFile != null) {
                try {
                    smbFile.seek(pos);
                    success = true;
                }
                catch (SmbException e) {
                }
            }
        }

        return success;
    }

    @Override
    void closeStream() {
        try {
            if(smbFile != null) {
                smbFile.close();
            }
        }
        catch (SmbException | NetworkOnMainThreadException e1) {

        }

        smbFile = null;
    }
}
