/*
 * Turns local files and content URIs into DriveFile entries and tracks whether a file's cached
 * copy is usable. resolveFile dispatches by URI scheme and, for content URIs, by a hint to cursor
 * readers that all end in createFile. createFile wraps the result in a type-5 drive, with the URI
 * string as name and the byte size stored in the modified-time field. validateCache compares a
 * cache file's length with that stored size and records the outcome in the file's owned flag,
 * which isCachedOrReady and releaseTrack build on. classifyTrack sets a disc-number code from
 * drive, group-header and network state.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaFileHelper
{

    /**
     * Extensions are lower-case and carry no leading dot.
     */
    public static final String[] mediaExtensions = new String[]
    {
        "3gp",
        "mp4",
        "m4a",
        "aac",
        "ts",
        "flac",
        "mid",
        "xmf",
        "mxmf",
        "rtttl",
        "rtx",
        "ota",
        "imy",
        "mp3",
        "mkv",
        "wav",
        "ogg"
    };

    public static final String[] videoExtensions = new String[]
    {
        "3gp",
        "mp4",
        "ts",
        "webm"
    };

    /**
     * Reads the first row only. Returns null when there is no cursor, no columns, no rows, or no
     * DISPLAY_NAME or SIZE column.
     */
    private static final DriveFile queryBasicFile(Context ctx, Uri selectedImageUri)
    {
        DriveFile file = null;

        Cursor mReturnCursor = ctx.getContentResolver().query(selectedImageUri, null, null, null, null);

        if(mReturnCursor != null)
        {
            if(mReturnCursor.getColumnCount() != 0)
            {
                // moveToFirst returns false on an empty cursor; the column lookups still run, but
                // nothing is read unless hasRow holds.
                boolean hasRow = mReturnCursor.moveToFirst();

                int displayIdx = mReturnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIdx = mReturnCursor.getColumnIndex(OpenableColumns.SIZE);

                if(hasRow && displayIdx != -1 && sizeIdx != -1)
                {
                    String name = mReturnCursor.getString(displayIdx);
                    long size = mReturnCursor.getLong(sizeIdx);

                    file = createFile(name, size, selectedImageUri);
                }
            }

            // Closed after reading, whether or not a file was built.
            mReturnCursor.close();
        }

        return file;
    }

    /**
     * file URIs are measured on disk and named by their last path segment. For content URIs, hint
     * 1 uses queryDocumentIdFile, 2 queryFileWithSize, 3 queryDocumentFile, and any other value
     * queryBasicFile. A null uri or any other scheme returns null.
     */
    public static final DriveFile resolveFile(Context ctx, Uri uri, int hint)
    {
        DriveFile file = null;

        if(uri != null)
        {
            String scheme = uri.getScheme();

            if(ContentResolver.SCHEME_FILE.equals(scheme))
            {
                File localFile = new File(uri.getPath());
                long size = localFile.length();
                file = createFile(uri.getLastPathSegment(), size, uri);
            }
            else if(ContentResolver.SCHEME_CONTENT.equals(scheme))
            {
                switch(hint)
                {
                    case 1:
                        file = queryDocumentIdFile(ctx, uri);
                        break;

                    case 2:
                        file = queryFileWithSize(ctx, uri);
                        break;

                    case 3:
                        file = queryDocumentFile(ctx, uri);
                        break;

                    default:
                        file = queryBasicFile(ctx, uri);
                        break;
                }
            }
        }

        return file;
    }

    /**
     * Stores the size in the modified-time field and the absolute path as the name, the same
     * layout createFile uses for a URI, but with a type-2 drive where createFile uses type 5.
     */
    public static final DriveFile fromLocalFile(File path)
    {
        Drive drive = TaskFactory.createDrive(2);

        DriveFile file = new DriveFile();
        file.setDrive(drive);
        file.setTitle(path.getName());
        file.setModifiedTime(path.length());
        file.setName(path.getAbsolutePath());
        AbstractDriveSync.resolveFileType(file);

        return file;
    }

    private static final DriveFile createFile(String name, long size, Uri selectedImageUri)
    {
        Drive drive = TaskFactory.createDrive(5);

        DriveFile file = new DriveFile();
        file.setDrive(drive);
        file.setTitle(name);
        file.setModifiedTime(size);
        file.setName(selectedImageUri.toString());
        AbstractDriveSync.resolveFileType(file);

        return file;
    }

    /**
     * Concatenates mediaExtensions then videoExtensions without removing duplicates. Example: with
     * "|" the result ends in "...|wav|ogg|3gp|mp4|ts|webm", so 3gp, mp4 and ts appear twice.
     */
    public static final String joinExtensions(String delimiter)
    {
        ArrayList<String> list = new ArrayList<String>();

        list.addAll(Arrays.asList(mediaExtensions));
        list.addAll(Arrays.asList(videoExtensions));

        return TextUtils.join(delimiter, list);
    }

    /**
     * Passes false as the default flag, so an existing icon URL is kept unless obb is true.
     */
    public static final void refreshFilePath(DriveFile file, boolean obb)
    {
        refreshFilePathForced(file, obb, false);
    }

    /**
     * The icon URL field holds a path from StorageUtils.buildPath. It is rebuilt when obb is true
     * or the field is null or empty; otherwise it is left alone. Example: obb false with a stored
     * value keeps it, and obb true overwrites it.
     */
    public static final void refreshFilePathForced(DriveFile file, boolean obb, boolean defaultValue)
    {
        if(obb || TextUtils.isEmpty(file.getIconUrl()))
        {
            String path = StorageUtils.buildPath(file, defaultValue);
            file.setIconUrl(path);
        }
    }

    /**
     * The checks run in order, so the first match wins. A local drive gets 0 even for a group
     * header or when offline; then a group header gets 2; then an offline track gets 1; otherwise
     * 3, except that a track already at 4 keeps 4. A track with no drive is left unchanged.
     */
    public static final void classifyTrack(Track track)
    {
        Drive drive = track.getDrive();

        if(drive != null)
        {
            if(drive.isLocal())
            {
                track.setDiscNumber(0);
            }
            else if(track.isGroupHeader())
            {
                track.setDiscNumber(2);
            }
            else if(!AppConfig.networkConnected)
            {
                track.setDiscNumber(1);
            }
            else
            {
                if(track.getDiscNumber() != 4)
                    track.setDiscNumber(3);
            }
        }
    }

    /**
     * Changes each track in place through classifyTrack.
     */
    public static final void classifyTracks(ArrayList<Track> list)
    {
        for(Track t : list)
            classifyTrack(t);
    }

    /**
     * A null file counts as ready; otherwise the file's drive decides through matchesFile, so the
     * drive must be set.
     */
    public static final boolean isReady(DriveFile file)
    {
        return file == null ? true : file.getDrive().matchesFile(file);
    }

    /**
     * An owned file is accepted without touching the disk. Otherwise the cache file must exist and
     * have exactly the stored size, which is kept in the modified-time field. Example: a stored
     * size of 1048576 and a length of 1048576 give true, while a length of 524288 deletes the file
     * and gives false. A null file or a null or missing destFile gives false.
     */
    public static final boolean validateCache(DriveFile file, PathFile destFile)
    {
        boolean result = false;

        if(file != null)
        {
            if(file.isOwned())
            {
                result = true;
            }
            else
            {
                if(destFile != null && destFile.exists())
                {
                    if(destFile.length() == file.getModifiedTime())
                    {
                        result = true;
                    }

                    else
                    {
                        // Removes the wrong-sized copy, so the next check finds no file instead of
                        // the same mismatch.
                        destFile.delete();
                    }
                }

                // Once true is recorded, later calls return at the isOwned check without reading
                // the disk.
                file.setOwned(result);
            }
        }

        return result;
    }

    /**
     * Checks the track's cache file again once its download has ended.
     */
    public static final boolean releaseTrack(Track track)
    {
        return validateCache(track, StorageUtils.getCacheFile(track));
    }

    /**
     * Reads the first row's DISPLAY_NAME and SIZE exactly as queryBasicFile does, and returns null
     * when either column or the row is missing.
     */
    private static final DriveFile queryFileWithSize(Context ctx, Uri selectedImageUri)
    {
        DriveFile file = null;

        Cursor mReturnCursor = ctx.getContentResolver().query(selectedImageUri, null, null, null, null);

        if(mReturnCursor != null)
        {
            if(mReturnCursor.getColumnCount() != 0)
            {
                boolean hasRow = mReturnCursor.moveToFirst();

                int displayIdx = mReturnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIdx = mReturnCursor.getColumnIndex(OpenableColumns.SIZE);

                if(hasRow && displayIdx != -1 && sizeIdx != -1)
                {
                    String name = mReturnCursor.getString(displayIdx);
                    long size = mReturnCursor.getLong(sizeIdx);

                    file = createFile(name, size, selectedImageUri);
                }
            }

            mReturnCursor.close();
        }

        return file;
    }

    /**
     * Owned short-circuits before any cache lookup; otherwise validateCache decides and may delete
     * a wrong-sized cache file as a side effect. A null file gives false, whereas isReady treats
     * null as true.
     */
    public static final boolean isCachedOrReady(DriveFile file)
    {
        boolean ready = false;

        if(file != null)
        {
            if(file.isOwned())
            {
                ready = true;
            }
            else
            {
                PathFile cache = StorageUtils.getCacheFile(file);
                ready = validateCache(file, cache);
            }
        }

        return ready;
    }

    /**
     * Reads the same first-row name and size as queryBasicFile and queryFileWithSize.
     */
    private static final DriveFile queryDocumentFile(Context ctx, Uri selectedImageUri)
    {
        DriveFile file = null;

        Cursor mReturnCursor = ctx.getContentResolver().query(selectedImageUri, null, null, null, null);

        if(mReturnCursor != null)
        {
            if(mReturnCursor.getColumnCount() != 0)
            {
                boolean hasRow = mReturnCursor.moveToFirst();

                int displayIdx = mReturnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIdx = mReturnCursor.getColumnIndex(OpenableColumns.SIZE);

                if(hasRow && displayIdx != -1 && sizeIdx != -1)
                {
                    String name = mReturnCursor.getString(displayIdx);
                    long size = mReturnCursor.getLong(sizeIdx);

                    file = createFile(name, size, selectedImageUri);
                }
            }

            mReturnCursor.close();
        }

        return file;
    }

    /**
     * Like the other readers, but it builds a file only when some id can be found; the id is not
     * stored in the result.
     */
    private static final DriveFile queryDocumentIdFile(Context ctx, Uri uri)
    {
        DriveFile file = null;
        Cursor mReturnCursor = ctx.getContentResolver().query(uri, null, null, null, null);

        if(mReturnCursor != null)
        {
            if(mReturnCursor.getColumnCount() != 0)
            {
                boolean hasRow = mReturnCursor.moveToFirst();

                int displayIdx = mReturnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIdx = mReturnCursor.getColumnIndex(OpenableColumns.SIZE);

                if(hasRow && displayIdx != -1 && sizeIdx != -1)
                {
                    String name = mReturnCursor.getString(displayIdx);
                    long size = mReturnCursor.getLong(sizeIdx);

                    String id = null;

                    if(DocumentsContract.isDocumentUri(ctx, uri))
                    {
                        String docId = DocumentsContract.getDocumentId(uri);
                        // Only an id with exactly one colon yields a value here. Example:
                        // "type:123" gives "123", while an id with no colon or with two colons
                        // gives none.
                        String[] split = docId.split(":");

                        if(split.length == 2)
                        {
                            id = split[1];
                        }
                    }

                    // fall back to the cursor's own id columns
                    if(TextUtils.isEmpty(id))
                    {
                        int idIdx = mReturnCursor.getColumnIndex("_id");
                        if(idIdx != -1)
                            id = mReturnCursor.getString(idIdx);

                        if(TextUtils.isEmpty(id))
                        {
                            int docIdIdx = mReturnCursor.getColumnIndex("document_id");
                            if(docIdIdx != -1)
                            {
                                String docId = mReturnCursor.getString(docIdIdx);

                                // Takes the text after the last colon, so "a:b:7" gives "7"; with
                                // no colon the id stays empty.
                                int index = docId.lastIndexOf(":");
                                if(index != -1)
                                    id = docId.substring(index + 1);
                            }
                        }
                    }

                    // With no id found, null is returned even though the name and size were read.
                    if(!TextUtils.isEmpty(id))
                    {
                        file = createFile(name, size, uri);
                    }
                }
            }

            mReturnCursor.close();
        }

        return file;
    }

}
