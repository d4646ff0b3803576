/*
 * Static helpers for the app's on-device storage, plus formatting, parsing and small UI utilities.
 * Directory getters build a tree under a data root (Cache with Photo, Audio, Video and File, plus
 * Download, Thumbnail and MediaPhoto) and cache each path in AppConfig on first use. Per-file path
 * methods nest drive icon URL, drive name and display name under one of these roots and return
 * null when the canonical result leaves its root. Save and load methods use those paths for JPEG
 * thumbnails. updateStorageLimits measures free space and writes cache quotas to Settings2.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.privilia.mobile.android.bitmap.BitmapScaler;
import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.util21.dialog.ChoiceDialog;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utilities for local storage.
 */
@SuppressWarnings("unused")
public class StorageUtils extends NumberParser {

    /**
     * True when path is base itself or lies under it after both are canonicalized, so ".."
     * segments and symlinks are resolved first; the separator is added before the prefix test so
     * "/a/bc" is not taken as inside "/a/b". Any IOException counts as outside.
     */
    private static boolean isWithin(File base, File path) {
        try {
            String basePath = base.getCanonicalPath();
            String childPath = path.getCanonicalPath();
            return childPath.equals(basePath)
                    || childPath.startsWith(basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A non-empty icon URL wins over the file name as the last path segment.
     */
    private static final String getDisplayName(DriveFile file) {
        String iconUrl = file.getIconUrl();
        return (TextUtils.isEmpty(iconUrl) ? file.getName() : iconUrl);
    }

    /**
     * The data root is taken from AppConfig.appVersion, so it must be set before the getters below
     * run. Download is created without a .nomedia marker; the other folders get one. MediaPhoto is
     * not created here.
     */
    public static void initDirectories(Context context) {
        AppConfig.appVersion = context.getApplicationInfo().dataDir;
        ensureDirectory(StorageUtils.getDataRoot());
        ensureDirectory(StorageUtils.getCacheRoot());
        ensureDirectory(StorageUtils.getPhotoDir());
        ensureDirectory(StorageUtils.getAudioDir());
        ensureDirectory(StorageUtils.getVideoDir());
        ensureDirectory(StorageUtils.getFileDir());
        makeDirectory(StorageUtils.getDownloadDir());
        ensureDirectory(StorageUtils.getThumbnailDir());
        createMarkerFile();
    }

    /**
     * Lazily fixed: once dataRoot is set, later changes to AppConfig.appVersion no longer move it,
     * so calling any getter before initDirectories pins whatever root applied then. An empty
     * appVersion falls back to external storage.
     */
    public static PathFile getDataRoot() {
        if (AppConfig.dataRoot == null) {
            if (TextUtils.isEmpty(AppConfig.appVersion))
                AppConfig.appVersion = Environment.getExternalStorageDirectory().getAbsolutePath();
            AppConfig.dataRoot = new PathFile(AppConfig.appVersion).child("_Data_");
        }
        return AppConfig.dataRoot;
    }

    /**
     * Each getter below caches its path in AppConfig the same way and depends on getDataRoot
     * having resolved the right root.
     */
    public static PathFile getCacheRoot() {
        if (AppConfig.cacheRoot == null)
            AppConfig.cacheRoot = getDataRoot().child("Cache");
        return AppConfig.cacheRoot;
    }

    public static PathFile getPhotoDir() {
        if (AppConfig.photoDir == null)
            AppConfig.photoDir = getCacheRoot().child("Photo");
        return AppConfig.photoDir;
    }

    public static PathFile getAudioDir() {
        if (AppConfig.audioDir == null)
            AppConfig.audioDir = getCacheRoot().child("Audio");
        return AppConfig.audioDir;
    }

    public static PathFile getVideoDir() {
        if (AppConfig.videoDir == null)
            AppConfig.videoDir = getCacheRoot().child("Video");
        return AppConfig.videoDir;
    }

    public static PathFile getFileDir() {
        if (AppConfig.fileDir == null)
            AppConfig.fileDir = getCacheRoot().child("File");
        return AppConfig.fileDir;
    }

    public static PathFile getDownloadDir() {
        if (AppConfig.downloadDir == null)
            AppConfig.downloadDir = getDataRoot().child("Download");
        return AppConfig.downloadDir;
    }

    public static PathFile getThumbnailDir() {
        if (AppConfig.thumbnailDir == null)
            AppConfig.thumbnailDir = getDataRoot().child("Thumbnail");
        return AppConfig.thumbnailDir;
    }

    public static PathFile getMediaPhotoDir() {
        if (AppConfig.mediaPhotoDir == null)
            AppConfig.mediaPhotoDir = getDataRoot().child("MediaPhoto");
        return AppConfig.mediaPhotoDir;
    }

    /**
     * Returns the directory Thumbnail/<icon URL>/<drive name>/<display name>, or null when the
     * file has no drive or the names escape the thumbnail root. file must be non-null. With
     * ensureFile the directory is created and given .nomedia.
     */
    public static PathFile getThumbnailPath(DriveFile file, boolean ensureFile) {
        Drive drive = file.getDrive();
        if (drive == null)
            return null;
        String driveName = drive.getIconUrl();
        PathFile root = getThumbnailDir();
        String fileName = getDisplayName(file);
        PathFile path = root.child(driveName).child(drive.getName()).child(fileName);
        if (!isWithin(root, path))
            return null;
        if (ensureFile)
            ensureDirectory(path);
        return path;
    }

    /**
     * Same layout as getThumbnailPath under MediaPhoto, but a null file also yields null.
     */
    public static PathFile getMediaPhotoPath(DriveFile file, boolean ensureFile) {
        if (file == null)
            return null;
        Drive drive = file.getDrive();
        if (drive == null)
            return null;
        String driveName = drive.getIconUrl();
        PathFile root = getMediaPhotoDir();
        String fileName = getDisplayName(file);
        PathFile path = root.child(driveName).child(drive.getName()).child(fileName);
        if (!isWithin(root, path))
            return null;
        if (ensureFile)
            ensureDirectory(path);
        return path;
    }

    /**
     * The file's state picks the media subfolder.
     */
    public static PathFile getStorageFile(DriveFile file) {
        return getStorageFile(file, file.getState());
    }

    /**
     * The image file itself sits inside the per-file directory and is named by the drive's label
     * for the file; the label is checked against escaping that directory too.
     */
    public static PathFile getThumbnailFile(DriveFile file, boolean create) {
        PathFile path = getThumbnailPath(file, create);
        if (path == null)
            return null;
        PathFile child = path.child(file.getDrive().getFileLabel(file));
        if (!isWithin(path, child))
            return null;
        return child;
    }

    /**
     * type 2, 3 and 4 pick Photo, Audio and Video; every other value, including unknown states,
     * falls to File. These children equal the cached getPhotoDir and sibling paths. The directory
     * is always created, without .nomedia.
     */
    public static PathFile getStorageFile(DriveFile file, int type) {
        Drive drive = file.getDrive();
        if (drive == null)
            return null;
        String driveName = drive.getIconUrl();
        PathFile root = getCacheRoot();
        switch (type) {
            case 2:
                root = root.child("Photo");
                break;
            case 3:
                root = root.child("Audio");
                break;
            case 4:
                root = root.child("Video");
                break;
            default:
                root = root.child("File");
                break;
        }
        String fileName = getDisplayName(file);
        PathFile path = root.child(driveName).child(drive.getName()).child(fileName);
        if (!isWithin(root, path))
            return null;
        makeDirectory(path);
        return path;
    }

    public static void makeDirectory(PathFile path) {
        path.mkdirs();
    }

    public static PathFile getCacheFile(DriveFile file) {
        return getCacheFile(file, file.getState());
    }

    /**
     * For a local drive the file name is used directly as the path, with no cache folder or
     * containment check. Otherwise the drive's label is appended to the storage directory and must
     * stay inside it.
     */
    public static PathFile getCacheFile(DriveFile file, int type) {
        if (file.getDrive() == null) return null;
        if (file.getDrive().isLocal()) return new PathFile(file.getName());
        final Drive drive = file.getDrive();
        String name = drive.getFileLabel(file);
        PathFile root = getStorageFile(file, type);
        if (root == null)
            return null;
        PathFile child = root.child(name);
        if (!isWithin(root, child))
            return null;
        return child;
    }

    /**
     * Unlike makeDirectory, also drops a .nomedia file into the folder.
     */
    public static void ensureDirectory(PathFile path) {
        path.mkdirs();
        setupDirectory(path.getAbsolutePath());
    }

    /**
     * Puts a .nomedia file in the folder so the media scanner skips the app's caches.
     */
    private static void setupDirectory(String path) {
        File noMedia = new File(path, ".nomedia");
        try {
            // Returns false when the marker already exists; failures are ignored, so the folder
            // may stay visible to the scanner.
            noMedia.createNewFile();
        } catch (IOException e) {
        }
    }

    /**
     * Updates the settings in case the app version has
     * been changed since last run.
     */
    public static void checkDataVersion(Context context) {
        int currVersion = Settings2.getAppVersion(context);
        // Stores 563 as the app version whenever the saved value differs. resetTrackDuration reads
        // the old value, so it has to run before this.
        if (563 != currVersion) {
            Settings2.setAppVersion(context, 563);
        }
    }

    public static void createMarkerFile() {
        File root = getDataRoot();
        // The marker lets isAppDirectory recognize the data root; it gets one space byte so the
        // file is not empty. Write errors are swallowed.
        File marker = new File(root.getAbsolutePath() + File.separator + ".ZeroDrive");
        if (!marker.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(marker);
                fos.write(new byte[]{' '});
                fos.flush();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if (fos != null) try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static PathFile getMediaPhotoFile(DriveFile file, boolean ensureFile) {
        PathFile path = getMediaPhotoPath(file, ensureFile);
        if (path == null)
            return null;
        PathFile child = path.child(file.getDrive().getFileLabel(file));
        if (!isWithin(path, child))
            return null;
        return child;
    }

    /**
     * Writes a full-quality JPEG into the MediaPhoto tree, creating its directories. Failures,
     * including a false result from compress, go unreported.
     */
    public static void saveMediaThumbnail(DriveFile file, Bitmap bitmap) {
        PathFile thumbnail = getMediaPhotoFile(file, true);
        if (thumbnail != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(thumbnail);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (FileNotFoundException e) {
            } finally {
                if (fos != null) try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Only a directory holding the .ZeroDrive marker written by createMarkerFile counts.
     */
    public static boolean isAppDirectory(File dir) {
        if (!dir.isDirectory())
            return false;
        File marker = new File(dir.getAbsolutePath() + File.separator + ".ZeroDrive");
        return marker.exists();
    }

    /**
     * Does not create directories; null when the path cannot be built, the file is absent or
     * decoding fails.
     */
    public static Bitmap loadMediaPhoto(DriveFile file) {
        PathFile thumbnail = getMediaPhotoFile(file, false);
        if (thumbnail != null && thumbnail.exists())
            return BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
        return null;
    }

    public static void saveThumbnail(DriveFile file, Bitmap bitmap) {
        PathFile thumbnail = getThumbnailFile(file, true);
        if (thumbnail == null)
            return;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(thumbnail);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
        } finally {
            if (fos != null) try {
                fos.close();
            } catch (IOException e) {
            }
        }
    }

    // Power-of-two sample size that brings the stream's image within width x height.
    public static int computeSampleSize(InputStream is, int width, int height) {
        // The bounds-only pass reads the stream, so decodeSampled needs a fresh or reset stream
        // afterwards.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        return sampleSize(options, width, height);
    }

    public static Bitmap decodeSampled(InputStream is, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeStream(is, null, options);
    }

    public static void saveScaledThumbnail(DriveFile file, Bitmap bitmap,
                                           int maxWidth, int maxHeight) {
        // A zero limit skips scaling. When the scaler returns a new bitmap the caller's bitmap is
        // recycled and must not be used again.
        if (maxWidth != 0 && maxHeight != 0) {
            Bitmap result = BitmapScaler.scaleBitmap(bitmap, maxWidth, maxHeight);
            if (result != null && result != bitmap) {
                bitmap.recycle();
                bitmap = result;
            }
        }
        saveThumbnail(file, bitmap);
    }

    public static Bitmap loadThumbnail(DriveFile file) {
        PathFile thumbnail = getThumbnailFile(file, false);
        if (thumbnail == null
                || !thumbnail.exists())
            return null;
        Bitmap bitmap = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
        // A successful read updates the file's modification time, so it records last use rather
        // than last write.
        if (bitmap != null)
            thumbnail.setLastModified(System.currentTimeMillis());
        return bitmap;
    }

    /**
     * Thresholds are strict: exactly 1 GB (1073741824 bytes) falls to the MB branch as "1024.00
     * MB", and anything up to 1 MB, including 0, is shown in KB, e.g. 512 bytes gives "0.50 KB".
     */
    public static String formatSize(long length) {
        if (length > (long) (1024 * 1024 * 1024)) {
            return String.format(Locale.ENGLISH, "%.3f GB",
                    (float) length / (float) (1024 * 1024 * 1024));
        } else if (length > (long) (1024 * 1024)) {
            return String.format(Locale.ENGLISH, "%.2f MB",
                    (float) length / (float) (1024 * 1024));
        } else {
            return String.format(Locale.ENGLISH, "%.2f KB",
                    (float) length / (float) 1024);
        }
    }

    /**
     * Same as formatSize except GB uses two decimals.
     */
    public static String formatSizeShort(long length) {
        if (length > (long) (1024 * 1024 * 1024)) {
            return String.format(Locale.ENGLISH, "%.2f GB",
                    (float) length / (float) (1024 * 1024 * 1024));
        } else if (length > (long) (1024 * 1024)) {
            return String.format(Locale.ENGLISH, "%.2f MB",
                    (float) length / (float) (1024 * 1024));
        } else {
            return String.format(Locale.ENGLISH, "%.2f KB",
                    (float) length / (float) 1024);
        }
    }

    /**
     * Formats a byte count with a precision that depends on its magnitude.
     */
    public static String formatFileSize(long length) {
        // 10L keeps the product a long, since 10 GB overflows int. Examples: 15 GB gives "15 GB"
        // by integer division, 1610612736 bytes gives "1.5 GB", 500 bytes gives "500 B". Exactly
        // 1024 bytes falls to "1024 B".
        if (length > 10L * 1024 * 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%d GB",
                    (long) length / (1024 * 1024 * 1024));
        } else if (length > (long) (1024 * 1024 * 1024)) {
            return String.format(Locale.ENGLISH, "%.1f GB",
                    (float) length / (float) (1024 * 1024 * 1024));
        } else if (length > 100L * 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%d MB",
                    (long) length / (1024 * 1024));
        } else if (length > 10L * 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.1f MB",
                    (float) length / (float) (1024 * 1024));
        } else if (length > 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.2f MB",
                    (float) length / (float) (1024 * 1024));
        } else if (length > 100 * 1024) {
            return String.format(Locale.ENGLISH, "%d KB",
                    (long) length / 1024);
        } else if (length > 10 * 1024) {
            return String.format(Locale.ENGLISH, "%.1f KB",
                    (float) length / (float) 1024);
        } else if (length > 1024) {
            return String.format(Locale.ENGLISH, "%.2f KB",
                    (float) length / (float) 1024);
        } else {
            return String.format(Locale.ENGLISH, "%d B",
                    (long) length);
        }
    }

    /**
     * duration is in seconds. 3725 gives minutes 62, so hours 1, minutes 2, "1:02:05"; 125 gives
     * "02:05".
     */
    public static String formatDuration(int duration) {
        int minutes = duration / 60;
        if (minutes >= 60) {
            int hours = minutes / 60;
            minutes = minutes % 60;
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, duration % 60);
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, duration % 60);
        }
    }

    /**
     * Like formatDuration but minutes are not zero-padded under an hour: 125 gives "2:05".
     */
    public static String formatShortDuration(int duration) {
        int minutes = duration / 60;
        if (minutes >= 60) {
            int hours = minutes / 60;
            minutes = minutes % 60;
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, duration % 60);
        } else {
            return String.format(Locale.US, "%d:%02d", minutes, duration % 60);
        }
    }

