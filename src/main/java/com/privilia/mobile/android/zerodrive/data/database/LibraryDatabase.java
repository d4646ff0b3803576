/*
 * Keeps drives, playlist entries, albums and album tracks in four tables of an SQLCipher database,
 * and maps each row to and from Drive, Track and Playlist objects. Every public method gets a
 * database from getDatabase, hands it to a private helper that does the query or write, then
 * closes it, so no connection outlives a call. Batch methods reuse one connection for the whole
 * loop and AND together the per-row results. Saves choose between insert and update by querying
 * the row first, in some cases only when a flag asks for it, and write any new row id back onto
 * the object. defineTables states the current schema and onUpgrade walks older files up to it one
 * version at a time.
 */
package com.privilia.mobile.android.zerodrive.data.database;

import android.content.ContentValues;
import android.content.Context;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.Playlist;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * createTable, getDatabase and the typed getX/putX helpers are called unqualified with no static
 * import, so they come from BaseDatabase's hierarchy; column names passed to them must match the
 * names declared in defineTables exactly.
 */
public class LibraryDatabase extends BaseDatabase {
    /**
     * The schema version is 10. onUpgrade must bring any older database to the tables that
     * defineTables lists.
     */
    public LibraryDatabase(Context context, String name) {
        super(context, name, null, 10);
    }

    /**
     * Declares every table with every column at schema version 10. The cursor readers fetch each
     * value by column name, so adding a column means adding it here, in onUpgrade, in the matching
     * save method and in the matching cursor reader.
     */
    @Override
    protected void defineTables() {
        // Table Drive
        TableDefinition driveTable = createTable("Drive");
        driveTable.addColumnDetailed("Sn", 0, true, true);
        driveTable.addColumn("Source", 0);
        // Column names here do not describe what they hold. saveDrive and cursorToDrive store the
        // remote id under Account, the parent id under Password, the name under DisplayAccount,
        // the hash value under AccessToken, the owner id under AuthToken, the owner name under
        // AuthVerifier and the share link under TokenSecret. Both methods must keep the same
        // mapping.
        driveTable.addColumn("Account", 1);
        driveTable.addColumn("Password", 1);
        driveTable.addColumn("DisplayAccount", 1);
        driveTable.addColumn("AccessToken", 1);
        driveTable.addColumn("AuthToken", 1);
        driveTable.addColumn("AuthVerifier", 1);
        driveTable.addColumn("TokenSecret", 1);
        driveTable.addColumn("QuotaSize", 0);
        driveTable.addColumn("UsedSize", 0);
        driveTable.addColumn("MappingLocal", 1);
        // Uid holds the drive's modified time, and Data1 to Data5 hold album id, artist id, album
        // name, artist name and genre, per saveDrive.
        driveTable.addColumn("Uid", 0);
        driveTable.addColumn("ReferralLink", 1);
        driveTable.addColumn("Data1", 1);
        driveTable.addColumn("Data2", 1);
        driveTable.addColumn("Data3", 1);
        driveTable.addColumn("Data4", 1);
        driveTable.addColumn("Data5", 1);

        // Table PlayList
        TableDefinition playListTable = createTable("PlayList");
        playListTable.addColumnDetailed("Sn", 0, true, true);
        // PlayList carries the same per-track columns as Track but has no AlbumSn, so its rows are
        // looked up by Sn alone (playlistWhere).
        playListTable.addColumn("DriveSn", 0);
        playListTable.addColumn("Local", 0);
        playListTable.addColumn("Path", 1);
        playListTable.addColumn("Name", 1);
        playListTable.addColumn("MimeType", 1);
        // As with Track, Type stores Track.getState, IncludeChild stores isPlayed, PlayType stores
        // getIndex and ParentSn stores getDuration; the readers put each back through the matching
        // setter.
        playListTable.addColumn("Type", 0);
        playListTable.addColumn("Size", 0);
        playListTable.addColumn("Modified", 4);
        playListTable.addColumn("DisplayPath", 1);
        playListTable.addColumn("ParentPath", 1);
        playListTable.addColumn("DownloadUrl", 1);
        playListTable.addColumn("StreamUrl", 1);
        playListTable.addColumn("Data1", 1);
        playListTable.addColumn("Data2", 1);
        playListTable.addColumn("Data3", 1);
        playListTable.addColumn("Data4", 1);
        playListTable.addColumn("IntData1", 0);
        playListTable.addColumn("LongData1", 0);
        playListTable.addColumn("LongData2", 0);
        playListTable.addColumn("Dir", 0);
        playListTable.addColumn("VirtualDir", 0);
        playListTable.addColumn("IncludeChild", 0);
        playListTable.addColumn("PlayType", 0);
        playListTable.addColumn("ParentSn", 0);
        playListTable.addColumn("Sort", 0);
        playListTable.addColumn("Title", 1);

        // Table Album
        TableDefinition albumTable = createTable("Album");
        albumTable.addColumnDetailed("Sn", 0, true, true);
        // Album rows back Playlist objects: Tag holds the playlist path and Count holds its sort
        // mode (saveAlbum, cursorToAlbum).
        albumTable.addColumn("Name", 1);
        albumTable.addColumn("Tag", 1);
        albumTable.addColumn("Count", 0);

        // Table Track
        TableDefinition trackTable = createTable("Track");
        // AlbumSn is declared first and with the same leading flag as Sn; every single-row Track
        // lookup filters on both together (trackWhere). The value written to AlbumSn is the
        // track's getTrackNumber.
        trackTable.addColumnDetailed("AlbumSn", 0, true, false);
        trackTable.addColumnDetailed("Sn", 0, true, true);
        trackTable.addColumn("DriveSn", 0);
        trackTable.addColumn("Local", 0);
        trackTable.addColumn("Path", 1);
        trackTable.addColumn("Name", 1);
        trackTable.addColumn("MimeType", 1);
        trackTable.addColumn("Type", 0);
        trackTable.addColumn("Size", 0);
        trackTable.addColumn("Modified", 4);
        trackTable.addColumn("DisplayPath", 1);
        trackTable.addColumn("ParentPath", 1);
        trackTable.addColumn("DownloadUrl", 1);
        trackTable.addColumn("StreamUrl", 1);
        trackTable.addColumn("Data1", 1);
        trackTable.addColumn("Data2", 1);
        trackTable.addColumn("Data3", 1);
        trackTable.addColumn("Data4", 1);
        trackTable.addColumn("IntData1", 0);
        trackTable.addColumn("LongData1", 0);
        trackTable.addColumn("LongData2", 0);
        trackTable.addColumn("Dir", 0);
        trackTable.addColumn("VirtualDir", 0);
        trackTable.addColumn("IncludeChild", 0);
        trackTable.addColumn("PlayType", 0);
        trackTable.addColumn("ParentSn", 0);
        trackTable.addColumn("Sort", 0);
        trackTable.addColumn("Title", 1);
    }

