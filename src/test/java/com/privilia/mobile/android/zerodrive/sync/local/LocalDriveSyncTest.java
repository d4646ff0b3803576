package com.privilia.mobile.android.zerodrive.sync.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.sync.SyncTask2;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A local storage drive lists its folder through SyncTask2 (op 10). */
@RunWith(RobolectricTestRunner.class)
public class LocalDriveSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsFoldersAndFiles() throws Exception {
        AppConfig.dataRoot = new PathFile(tmp.newFolder("data"));
        File root = tmp.newFolder("storage");
        new File(root, "Music").mkdir();
        Files.write(new File(root, "song.mp3").toPath(), new byte[1234]);

        Drive drive = TaskFactory.createDrive(2);
        drive.setPath(root.getAbsolutePath());
        SyncTask2 task = TaskFactory.syncTaskFor(drive, 10);
        task.setFile(new DriveFile(drive, root.getAbsolutePath(), false, false));
        assertEquals(0, (int) task.runTask());

        ArrayList<DriveFile> files = task.getFiles();
        assertEquals(2, files.size());
        for (DriveFile f : files) {
            if (f.getTitle().equals("Music")) {
                assertTrue(f.isPinned());
            } else {
                assertEquals("song.mp3", f.getTitle());
                assertFalse(f.isPinned());
                assertEquals(new File(root, "song.mp3").getAbsolutePath(), f.getName());
                assertEquals(3, f.getState());
            }
        }
    }
}