    public static String formatMillis(long duration) {
        // Truncates to whole seconds; 1999 ms shows as "00:01".
        return formatDuration((int) (duration / 1000));
    }

    /**
     * Walks parents up to the top and prepends each, so the list runs top-down ending with file
     * when includeSelf. A title is written only for entries that are not starred, and a "/" only
     * after pinned entries; for pinned A, B and unpinned C the result is "A/B/C".
     */
    public static String buildPath(DriveFile file, boolean includeSelf) {
        if (file != null) {
            ArrayList<DriveFile> list = new ArrayList<>();
            if (includeSelf)
                list.add(file);
            do {
                file = file.getParent();
                if (file != null) {
                    list.add(0, file);
                } else {
                    break;
                }
            } while (true);
            StringBuilder sb = new StringBuilder();
            for (DriveFile f : list) {
                if (!f.isStarred())
                    sb.append(f.getTitle());
                if (f.isPinned())
                    sb.append("/");
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Climbs from file and stops at null, at tail (excluded) or at the first starred entry
     * (excluded). Each kept entry gets a leading "/"; for A/B/C with tail A the result is "/B/C",
     * or "/B/C/" with last. A null file gives "" even with last.
     */
    public static String buildPath(DriveFile file, DriveFile tail, boolean last) {
        if (file != null) {
            ArrayList<DriveFile> list = new ArrayList<>();
            do {
                if (file != null
                        && file != tail
                        && !file.isStarred()) {
                    list.add(0, file);
                } else {
                    break;
                }
                file = file.getParent();
            } while (true);
            StringBuilder sb = new StringBuilder();
            for (DriveFile f : list) {
                sb.append("/");
                sb.append(f.getTitle());
            }
            if (last)
                sb.append("/");
            return sb.toString();
        }
        return "";
    }

    public static void initStorageIfNeeded(Context context) {
        // -1 marks quotas never computed, so the first call forces a fresh calculation.
        if (Settings2.getTotalCacheSize(context) == -1) {
            updateStorageLimits(context, true);
        }
    }

    public static void updateStorageLimits(Context context, boolean force) {
        /**
         * Make sure directories exist.
         */
        initDirectories(context);
        /**
         * Calculate free space in cache root.
         */
        PathFile cacheDir = StorageUtils.getCacheRoot();
        // Usable space of the cache root in whole MB.
        int totalSize = (int) (cacheDir.getUsableSpace() / (1024l * 1024l));
        int freeSize;
        // When forced, keep 1000 MB free, drop to 500 MB if less is usable, and otherwise keep
        // everything. Without force the stored keep size is reused and may exceed the space,
        // leaving totalSize negative.
        if (force) {
            freeSize = 1000;
            if (totalSize - freeSize < 0)
                freeSize = 500;
            if (totalSize - freeSize < 0)
                freeSize = totalSize;
        } else {
            freeSize = Settings2.getKeepSize(context);
        }
        totalSize = totalSize - freeSize;
        /**
         * Calculate cache size.
         */
        int photoSize = 0;
        int audioSize = 0;
        int videoSize = 0;
        // Splits the rest 5%, 10% and 35% for photo, audio and video; the other half is not
        // assigned. 9000 MB usable with force leaves 8000, so 400, 800 and 2800 MB. A non-positive
        // total keeps all three at 0 but is still stored.
        if (totalSize > 0) {
            photoSize = (totalSize * 10) / 200;
            audioSize = (totalSize * 20) / 200;
            videoSize = (totalSize * 70) / 200;
        }
        if (force)
            Settings2.setKeepSize(context, freeSize);
        Settings2.setTotalCacheSize(context, totalSize);
        Settings2.setPhotoCacheSize(context, photoSize);
        Settings2.setAudioCacheSize(context, audioSize);
        Settings2.setVideoCacheSize(context, videoSize);
    }

    /**
     * Returns "" with no extension and null when the platform map has no type; "mkv" is mapped by
     * hand when the map lacks it.
     */
    public static String getMimeType(String fileName) {
        String ext = getExtension(fileName);
        if (TextUtils.isEmpty(ext))
            return "";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        if (TextUtils.isEmpty(type) && "mkv".equalsIgnoreCase(ext)) {
            type = "video/x-matroska";
        }
        return type;
    }

    /**
     * Text after the last dot: "a.tar.gz" gives "gz", "file." gives "".
     */
    public static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf(".");
        if (dot < 0) {
            return "";
        }
        return fileName.substring(dot + 1);
    }

    /**
     * Text before the last dot; a name with no dot gives "", not the name.
     */
    public static String getBaseName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf(".");
        if (dot < 0) {
            return "";
        }
        return fileName.substring(0, dot);
    }

    /**
     * Case-insensitive membership in AppConfig.subtitleExtensions.
     */
    public static boolean isMediaExtension(String ext) {
        for (String ex : AppConfig.subtitleExtensions) {
            if (ex.equalsIgnoreCase(ext))
                return true;
        }
        return false;
    }

    /**
     * Both names are lowercased in the default locale, then the name must start with mediaName and
     * carry a listed extension; "Movie.en.srt" matches "movie" when "srt" is listed.
     */
    public static boolean matchesMediaPrefix(String subtitleName, String mediaName) {
        subtitleName = subtitleName.toLowerCase(Locale.getDefault());
        if (!subtitleName.startsWith(
                mediaName.toLowerCase(Locale.getDefault())))
            return false;
        String ext = StorageUtils.getExtension(subtitleName);
        if (StorageUtils.isMediaExtension(ext))
            return true;
        return false;
    }

    /**
     * Hashes the first signing certificate with SHA ("SHA" resolves to SHA-1) and returns it as
     * Base64 without line breaks; null when the package or algorithm is missing.
     */
    public static String getSignatureHash(Context context) {
        Signature signature;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            signature = info.signatures[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        if (signature == null)
            return null;
        byte[] signatureBytes = signature.toByteArray();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signatureBytes);
            return Base64.encodeToString(
                    md.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resets the stored track durations when the data comes from a version older than 500.
     */
    public static void resetTrackDuration(Context context, LibraryDatabase database) {
        int oldVersion = Settings2.getAppVersion(context);
        // Every playlist track gets duration -1 and the whole list is saved back with the true
        // flag.
        if (oldVersion < 500) {
            ArrayList<Track> list = database.getPlaylistTracks();
            for (Track track : list) {
                track.setDuration(-1l);
            }
            database.savePlaylistTracks(list, true);
        }
    }

    /**
     * Milliseconds, unlike timestampWithOffset which uses seconds.
     */
    public static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    // Seconds since the epoch plus offset seconds, as OAuth 1.0a timestamps are.
    public static String timestampWithOffset(int offset) {
        return String.valueOf(System.currentTimeMillis() / 1000L + offset);
    }

    // "a=b=c" split on "=" gives [a, b, c].
    public static ArrayList<String> splitOn(String text, String separator) {
        // Pattern.quote makes the separator literal, so "." splits on dots rather than any
        // character. TextUtils.split gives an empty list for "".
        return new ArrayList<String>(Arrays.asList(TextUtils.split(text, Pattern.quote(separator))));
    }

    /**
     * Catching Exception also turns a null text into 0, so 0 cannot be told apart from bad input.
     */
    public static float parseFloat(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // The number of a reply that is a bare number or a one-number array ("-9", "[-9]"); else null.
    public static Integer parseErrorCode(String reply) {
        String s = reply.trim();
        if (s.startsWith("[") && s.endsWith("]")) {
            // Blanks inside the brackets are trimmed too, so "[ 7 ]" gives 7. A null reply is not
            // handled.
            s = s.substring(1, s.length() - 1).trim();
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String elapsedSeconds(long timeStarted) {
        // Whole seconds since timeStarted, truncated.
        return String.valueOf((System.currentTimeMillis() - timeStarted) / 1000l);
    }

    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // On any result but SUCCESS the platform's own resolution dialog is shown and false
        // returned.
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.getErrorDialog(activity, result,
                    10001).show();
            return false;
        }
        return true;
    }

    public static String getStoreUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static void openStorePage(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreUrl(packageName))));
    }

    public static void shareApp(Activity activity, String link, String subject, String chooserTitle, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The link follows the text on its own line.
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * A null button text shows the platform's OK.
     */
    public static void showMessage(Activity activity, String title, String button, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(button != null ? button : activity.getString(android.R.string.ok), null)
                .show();
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean deleteFolder(File folder) {
        // listFiles gives null for a plain file or an unreadable folder, in which case only the
        // delete at the end runs. Child results are ignored; the return value is false when
        // anything left inside stopped the final delete.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteFolder(child);
                } else {
                    child.delete();
                }
            }
        }
        return folder.delete();
    }

    public static void styleChoiceDialog(ChoiceDialog choiceDialog, Context context) {
        // getDimension returns pixels; dividing by density converts each size back to
        // density-independent units before it reaches the dialog.
        choiceDialog.setMessageTextColor(context.getResources().getColor(R.color.ChoiceDialogMessage));
        choiceDialog.setMessageBackgroundColor(context.getResources().getColor(R.color.ChoiceDialogMessageBackground));
        choiceDialog.setMessageTextSize((float) context.getResources().getDimension(R.dimen.ChoiceDialogMessage)
                / context.getResources().getDisplayMetrics().density);
        choiceDialog.setFallbackBackgroundRes(R.drawable.background_choice_dialog_item);
        choiceDialog.setTextColorRes(R.color.ChoiceDialogItem);
        choiceDialog.setTextSize((float) context.getResources().getDimension(R.dimen.ChoiceDialogItem)
                / context.getResources().getDisplayMetrics().density);
        choiceDialog.setIconSize((float) context.getResources().getDimension(R.dimen.ChoiceDialogItemIcon)
                / context.getResources().getDisplayMetrics().density);
    }
}