    /**
     * Each step is a separate if on oldVersion rather than an else-if, so an old file runs every
     * later step in order. For example, oldVersion 6 runs the steps for 7, 8, 9 and 10, and
     * oldVersion 1 runs all of them. A step must only add what earlier steps have not added,
     * because ALTER TABLE fails on a column that already exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String name, ccc;
        final String DRIVE_TABLE = "Drive";

        // Version 2 adds Password to Drive; the other Drive columns except those added in steps 3,
        // 5 and 6 were present before.
        if (oldVersion < 2) {
            // Version 2

            name = DRIVE_TABLE;
            TableDefinition driveTable = new TableDefinition(name);

            ccc = "Password";
            driveTable.addColumn(ccc, 1);

            // SQLite's ALTER TABLE adds one column per statement, so each new column gets its own
            // toAlterTableSql call.
            String sql = driveTable.toAlterTableSql();
            db.execSQL(sql);
        }

        // Version 3 adds Data1 to Data5 to Drive, one ALTER per column.
        if (oldVersion < 3){
            // Version 3
            name = DRIVE_TABLE;
            TableDefinition driveTable = new TableDefinition(name);

            ccc = "Data1";
            driveTable.addColumn(ccc, 1);

            String sql = driveTable.toAlterTableSql();
            db.execSQL(sql);

            // The definition is cleared before each next column so the following ALTER statement
            // carries only that column and not ones already added.
            driveTable.clearColumns();
            ccc = "Data2";
            driveTable.addColumn(ccc, 1);

            sql = driveTable.toAlterTableSql();
            db.execSQL(sql);

            driveTable.clearColumns();
            ccc = "Data3";
            driveTable.addColumn(ccc, 1);

            sql = driveTable.toAlterTableSql();
            db.execSQL(sql);

            driveTable.clearColumns();
            ccc = "Data4";
            driveTable.addColumn(ccc, 1);

            sql = driveTable.toAlterTableSql();
            db.execSQL(sql);

            driveTable.clearColumns();
            ccc = "Data5";
            driveTable.addColumn(ccc, 1);

            sql = driveTable.toAlterTableSql();
            db.execSQL(sql);
        }

        // No step tests oldVersion < 4, so a file at version 3 or 4 goes straight from here;
        // version 5 adds AuthVerifier to Drive.
        if (oldVersion < 5){
            // Version 5
            name = DRIVE_TABLE;
            TableDefinition driveTable = new TableDefinition(name);

            ccc = "AuthVerifier";
            driveTable.addColumn(ccc, 1);

            String sql = driveTable.toAlterTableSql();
            db.execSQL(sql);
        }

        // Version 6 adds TokenSecret, the last Drive column in defineTables.
        if (oldVersion < 6){
            // Version 6
            name = DRIVE_TABLE;
            TableDefinition driveTable = new TableDefinition(name);

            ccc = "TokenSecret";
            driveTable.addColumn(ccc, 1);

            String sql = driveTable.toAlterTableSql();
            db.execSQL(sql);
        }

        // Version 7 creates PlayList with the columns it had then; Dir, IncludeChild, PlayType,
        // ParentSn and Sort come in step 8, VirtualDir in step 9 and Title in step 10.
        if (oldVersion < 7) {
            // Version 7
            TableDefinition playListTable = createTable("PlayList");
            // Sn is declared with the same flags as in defineTables, so an upgraded PlayList and a
            // freshly created one share its definition.
            playListTable.addColumnDetailed("Sn", 0, true, true);
            playListTable.addColumn("DriveSn", 0);
            playListTable.addColumn("Local", 0);
            playListTable.addColumn("Path", 1);
            playListTable.addColumn("Name", 1);
            playListTable.addColumn("MimeType", 1);
            playListTable.addColumn("Type", 0);
            playListTable.addColumn("Size", 0);
            playListTable.addColumn("Modified", 4);
            playListTable.addColumn("DisplayPath", 1);
            playListTable.addColumn("ParentPath", 1);
            playListTable.addColumn("DownloadUrl", 1);
            playListTable.addColumn("StreamUrl", 1);
            playListTable.addColumn("Data1", 1);
            playListTable.addColumn("Data2", 1);
            playListTable.addColumn("Data3", 1);
            playListTable.addColumn("Data4", 1);
            playListTable.addColumn("IntData1", 0);
            playListTable.addColumn("LongData1", 0);
            playListTable.addColumn("LongData2", 0);

            String sql = playListTable.toCreateTableSql();
            db.execSQL(sql);
        }

        // Version 8 widens PlayList with five columns and creates the Album and Track tables from
        // scratch.
        if (oldVersion < 8) {
            // Version 8
            TableDefinition playListTable = createTable("PlayList");
            playListTable.addColumn("Dir", 0);
            String sql = playListTable.toAlterTableSql();
            db.execSQL(sql);

            playListTable.clearColumns();
            playListTable.addColumn("IncludeChild", 0);
            sql = playListTable.toAlterTableSql();
            db.execSQL(sql);

            playListTable.clearColumns();
            playListTable.addColumn("PlayType", 0);
            sql = playListTable.toAlterTableSql();
            db.execSQL(sql);

            playListTable.clearColumns();
            playListTable.addColumn("ParentSn", 0);
            sql = playListTable.toAlterTableSql();
            db.execSQL(sql);

            playListTable.clearColumns();
            playListTable.addColumn("Sort", 0);
            sql = playListTable.toAlterTableSql();
            db.execSQL(sql);

            TableDefinition albumTable = createTable("Album");
            albumTable.addColumnDetailed("Sn", 0, true, true);
            albumTable.addColumn("Name", 1);
            albumTable.addColumn("Tag", 1);
            albumTable.addColumn("Count", 0);

            sql = albumTable.toCreateTableSql();
            db.execSQL(sql);

            // Track is created here already holding Dir through Sort, so step 9 only needs to add
            // VirtualDir to it. Its column order differs from defineTables, which does not matter
            // because every reader fetches columns by name.
            TableDefinition trackTable = createTable("Track");
            trackTable.addColumnDetailed("AlbumSn", 0, true, false);
            trackTable.addColumn("Dir", 0);
            trackTable.addColumn("IncludeChild", 0);
            trackTable.addColumn("PlayType", 0);
            trackTable.addColumn("ParentSn", 0);
            trackTable.addColumn("Sort", 0);
            trackTable.addColumnDetailed("Sn", 0, true, true);
            trackTable.addColumn("DriveSn", 0);
            trackTable.addColumn("Local", 0);
            trackTable.addColumn("Path", 1);
            trackTable.addColumn("Name", 1);
            trackTable.addColumn("MimeType", 1);
            trackTable.addColumn("Type", 0);
            trackTable.addColumn("Size", 0);
            trackTable.addColumn("Modified", 4);
            trackTable.addColumn("DisplayPath", 1);
            trackTable.addColumn("ParentPath", 1);
            trackTable.addColumn("DownloadUrl", 1);
            trackTable.addColumn("StreamUrl", 1);
            trackTable.addColumn("Data1", 1);
            trackTable.addColumn("Data2", 1);
            trackTable.addColumn("Data3", 1);
            trackTable.addColumn("Data4", 1);
            trackTable.addColumn("IntData1", 0);
            trackTable.addColumn("LongData1", 0);
            trackTable.addColumn("LongData2", 0);

            sql = trackTable.toCreateTableSql();
            db.execSQL(sql);
        }

        // Version 9 adds VirtualDir to both PlayList and Track, one ALTER each.
        if (oldVersion < 9) {
            // Version 9
            final String PLAYLIST_TABLE = "PlayList";
            final String IS_VIRTUAL_DIR_COL = "VirtualDir";
            name = PLAYLIST_TABLE;
            TableDefinition playListTable = createTable(name);
            ccc = IS_VIRTUAL_DIR_COL;
            playListTable.addColumn(ccc, 0);
            String sql = playListTable.toAlterTableSql();
            db.execSQL(sql);

            final String TRACK_TABLE = "Track";
            name = TRACK_TABLE;
            TableDefinition trackTable = createTable(name);
            ccc = IS_VIRTUAL_DIR_COL;
            trackTable.addColumn(ccc, 0);
            sql = trackTable.toAlterTableSql();
            db.execSQL(sql);
        }

        // Title keeps each track's shown name in PlayList and Track; older rows take their Name,
        // local rows (drive ids up to Drive.TEMP_ID) the part of their absolute path after its last
        // "/", as LocalDriveSync names them.
        if (oldVersion < 10) {
            // Title has to be added to both tables before the UPDATE statements below, which
            // assign to it.
            TableDefinition playListTable = new TableDefinition("PlayList");
            playListTable.addColumn("Title", 1);
            db.execSQL(playListTable.toAlterTableSql());

            TableDefinition trackTable = new TableDefinition("Track");
            trackTable.addColumn("Title", 1);
            db.execSQL(trackTable.toAlterTableSql());
            // rtrim(Name, chars) strips trailing characters that appear in Name with every "/"
            // removed, so it stops at the last "/" and its length is that slash's position. For
            // "/music/a.mp3" the set is "musica.mp3", rtrim leaves "/music/" of length 7, and
            // substr from 8 gives "a.mp3". A Name with no "/" is trimmed to length 0, so substr
            // from 1 keeps the whole Name.
            String title = " SET Title = CASE WHEN DriveSn <= ?"
                    + " THEN substr(Name, length(rtrim(Name, replace(Name, ?, ''))) + 1) ELSE Name END";
            // Both values are bound as arguments: the first ? takes Drive.TEMP_ID for the DriveSn
            // comparison and the second takes "/" as the separator. The same SET clause is reused
            // for both tables.
            db.execSQL("UPDATE PlayList" + title, new Object[] {Drive.TEMP_ID, "/"});
            db.execSQL("UPDATE Track" + title, new Object[] {Drive.TEMP_ID, "/"});
        }
    }

    /**
     * Builds a Track from the current PlayList row without moving the cursor. The caller must have
     * positioned it on a row.
     */
    private Track cursorToPlaylistTrack(Cursor c) {
        long sn = getLong(c, "Sn");
        long driveSn = getLong(c, "DriveSn");
        boolean local = getBoolean(c, "Local");
        String path = getString(c, "Path");
        String name = getString(c, "Name");
        String mimeType = getString(c, "MimeType");
        int type = getInt(c, "Type");
        long size = getLong(c, "Size");
        long modified = getLong(c, "Modified");
        String displayPath = getString(c, "DisplayPath");
        String parentPath = getString(c, "ParentPath");
        String downloadUrl = getString(c, "DownloadUrl");
        String streamUrl = getString(c, "StreamUrl");
        String data1 = getString(c, "Data1");
        String data2 = getString(c, "Data2");
        String data3 = getString(c, "Data3");
        String data4 = getString(c, "Data4");
        int intData1 = getInt(c, "IntData1");
        long longData1 = getLong(c, "LongData1");
        long longData2 = getLong(c, "LongData2");
        boolean isDir = getBoolean(c, "Dir");
        boolean isVirtualDir = getBoolean(c, "VirtualDir");
        boolean includeCHild = getBoolean(c, "IncludeChild");
        int playType = getInt(c, "PlayType");
        long parentSn = getLong(c, "ParentSn");
        int sort = getInt(c, "Sort");

        Track track = new Track();
        // Every track read from the playlist comes back selected, whatever state it had when
        // saved.
        track.setSelected(true);
        track.setId(sn);
        track.setDriveId(driveSn);
        track.setLocal(local);
        track.setPath(path);

        track.setName(name);
        track.setTitle(getString(c, "Title"));
        track.setMimeType(mimeType);
        // Type, IncludeChild, PlayType and ParentSn are read into state, played, index and
        // duration, mirroring how savePlaylistTrack writes them.
        track.setState(type);
        track.setSize(size);
        track.setModifiedTime(modified);
        track.setDisplayPath(displayPath);
        track.setParentPath(parentPath);

        track.setDownloadUrl(downloadUrl);
        track.setStreamUrl(streamUrl);
        track.setData1(data1);
        track.setData2(data2);
        track.setData3(data3);
        track.setData4(data4);

        track.setIntData1(intData1);
        track.setLongData1(longData1);
        track.setLongData2(longData2);

        track.setDirectory(isDir);
        // A folder holds children: relinkTracks and sortTrackTree descend into pinned tracks.
        track.setPinned(isDir);
        track.setGroupHeader(isVirtualDir);
        track.setPlayed(includeCHild);
        track.setIndex(playType);
        track.setDuration(parentSn);
        track.setSortRank(sort);

        return track;
    }

