/*
 * Gives one readable source for a media item, either a plain local file tied to a DriveFile or a
 * single entry inside a zip archive, and reads its whole content into memory. The constructor
 * chosen sets fromZip, and readContent uses that flag to pick readZipEntry or readFile. Both hand
 * their open stream to readStream, which fills a byte array and returns null on a read error.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import com.privilia.mobile.android.zerodrive.data.DriveFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipFile;

public class FileSource {
    private boolean fromZip;
    private File file;
    private String fileName;
    private String entryName;
    private String zipEntryPath;
    private DriveFile driveFile;

    /**
     * Zip-entry source: file is the archive, entryName is the displayed name and entryPath is the
     * path looked up inside the archive; driveFile stays null.
     */
    public FileSource(File file, String entryName, String entryPath) {
        this.file = file;
        this.fileName = file.getName();
        this.entryName = entryName;
        this.zipEntryPath = entryPath;
        this.fromZip = true;
    }

    /**
     * Plain-file source: file is the local copy read by readFile, while entryName and zipEntryPath
     * stay null.
     */
    public FileSource(DriveFile driveFile, File file) {
        this.driveFile = driveFile;
        this.file = file;
        this.fileName = file.getName();
        this.fromZip = false;
    }

    /**
     * Starts with an array sized to the file length and copies 512-byte chunks into it, growing
     * the array when a chunk would overflow; only zip reads are trimmed to the bytes actually
     * read. Example: a 1000-byte archive holding a 3000-byte entry grows to 2000 at position 1000,
     * to 4000 at 2000, and is trimmed to 3000 at the end.
     */
    private byte[] readStream(InputStream inputStream) {
        BufferedInputStream bufferedInputStream = null;
        byte[] bytes = new byte[(int) file.length()];
        try {
            bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] temp = new byte[512];
            int read, pos = 0;
            while ((read = bufferedInputStream.read(temp)) != -1) {
                // an unpacked zip entry can be larger than the zip file itself
                if (pos + read > bytes.length) {
                    // Growing to at least pos + read covers a zero-length start, where doubling
                    // alone would stay at 0.
                    bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, pos + read));
                }
                System.arraycopy(temp, 0, bytes, pos, read);
                pos += read;
            }
            if (fromZip && pos < bytes.length) {
                bytes = Arrays.copyOf(bytes, pos);
            }
        } catch (FileNotFoundException e) {
            bytes = null;
        } catch (IOException e) {
            bytes = null;
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }

    /**
     * Returns null without reading when the file is null or missing; a FileNotFoundException is
     * printed and also yields null.
     */
    private byte[] readFile() {
        byte[] bytes = null;
        if (file != null && file.exists()) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                bytes = readStream(fileInputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        return bytes;
    }

    /**
     * Opens the archive on each call and closes both the entry stream and the archive in the
     * finally block; any IOException leaves the result null.
     */
    private byte[] readZipEntry() {
        byte[] bytes = null;
        InputStream inputStream = null;
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            inputStream = zip.getInputStream(zip.getEntry(zipEntryPath));
            bytes = readStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    public DriveFile getDriveFile() {
        return driveFile;
    }

    public String getFileName() {
        return file.getName();
    }

    public String getEntryName() {
        return entryName;
    }

    public boolean isFromZip() {
        return fromZip;
    }

    /**
     * May return null when the file is missing, the archive cannot be opened or a read fails.
     */
    public byte[] readContent() {
        return fromZip ? readZipEntry() : readFile();
    }
}
