/*
 * Checks DataDownloadHelper's backup and restore of the data file in Util.getDataDir, where each
 * call reports a Boolean to a callback that fills results. Without a data file or a backup, both
 * calls answer false right away. With a data file, backup moves it to the backup name, and restore
 * copies it back while leaving the backup in place. These answers come later, so the tests wait
 * with Host.idleUntil. A backup that cannot be written keeps the original file.
 */
package mobi.evraren.guideu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mobi.evraren.guideu.Host;

@RunWith(RobolectricTestRunner.class)
public class DataDownloadHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File data = new File(Util.getDataDir(app), DataDownloadHelper.DATA_FILE_NAME);
    private final File backup = new File(Util.getDataDir(app), DataDownloadHelper.DATA_BACKUP_FILE_NAME);
    private final List<Boolean> results = new ArrayList<>();

    @Test
    public void withoutFilesBackupAndRestoreAnswerFalseAtOnce() {
        DataDownloadHelper.backupPreviousDatabase(app, true, results::add);
        DataDownloadHelper.restorePreviousDatabase(app, results::add);
        // No waiting was needed: both answers were added synchronously.
        assertEquals(List.of(false, false), results);
        assertFalse(DataDownloadHelper.isDataPresent(app));
    }

    @Test
    public void backupMovesTheDatabaseAndRestoreCopiesItBack() throws Exception {
        Files.write(data.toPath(), "old data".getBytes(StandardCharsets.UTF_8));
        DataDownloadHelper.backupPreviousDatabase(app, true, results::add);
        // A backup of an existing file answers asynchronously, so the test waits for the callback.
        Host.idleUntil(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        // Moved, not copied: the data file is gone and its bytes are now in the backup file.
        assertFalse(data.exists());
        assertEquals("old data", new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));

        results.clear();
        DataDownloadHelper.restorePreviousDatabase(app, results::add);
        Host.idleUntil(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        assertEquals("old data", new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        // Restore copies: the backup survives alongside the restored data file.
        assertTrue(backup.exists());
    }

    @Test
    public void aFailedBackupKeepsTheDatabase() throws Exception {
        Files.write(data.toPath(), "old data".getBytes(StandardCharsets.UTF_8));
        // A directory at the backup path blocks the move, so the callback gets false and the data
        // file is left in place.
        backup.mkdirs();
        DataDownloadHelper.backupPreviousDatabase(app, true, results::add);
        Host.idleUntil(() -> !results.isEmpty());
        assertEquals(List.of(false), results);
        assertTrue(data.exists());
    }
}