    /**
     * Reads every PlayList row with no filter. The cursor is always closed before returning.
     */
    private ArrayList<Track> readPlaylistTracks (SQLiteDatabase db) {
        // Rows come back ordered by Sort, the rank that saving writes.
        final String PLAYLIST_TABLE = "PlayList";
        ArrayList<Track> list = new ArrayList<>();

        String table = PLAYLIST_TABLE;
        String[] columns = null;
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "Sort";
        Cursor c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        // An empty table gives an empty list, never null.
        if (c.getCount() == 0 ) {
            c.close();
            return list;
        }

        c.moveToFirst();
        while(!c.isAfterLast()) {
            Track track = cursorToPlaylistTrack(c);
            list.add(track);
            c.moveToNext();
        }
        c.close();

        return list;
    }

    /**
     * Builds a Track from the current Track-table row; unlike cursorToPlaylistTrack it neither
     * selects nor pins the result.
     */
    private Track cursorToTrack(Cursor c) {
        long albumSn = getLong(c, "AlbumSn");
        long sn = getLong(c, "Sn");
        long driveSn = getLong(c, "DriveSn");
        boolean local = getBoolean(c, "Local");
        String path = getString(c, "Path");
        String name = getString(c, "Name");
        String mimeType = getString(c, "MimeType");
        int type = getInt(c, "Type");
        long size = getLong(c, "Size");
        long modified = getLong(c, "Modified");
        String displayPath = getString(c, "DisplayPath");
        String parentPath = getString(c, "ParentPath");
        String downloadUrl = getString(c, "DownloadUrl");
        String streamUrl = getString(c, "StreamUrl");
        String data1 = getString(c, "Data1");
        String data2 = getString(c, "Data2");
        String data3 = getString(c, "Data3");
        String data4 = getString(c, "Data4");
        int intData1 = getInt(c, "IntData1");
        long longData1 = getLong(c, "LongData1");
        long longData2 = getLong(c, "LongData2");
        boolean isDir = getBoolean(c, "Dir");
        boolean isVirtualDir = getBoolean(c, "VirtualDir");
        boolean includeCHild = getBoolean(c, "IncludeChild");
        int playType = getInt(c, "PlayType");
        long parentSn = getLong(c, "ParentSn");
        int sort = getInt(c, "Sort");

        // Folders and groups come back expanded, so an album's playback order descends into them.
        Track track = isDir ? new Track(true) : new Track();
        // The row's AlbumSn is carried in the track number, which saveTrackRow and updateTrackSort
        // later use as the AlbumSn half of trackWhere.
        track.setTrackNumber(albumSn);
        track.setId(sn);
        track.setDriveId(driveSn);
        track.setLocal(local);
        track.setPath(path);

        track.setName(name);
        track.setTitle(getString(c, "Title"));
        track.setMimeType(mimeType);
        track.setState(type);
        track.setSize(size);
        track.setModifiedTime(modified);
        track.setDisplayPath(displayPath);
        track.setParentPath(parentPath);

        track.setDownloadUrl(downloadUrl);
        track.setStreamUrl(streamUrl);
        track.setData1(data1);
        track.setData2(data2);
        track.setData3(data3);
        track.setData4(data4);

        track.setIntData1(intData1);
        track.setLongData1(longData1);
        track.setLongData2(longData2);

        track.setDirectory(isDir);
        track.setGroupHeader(isVirtualDir);
        track.setPlayed(includeCHild);
        track.setIndex(playType);
        track.setDuration(parentSn);
        track.setSortRank(sort);

        return track;
    }

