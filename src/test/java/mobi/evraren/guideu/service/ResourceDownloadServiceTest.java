/*
 * Runs ResourceDownloadService with a list of resource URLs and the current folder listing, and
 * records the progress and done broadcasts it sends. Files in the resource folder are named by
 * Util.convertToHash of their URL. The test seeds one listed URL with local content and adds one
 * file whose URL is not listed. It expects exactly the progress broadcasts "1/3" and "2/3", then a
 * single done broadcast reporting failure. The served file is downloaded, the missing one is not
 * created, the seeded file is untouched and the unlisted file is deleted.
 */
package mobi.evraren.guideu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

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
import mobi.evraren.guideu.util.Util;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadServiceTest {

    @Test
    public void countsEveryDownloadAndTheMapStepThenBroadcastsDoneWithFailure() throws Exception {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        final List<String> progress = new ArrayList<>();
        final List<Boolean> done = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ResourceDownloadService.INTENT_ACTION_DONE.equals(intent.getAction())) {
                    // The default is true, so only an explicit false extra makes the test see a
                    // failure.
                    done.add(intent.getBooleanExtra(ResourceDownloadService.BROADCAST_EXTRA_SUCCESS, true));
                } else {
                    // The -1 defaults would show up in the string if either extra were absent, so
                    // the exact list assertion also checks that both extras are sent.
                    progress.add(intent.getIntExtra(ResourceDownloadService.BROADCAST_EXTRA_CURRENT_PROGRESS, -1)
                            + "/" + intent.getIntExtra(ResourceDownloadService.BROADCAST_EXTRA_TOTAL_PROGRESS, -1));
                }
            }
        };
        // One receiver registered twice, once per action; onReceive tells them apart by the
        // action.
        app.registerReceiver(receiver, new IntentFilter(ResourceDownloadService.INTENT_ACTION_DONE));
        app.registerReceiver(receiver, new IntentFilter(ResourceDownloadService.INTENT_ACTION_PROGRESS_UPDATE));

        String present = Host.SERVER + "/res/spot1_1.png";
        String missing = Host.SERVER + "/res/no-such-file.png";
        String alreadyThere = Host.SERVER + "/res/spot1_2.png";
        File folder = Util.getResourceFolderPath(app);
        folder.mkdirs();
        // Seeded with "kept" so the final read can show that the service did not download this
        // file again.
        Files.write(new File(folder, Util.convertToHash(alreadyThere)).toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // Named after a URL that is not in the intent's list, so the service should treat it as
        // stale.
        File stale = new File(folder, Util.convertToHash(Host.SERVER + "/res/gone.png"));
        Files.write(stale.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(app, ResourceDownloadService.class);
        intent.putExtra(ResourceDownloadService.EXTRA_DB_RESOURCE_PATHS, new String[] {present, missing, alreadyThere});
        // The listing is taken after seeding, so the service is told about both seeded files.
        intent.putExtra(ResourceDownloadService.EXTRA_RESOURCE_FOLDER_CONTENT, folder.list());
        app.startService(intent);
        host.runUntil(() -> !done.isEmpty());

        assertEquals(List.of("1/3", "2/3"), progress);
        assertEquals(List.of(false), done);
        assertTrue(new File(folder, Util.convertToHash(present)).length() > 0);
        assertFalse(new File(folder, Util.convertToHash(missing)).exists());
        assertEquals("kept", new String(Files.readAllBytes(new File(folder, Util.convertToHash(alreadyThere)).toPath()), StandardCharsets.UTF_8));
        // The unlisted file is removed, while the listed, already present one stays.
        assertFalse(stale.exists());
    }
}