    /**
     * Ids are longs concatenated into the clause, so no quoting or bound arguments are needed;
     * album 3 gives "AlbumSn=3".
     */
    private String trackAlbumWhere(long albumSn) {
        return "AlbumSn=" + albumSn;
    }

    /**
     * Matches one Track row by album and row id together, e.g. album 3, track 12 gives "AlbumSn=3
     * AND Sn=12".
     */
    private String trackWhere(long albumSn, long trackNumber) {
        return "AlbumSn=" + albumSn + " AND Sn=" + trackNumber;
    }

    /**
     * Returns one album's tracks ordered by Sort, or an empty list when the album has none.
     */
    private ArrayList<Track> readTracks(SQLiteDatabase db, long albumSn) {
        final String TRACK_TABLE = "Track";
        ArrayList<Track> list = new ArrayList<>();

        String table = TRACK_TABLE;
        String[] columns = null;
        String selection = trackAlbumWhere(albumSn);
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "Sort";
        Cursor c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        if (c.getCount() == 0 ) {
            c.close();
            return list;
        }

        c.moveToFirst();
        while(!c.isAfterLast()) {
            Track track = cursorToTrack(c);
            list.add(track);
            c.moveToNext();
        }
        c.close();

        return list;
    }

    /**
     * Rewrites only ParentSn, taken from the track's getDuration, on the row matching albumSn and
     * the track's id. It returns false when no row matched.
     */
    private boolean setTrackParent(SQLiteDatabase db, long albumSn, Track track) {
        final String TRACK_TABLE = "Track";
        String table = TRACK_TABLE;
        String whereClause = trackWhere(albumSn, track.getId());
        String[] whereArgs = null;
        ContentValues values = new ContentValues();

        String key = "ParentSn";
        Long longValue = track.getDuration();
        putLong(values, key, longValue);

        long rows = db.update(table, values, whereClause, whereArgs);

        return rows > 0;
    }

    /**
     * The non-short-circuit & keeps the loop writing every track after a failure, and the result
     * is true only if every update matched a row. An empty list returns true.
     */
    private boolean setTrackParents(SQLiteDatabase db, long albumSn, ArrayList<Track> sourceList) {
        boolean result = true;
        boolean ok;
        for(Track track : sourceList) {
            ok = setTrackParent(db, albumSn, track);
            result = result & ok;
        }

        return result;
    }

    /**
     * Runs all updates on one connection without a transaction, so rows before a failed one stay
     * written.
     */
    public boolean setTrackParents(long albumSn, ArrayList<Track> sourceList){
        SQLiteDatabase db = getDatabase(true);
        boolean result = setTrackParents(db, albumSn, sourceList);
        db.close();
        return result;
    }

    /**
     * Returns true only when a row with that album and id existed and was removed.
     */
    private boolean deleteTrack(SQLiteDatabase db, long albumSn, long sn) {
        final String TRACK_TABLE = "Track";
        String table = TRACK_TABLE;
        String whereClause = trackWhere(albumSn, sn);
        String[] whereArgs = null;
        long rows = db.delete(table, whereClause, whereArgs);

        return rows > 0;
    }

    public boolean deleteTrack(long albumSn, long sn) {
        SQLiteDatabase db = getDatabase(true);
        boolean result = deleteTrack(db, albumSn, sn);
        db.close();
        return result;
    }

    /**
     * Removes every Track row of the album; the result is false when the album had no tracks.
     */
    private boolean deleteTracksByAlbum(SQLiteDatabase db, long albumSn) {
        final String TRACK_TABLE = "Track";
        String table = TRACK_TABLE;
        String whereClause = trackAlbumWhere(albumSn);
        String[] whereArgs = null;
        long rows = db.delete(table, whereClause, whereArgs);

        return rows > 0;
    }

    /**
     * The Album row itself is untouched; deleteAlbum removes it separately.
     */
    public boolean deleteTracksOfAlbum(long albumSn) {
        SQLiteDatabase db = getDatabase(true);
        boolean result = deleteTracksByAlbum(db, albumSn);
        db.close();
        return result;
    }

    /**
     * Upserts one Drive row keyed on the drive's id. Columns are filled from Drive getters whose
     * names differ from the column names; cursorToDrive reads them back the same way.
     */
    private boolean saveDrive(SQLiteDatabase db, Drive drive) {
        final String DRIVE_TABLE = "Drive";
        String table = DRIVE_TABLE;
        boolean exists = false;
        long sn = drive.getDriveId();
        String selectionWhere = driveWhere(sn);
        String[] selectionArgs = null;
        String[] columns = null;
        // The existence check decides update versus insert. A drive whose id matches no row is
        // inserted with a new id rather than under its current one, because Sn is not placed in
        // the values.
        Cursor c = db.query(table, columns, selectionWhere, selectionArgs, null, null, null);
        if (c.getCount() > 0) {
            exists = true;
        }
        c.close();

        ContentValues values = new ContentValues();

        String key = "Source";
        // Source stores the drive type, which cursorToDrive hands to TaskFactory.createDrive to
        // rebuild the drive.
        Long longValue = new Long(drive.getType());
        putLong(values, key, longValue);

        key = "Account";
        String stringValue = drive.getRemoteId();
        putString(values, key, stringValue);

        key = "Password";
        stringValue = drive.getParentId();
        putString(values, key, stringValue);

        key = "DisplayAccount";
        stringValue = drive.getName();
        putString(values, key, stringValue);

        key = "AccessToken";
        stringValue = drive.getHashValue();
        putString(values, key, stringValue);

        key = "AuthToken";
        stringValue = drive.getOwnerId();
        putString(values, key, stringValue);

        key = "AuthVerifier";
        stringValue = drive.getOwnerName();
        putString(values, key, stringValue);

        key = "TokenSecret";
        stringValue = drive.getShareLink();
        putString(values, key, stringValue);

        key = "QuotaSize";
        longValue = drive.getTotalSize();
        putLong(values, key, longValue);

        key = "UsedSize";
        longValue = drive.getDownloadedSize();
        putLong(values, key, longValue);

        // The drive's modified time goes into Uid.
        key = "Uid";
        longValue = drive.getModifiedTime();
        putLong(values, key, longValue);

        key = "ReferralLink";
        stringValue = drive.getReferralLink();
        putString(values, key, stringValue);

        key = "Data1";
        stringValue = drive.getAlbumId();
        putString(values, key, stringValue);

        key = "Data2";
        stringValue = drive.getArtistId();
        putString(values, key, stringValue);

        key = "Data3";
        stringValue = drive.getAlbumName();
        putString(values, key, stringValue);

        key = "Data4";
        stringValue = drive.getArtistName();
        putString(values, key, stringValue);

        key = "Data5";
        stringValue = drive.getGenre();
        putString(values, key, stringValue);


        boolean ok = true;
        String nullColumnHack = null;
        // On update, zero affected rows counts as failure. On insert, SQLiteDatabase.insert
        // returns -1 on error, and otherwise the new row id becomes the drive's id.
        if (exists) {
            // update
            String whereArgs[] = null;
            long rows = db.update(table, values, selectionWhere, whereArgs);
            if (rows <= 0)
               ok = false;
        }
        else {
            // insert
            long rowId = db.insert(table, nullColumnHack, values);
            if (rowId != -1) {
                sn = rowId;
                drive.setDriveId(sn);
            } else
                ok = false;
        }

        return ok;
    }

    public boolean saveDrive(Drive drive) {
        SQLiteDatabase db = getDatabase(true);
        boolean result = saveDrive(db, drive);
        db.close();
        return result;
    }

    /**
     * Used for both lookups and deletes on PlayList, whose Sn alone identifies a row.
     */
    private String playlistWhere(long sn) {
        return "Sn=" + sn;
    }

    /**
     * Updates only ParentSn (from getDuration) and Sort on an existing playlist row, leaving every
     * other column as stored. A missing row returns false.
     */
    private boolean updatePlaylistTrack(SQLiteDatabase db, Track track) {
        final String PLAYLIST_TABLE = "PlayList";
        String table = PLAYLIST_TABLE;
        String whereClause = playlistWhere(track.getId());
        String[] whereArgs = null;
        ContentValues values = new ContentValues();

        String key = "ParentSn";
        Long longValue = track.getDuration();
        putLong(values, key, longValue);

        key = "Sort";
        int intValue = track.getSortRank();
        putInt(values, key, intValue);

        long rows = db.update(table, values, whereClause, whereArgs);

        return rows > 0;
    }

    /**
     * All tracks are updated on one connection; the result is false if any track had no row, but
     * later tracks are still written.
     */
    public boolean updatePlaylistTracks(ArrayList<Track> tracks) {
        SQLiteDatabase db = getDatabase(true);
        boolean result = true;
        boolean ok;
        for(Track track : tracks) {
            ok = updatePlaylistTrack(db, track);
            result = result & ok;
        }
        db.close();
        return result;
    }

    /**
     * Saves one playlist track. With updateAll false no lookup is made and the track is always
     * inserted as a new row, its id replaced by the new row id. With updateAll true an existing
     * row with the track's id is overwritten in full, and a missing one is inserted.
     */
    private boolean savePlaylistTrack(SQLiteDatabase db, Track track, boolean updateAll) {
        final String PLAYLIST_TABLE = "PlayList";
        String table = PLAYLIST_TABLE;
        boolean exists = false;
        String selectionWhere = playlistWhere(track.getId());
        String[] selectionArgs = null;
        String[] columns = null;
        Cursor c;
        // Only this branch can set exists, so updateAll is the sole path to an update.
        if (updateAll) {
            c = db.query(table, columns, selectionWhere, selectionArgs, null, null, null);
            if (c.getCount() > 0) {
                exists = true;
            }
            c.close();
        }

        ContentValues values = new ContentValues();

        String key = "DriveSn";
        Long longValue = track.getDriveId();
        putLong(values, key, longValue);

        key = "Local";
        Boolean boolValue = track.isLocal();
        putBoolean(values, key, boolValue);

        key = "Path";
        String stringValue = track.getPath();
        putString(values, key, stringValue);

        key = "Name";
        stringValue = track.getName();
        putString(values, key, stringValue);

        // Title is stored separately from Name; the version-10 upgrade filled it for rows that
        // predate the column.
        key = "Title";
        stringValue = track.getTitle();
        putString(values, key, stringValue);

        key = "MimeType";
        stringValue = track.getMimeType();
        putString(values, key, stringValue);

        key = "Type";
        int intValue = track.getState();
        putInt(values, key, intValue);

        key = "Size";
        longValue = track.getSize();
        putLong(values, key, longValue);

        key = "Modified";
        longValue = track.getModifiedTime();
        putLong(values, key, longValue);

        key = "DisplayPath";
        stringValue = track.getDisplayPath();
        putString(values, key, stringValue);

        key = "ParentPath";
        stringValue = track.getParentPath();
        putString(values, key, stringValue);

        key = "DownloadUrl";
        stringValue = track.getDownloadUrl();
        putString(values, key, stringValue);

        key = "StreamUrl";
        stringValue = track.getStreamUrl();
        putString(values, key, stringValue);

        key = "Data1";
        stringValue = track.getData1();
        putString(values, key, stringValue);

        key = "Data2";
        stringValue = track.getData2();
        putString(values, key, stringValue);

        key = "Data3";
        stringValue = track.getData3();
        putString(values, key, stringValue);

        key = "Data4";
        stringValue = track.getData4();
        putString(values, key, stringValue);

        key = "IntData1";
        intValue = track.getIntData1();
        putInt(values, key, intValue);

        key = "LongData1";
        longValue = track.getLongData1();
        putLong(values, key, longValue);

        key = "LongData2";
        longValue = track.getLongData2();
        putLong(values, key, longValue);

        key = "Dir";
        boolValue = track.isDirectory();
        putBoolean(values, key, boolValue);

        key = "VirtualDir";
        boolValue = track.isGroupHeader();
        putBoolean(values, key, boolValue);

        key = "IncludeChild";
        boolValue = track.isPlayed();
        putBoolean(values, key, boolValue);

        key = "PlayType";
        intValue = track.getIndex();
        putInt(values, key, intValue);

        key = "ParentSn";
        // ParentSn comes from the track's getDuration value, the same field cursorToPlaylistTrack
        // restores with setDuration.
        longValue = track.getDuration();
        putLong(values, key, longValue);

        key = "Sort";
        intValue = track.getSortRank();
        putInt(values, key, intValue);

        boolean ok = true;
        String nullColumnHack = null;
        if (exists) {
            // update
            if (updateAll) {
                // Sn is set to the same id the where clause matches, so the row keeps its key.
                key = "Sn";
                longValue = track.getId();
                putLong(values, key, longValue);
            }
            String whereArgs[] = null;
            long rows = db.update(table, values, selectionWhere, whereArgs);
            if (rows <= 0)
                ok = false;
        }
        else {
            // insert
            long rowId = db.insert(table, nullColumnHack, values);
            // The generated row id becomes the track's id, so callers holding the track can later
            // update or delete that row.
            if (rowId != -1) {
                long sn = rowId;
                track.setId(sn);
            } else
                ok = false;
        }

        return ok;
    }

    /**
     * Every track is attempted even after a failure; the result is the AND of all outcomes.
     */
    private boolean savePlaylistTracks(SQLiteDatabase db, ArrayList<Track> tracks, boolean updateAll) {
        boolean ok = true;
        boolean result = true;
        for (Track track : tracks) {
            ok = savePlaylistTrack(db, track, updateAll);
            result &= ok;
        }
        return result;
    }

    /**
     * A null or empty list returns false before any database is opened.
     */
    public boolean savePlaylistTracks(ArrayList<Track> tracks, boolean updateAll) {
        if (tracks == null || tracks.isEmpty())
            return false;
        SQLiteDatabase db = getDatabase(true);
        boolean result = savePlaylistTracks(db, tracks, updateAll);
        db.close();

        return result;
    }

    /**
     * Unlike savePlaylistTracks, a null track is not checked before use.
     */
    public boolean savePlaylistTrack(Track track, boolean updateAll) {
        SQLiteDatabase db = getDatabase(true);
        boolean result = savePlaylistTrack(db, track, updateAll);
        db.close();

        return result;
    }

    /**
     * Deletes the PlayList row with the track's id; false if none matched.
     */
    private boolean deletePlaylistTrackRow(SQLiteDatabase db, Track track) {
        final String PLAYLIST_TABLE = "PlayList";
        String table = PLAYLIST_TABLE;
        String whereClause = playlistWhere(track.getId());
        String[] whereArgs = null;

        long rows = db.delete(table, whereClause, whereArgs);
        return rows > 0;
    }

    /**
     * Opens and closes its own connection, so deleting many tracks should go through
     * deletePlaylistTracks, which shares one.
     */
    private boolean deletePlaylistTrackRow(Track track) {
        SQLiteDatabase db = getDatabase(true);
        boolean result = deletePlaylistTrackRow(db, track);
        db.close();
        return result;
    }

    public boolean deletePlaylistTrack(Track track) {
        //Remove  from  database
        return deletePlaylistTrackRow(track);
    }

    /**
     * Uses the connection-taking overload for each track; the result is false if any track had no
     * row.
     */
    public boolean deletePlaylistTracks(ArrayList<Track> tracks) {
        SQLiteDatabase db = getDatabase(true);
        boolean result = true;
        boolean ok;
        for(Track track : tracks) {
            ok = deletePlaylistTrackRow(db, track);
            result = result & ok;
        }
        db.close();
        return result;
    }

    /**
     * Reads all Drive rows with no ordering, so the list order is whatever SQLite returns.
     */
    private ArrayList<Drive> readDrives(SQLiteDatabase db) {
        final String DRIVE_TABLE = "Drive";

        ArrayList<Drive> list = new ArrayList<>();

        String table = DRIVE_TABLE;
        String[] columns = null;
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        if (c.getCount() == 0 ) {
            c.close();
            return list;
        }

        c.moveToFirst();
        while(!c.isAfterLast()) {
            Drive drive = cursorToDrive(c);
            list.add(drive);
            c.moveToNext();
        }
        c.close();

        return list;
    }

    public ArrayList<Drive> getDrives() {
        SQLiteDatabase db = getDatabase(false);
        ArrayList<Drive> list = readDrives(db);
        db.close();
        return list;
    }

    /**
     * Reverses saveDrive's column mapping.
     */
    private Drive cursorToDrive(Cursor c) {
        int type = getInt(c, "Source");
        long sn = getLong(c, "Sn");
        String remoteId = getString(c, "Account");
        String parentId = getString(c, "Password");
        String name = getString(c, "DisplayAccount");
        String hashValue = getString(c, "AccessToken");
        String ownerId = getString(c, "AuthToken");
        String ownerName = getString(c, "AuthVerifier");
        String shareLink = getString(c, "TokenSecret");
        long totalSize = getLong(c, "QuotaSize");
        long downloadedSize = getLong(c, "UsedSize");
        long modifiedTime = getLong(c, "Uid");
        String referralLink = getString(c, "ReferralLink");
        String albumId = getString(c, "Data1");
        String artistId = getString(c, "Data2");
        String albumName = getString(c, "Data3");
        String artistName = getString(c, "Data4");
        String genre = getString(c, "Data5");

        // The stored Source type decides which Drive object TaskFactory builds; the fields are
        // then copied onto it.
        Drive drive = TaskFactory.createDrive(type);
        drive.setDriveId(sn);
        drive.setRemoteId(remoteId);
        drive.setParentId(parentId);
        drive.setName(name);
        drive.setHashValue(hashValue);
        drive.setOwnerId(ownerId);
        drive.setOwnerName(ownerName);
        drive.setShareLink(shareLink);
        drive.setTotalSize(totalSize);
        drive.setDownloadedSize(downloadedSize);
        drive.setModifiedTime(Long.valueOf(modifiedTime));
        drive.setReferralLink(referralLink);
        drive.setAlbumId(albumId);
        drive.setArtistId(artistId);
        drive.setAlbumName(albumName);
        drive.setArtistName(artistName);
        drive.setGenre(genre);
        // Only ready drives are saved (the service never saves one in error), so a stored drive
        // comes back pinned, as it was saved, and like the local volumes it is marked for the
        // service's start-up refresh.
        drive.setPinned(true);
        drive.setOffline(true);

        return drive;
    }

    private String driveWhere(long sn) {
        return "Sn=" + sn;
    }

    /**
     * Removes only the Drive row; PlayList and Track rows carrying its id in DriveSn are left as
     * they are.
     */
    private boolean deleteDriveRow(SQLiteDatabase db, Drive drive) {
        final String DRIVE_TABLE = "Drive";
        String table = DRIVE_TABLE;
        String whereClause = driveWhere(drive.getDriveId());
        String[] whereArgs = null;

        long rows = db.delete(table, whereClause, whereArgs);
        return rows > 0;
    }

    public boolean deleteDrive(Drive drive) {
        SQLiteDatabase db = getDatabase(true);
        boolean result = deleteDriveRow(db, drive);
        db.close();
        return result;
    }

    /**
     * Removes Track rows in two passes and returns true whatever was deleted.
     */
    private boolean deleteOrphanTracks(SQLiteDatabase db) {
        final String TRACK_TABLE = "Track";
        final String ALBUM_TABLE = "Album";

        final String format = "%s NOT IN (SELECT %s FROM %s)";
        // First pass drops tracks whose album no longer exists: with Album Sn values 1 and 2, a
        // track with AlbumSn 3 is deleted.
        String whereClause = String.format(format,
                "AlbumSn", "Sn", ALBUM_TABLE);
        String table = TRACK_TABLE;
        String[] whereArgs = null;
        db.delete(table, whereClause, whereArgs);

        // Second pass drops tracks whose ParentSn names no existing Track Sn, in any album; rows
        // with ParentSn -1 are exempt. A track with ParentSn 7 goes when no Track row has Sn 7.
        final String format1 = "%s <> -1 AND %s NOT IN (SELECT %s FROM %s)";
        whereClause = String.format(format1,
                "ParentSn", "ParentSn", "Sn", TRACK_TABLE);
        db.delete(table, whereClause, whereArgs);


        return true;
    }

    public boolean pruneOrphanTracks(){
        SQLiteDatabase db = getDatabase(false);
        boolean result = deleteOrphanTracks(db);
        db.close();
        return result;
    }

    /**
     * Deletes PlayList rows whose ParentSn is not -1 and matches no PlayList Sn, then returns true
     * whatever was removed.
     */
    private boolean deleteOrphanPlaylistTracks(SQLiteDatabase db) {
        final String TABLE = "PlayList";

        final String format = "%s <> -1 AND %s NOT IN (SELECT %s FROM %s)";
        String whereClause = String.format(format,
                "ParentSn", "ParentSn", "Sn", TABLE);
        String table = TABLE;
        String[] whereArgs = null;

        final String format1 = "DELETE FROM %s WHERE %s";
        String sql = String.format(format1,
                "PlayList", whereClause);
        db.delete(table, whereClause, whereArgs);

        return true;
    }

    public boolean pruneOrphanPlaylistTracks(){
        SQLiteDatabase db = getDatabase(false);
        boolean result = deleteOrphanPlaylistTracks(db);
        db.close();
        return result;
    }

    /**
     * Saves one Track-table row. With updateSortOnly false no lookup is made and the track is
     * always inserted; with it true, a row matching the track's album and id is overwritten with
     * all columns, otherwise a new row is inserted.
     */
    private boolean saveTrackRow(SQLiteDatabase db, Track track, boolean updateSortOnly) {
        final String TABLE = "Track";
        String table = TABLE;
        boolean exists = false;
        // The track number serves as the AlbumSn half of the key, as cursorToTrack set it.
        String selectionWhere = trackWhere(track.getTrackNumber(), track.getId());
        String[] selectionArgs = null;
        String[] columns = null;
        Cursor c;
        if (updateSortOnly) {
            c = db.query(table, columns, selectionWhere, selectionArgs, null, null, null);
            if (c.getCount() > 0) {
                exists = true;
            }
            c.close();
        }

        ContentValues values = new ContentValues();

        String key = "DriveSn";
        Long longValue = track.getDriveId();
        putLong(values, key, longValue);

        key = "Local";
        Boolean boolValue = track.isLocal();
        putBoolean(values, key, boolValue);

        key = "Path";
        String stringValue = track.getPath();
        putString(values, key, stringValue);

        key = "Name";
        stringValue = track.getName();
        putString(values, key, stringValue);

        key = "Title";
        stringValue = track.getTitle();
        putString(values, key, stringValue);

        key = "MimeType";
        stringValue = track.getMimeType();
        putString(values, key, stringValue);

        key = "Type";
        int intValue = track.getState();
        putInt(values, key, intValue);

        key = "Size";
        longValue = track.getSize();
        putLong(values, key, longValue);

        key = "Modified";
        longValue = track.getModifiedTime();
        putLong(values, key, longValue);

        key = "DisplayPath";
        stringValue = track.getDisplayPath();
        putString(values, key, stringValue);

        key = "ParentPath";
        stringValue = track.getParentPath();
        putString(values, key, stringValue);

        key = "DownloadUrl";
        stringValue = track.getDownloadUrl();
        putString(values, key, stringValue);

        key = "StreamUrl";
        stringValue = track.getStreamUrl();
        putString(values, key, stringValue);

        key = "Data1";
        stringValue = track.getData1();
        putString(values, key, stringValue);

        key = "Data2";
        stringValue = track.getData2();
        putString(values, key, stringValue);

        key = "Data3";
        stringValue = track.getData3();
        putString(values, key, stringValue);

        key = "Data4";
        stringValue = track.getData4();
        putString(values, key, stringValue);

        key = "IntData1";
        intValue = track.getIntData1();
        putInt(values, key, intValue);

        key = "LongData1";
        longValue = track.getLongData1();
        putLong(values, key, longValue);

        key = "LongData2";
        longValue = track.getLongData2();
        putLong(values, key, longValue);

        key = "Dir";
        boolValue = track.isDirectory();
        putBoolean(values, key, boolValue);

        key = "VirtualDir";
        boolValue = track.isGroupHeader();
        putBoolean(values, key, boolValue);

        key = "IncludeChild";
        boolValue = track.isPlayed();
        putBoolean(values, key, boolValue);

        key = "PlayType";
        intValue = track.getIndex();
        putInt(values, key, intValue);

        key = "ParentSn";
        longValue = track.getDuration();
        putLong(values, key, longValue);

        key = "Sort";
        intValue = track.getSortRank();
        putInt(values, key, intValue);

        boolean ok = true;
        String nullColumnHack = null;
        // An update does not write AlbumSn, so an existing row never moves to another album
        // through this method.
        if (exists) {
            // update
            String whereArgs[] = null;
            long rows = db.update(table, values, selectionWhere, whereArgs);
            if (rows <= 0)
                ok = false;
        }
        else {
            // insert
            key = "AlbumSn";
            // AlbumSn is only written on insert, taken from the track number; Sn is left out, so
            // the row gets a new id.
            longValue = track.getTrackNumber();
            putLong(values, key, longValue);
            long rowId = db.insert(table, nullColumnHack, values);
            // The new row id becomes the track's id; the track number keeps the album.
            if (rowId != -1) {
                long sn = rowId;
                track.setId(sn);
            } else
                ok = false;
        }

        return ok;
    }

    /**
     * Attempts every track on one connection and ANDs the results.
     */
    private boolean saveTrackRow(SQLiteDatabase db, ArrayList<Track> tracks, boolean updateSortOnly) {
        boolean ok = true;
        boolean result = true;
        for (Track track : tracks) {
            ok = saveTrackRow(db, track, updateSortOnly);
            result &= ok;
        }
        return result;
    }

    /**
     * A null track returns false without opening the database.
     */
    public boolean saveTrack(Track track, boolean updateSortOnly) {
        if (track == null)
            return false;
        SQLiteDatabase db = getDatabase(true);
        boolean result = saveTrackRow(db, track, updateSortOnly);
        db.close();

        return result;
    }

    /**
     * A null or empty list returns false before any database is opened.
     */
    public boolean saveTracks(ArrayList<Track> tracks, boolean updateSortOnly) {
        if (tracks == null || tracks.isEmpty())
            return false;
        SQLiteDatabase db = getDatabase(true);
        boolean result = saveTrackRow(db, tracks, updateSortOnly);
        db.close();

        return result;
    }

    /**
     * Saves a Playlist as an Album row, writing its name to Name, its path to Tag and its sort
     * mode to Count.
     */
    private boolean saveAlbum(SQLiteDatabase db, Playlist source) {
        final String TABLE = "Album";
        String table = TABLE;
        boolean exists = false;
        String selectionWhere = albumWhere(source.getId());
        String[] selectionArgs = null;
        String[] columns = null;
        Cursor c;
        long sn;

        ContentValues values = new ContentValues();

        String key = "Name";
        String stringValue = source.getName();
        putString(values, key, stringValue);

        key = "Tag";
        stringValue = source.getPath();
        putString(values, key, stringValue);

        key = "Count";
        int intValue = source.getSortMode();
        putInt(values, key, intValue);

        // An id of -1 always inserts and takes the new row id. Any other id is looked up: an
        // existing row is updated, and a missing one is inserted with Sn set explicitly to that
        // id, so the playlist keeps its id.
        boolean ok = true;
        String nullColumnHack = null;
        // insert/update
        if (source.getId() == -1) {
            // insert
            long rowId = db.insert(table, nullColumnHack, values);
            if (rowId != -1) {
                sn = rowId;
                source.setId(sn);
            } else
                ok = false;
        }
        else {
            // update
            c = db.query(table, columns, selectionWhere, selectionArgs, null, null, null);
            // The existence query runs only for ids other than -1.
            if (c.getCount() > 0) {
                exists = true;
            }
            c.close();
            long rows = 0;
            if (exists) {
                // update
                String whereArgs[] = null;
                rows = db.update(table, values, selectionWhere, whereArgs);
            }
            else {
                //insert
                key = "Sn";
                Long longValue = source.getId();
                putLong(values, key, longValue);
                // Here rows holds the inserted row id, so a failed insert's -1 fails the check
                // below just as a zero-row update does.
                rows = db.insert(table, nullColumnHack, values);
            }
            if (rows <= 0)
                ok = false;
        }

        return ok;
    }

    public boolean saveAlbum(Playlist source) {
        SQLiteDatabase db = getDatabase(true);
        boolean result = saveAlbum(db, source);
        db.close();

        return result;
    }

    /**
     * Deletes every PlayList row; the result is false when the table was already empty.
     */
    private boolean deleteAllPlaylistTracks(SQLiteDatabase db) {
        final String PLAYLIST_TABLE = "PlayList";
        String table = PLAYLIST_TABLE;
        String whereClause = null;
        String[] whereArgs = null;

        long rows = db.delete(table, whereClause, whereArgs);
        return rows > 0;
    }

    public boolean clearPlaylist() {
        SQLiteDatabase db = getDatabase(true);
        boolean result = deleteAllPlaylistTracks(db);
        db.close();
        return result;
    }

    /**
     * Removes only the Album row; its Track rows stay until deleteTracksOfAlbum or
     * pruneOrphanTracks removes them.
     */
    private boolean deleteAlbumRow(SQLiteDatabase db, Playlist source) {
        final String TABLE = "Album";
        String table = TABLE;
        String whereClause = albumWhere(source.getId());
        String[] whereArgs = null;

        long rows = db.delete(table, whereClause, whereArgs);
        return rows > 0;
    }

    public boolean deleteAlbum(Playlist playlist) {
        SQLiteDatabase db = getDatabase(true);
        boolean result = deleteAlbumRow(db, playlist);
        db.close();
        return result;
    }

    private String albumWhere(long sn) {
        return "Sn=" + sn;
    }

    /**
     * Reverses saveAlbum's mapping: Tag to path, Count to sort mode.
     */
    private Playlist cursorToAlbum(Cursor c) {
        long sn = getLong(c, "Sn");
        String name = getString(c, "Name");
        String path = getString(c, "Tag");
        int sorMode = getInt(c, "Count");

        Playlist playlist = new Playlist();
        playlist.setId(sn);
        playlist.setName(name);
        playlist.setPath(path);
        playlist.setSortMode(sorMode);

        return playlist;
    }

    /**
     * Reads every Album row, unordered, into Playlist objects; empty gives an empty list.
     */
    private ArrayList<Playlist> readAlbums (SQLiteDatabase db) {
        final String ALBUM_TABLE = "Album";
        ArrayList<Playlist> list = new ArrayList<>();

        String table = ALBUM_TABLE;
        String[] columns = null;
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        if (c.getCount() == 0 ) {
            c.close();
            return list;
        }

        c.moveToFirst();
        while(!c.isAfterLast()) {
            Playlist album = cursorToAlbum(c);
            list.add(album);
            c.moveToNext();
        }
        c.close();

        return list;
    }

    public ArrayList<Playlist> getAlbums(){
        SQLiteDatabase db = getDatabase(false);
        ArrayList<Playlist> list = readAlbums(db);
        db.close();

        return list;
    }

    /**
     * Reads tracks of every album on one query and returns them unordered.
     */
    private ArrayList<Track> readTracksWithAlbum (SQLiteDatabase db) {
        final String TRACK_TABLE = "Track";
        final String ALBUM_TABLE = "Album";
        ArrayList<Track> list = new ArrayList<>();

        // Formats to "SELECT Track.* FROM Track LEFT JOIN Album ON Track.AlbumSn = Album.Sn". Only
        // Track columns are selected, so cursorToTrack can read each row, and the LEFT JOIN keeps
        // tracks whose album is gone.
        String format = "SELECT %s.* FROM %s LEFT JOIN %s ON %s.%s = %s.%s";
        String sql = String.format(format,
                TRACK_TABLE, TRACK_TABLE,
                ALBUM_TABLE, TRACK_TABLE, "AlbumSn", ALBUM_TABLE, "Sn");
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() == 0 ) {
            c.close();
            return list;
        }

        c.moveToFirst();
        while(!c.isAfterLast()) {
            Track track = cursorToTrack(c);
            list.add(track);
            c.moveToNext();
        }
        c.close();

        return list;
    }

    /**
     * Returns the whole playlist sorted by Sort.
     */
    public ArrayList<Track> getPlaylistTracks() {
        SQLiteDatabase db = getDatabase(false);
        ArrayList<Track> list = readPlaylistTracks(db);
        db.close();
        return list;
    }

    /**
     * Returns one album's tracks sorted by Sort.
     */
    public ArrayList<Track> getTracksByAlbum(long albumSn) {
        SQLiteDatabase db = getDatabase(false);
        ArrayList<Track> list = readTracks(db, albumSn);
        db.close();
        return list;
    }

    public ArrayList<Track> getAllTracks(){
        SQLiteDatabase db = getDatabase(false);
        ArrayList<Track> list = readTracksWithAlbum(db);
        db.close();

        return list;
    }

    /**
     * Rewrites only Sort for each track, matching rows by track number and id. The result is false
     * if any track had no row, but every track is still attempted.
     */
    public boolean updateTrackSorts(ArrayList<Track> tracks) {
        SQLiteDatabase db = getDatabase(true);
        boolean result = true;
        boolean ok;
        for(Track track : tracks) {
            ok = updateTrackSort(db, track);
            result = result & ok;
        }
        db.close();
        return result;
    }

    /**
     * Matches the row by track number (as AlbumSn) and id, then writes only the sort rank.
     */
    private boolean updateTrackSort(SQLiteDatabase db, Track track) {
        final String TRACK_TABLE = "Track";
        String table = TRACK_TABLE;
        String whereClause = trackWhere(track.getTrackNumber(), track.getId());
        String[] whereArgs = null;
        ContentValues values = new ContentValues();

        String key = "Sort";
        int intValue = track.getSortRank();
        putInt(values, key, intValue);

        long rows = db.update(table, values, whereClause, whereArgs);

        return rows > 0;
    }

}
