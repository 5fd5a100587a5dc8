/*
 * Manages the app's data.sqlite database and its data.sqlite.bk backup inside Util.getDataDir:
 * checking presence, copying either way, and deleting. Backup and restore copy on a new thread and
 * post the result to the main thread. When the source file is missing, they report false at once
 * on the calling thread. Every listener may be null.
 */
package mobi.evraren.guideu.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class DataDownloadHelper {

    public final static String DATA_FILE_NAME = "data.sqlite";
    public final static String DATA_BACKUP_FILE_NAME = "data.sqlite.bk";


    public static boolean isDataPresent(Context context) {
        File f = new File(Util.getDataDir(context), DATA_FILE_NAME);
        return f.exists();
    }


    public static void backupPreviousDatabase(final Context context, final boolean deleteOriginal, final DbBackupListener listener) {
        // No database means nothing to back up, so false is reported without starting a thread.
        if (!isDataPresent(context)) {
            if (listener != null) listener.onDBBackupDone(false);
        } else {
            final File currentDb = new File(Util.getDataDir(context), DATA_FILE_NAME);
            final File backupDb = new File(Util.getDataDir(context), DATA_BACKUP_FILE_NAME);

            // A handler on the main looper makes listeners run on the UI thread, whichever thread
            // called this method.
            final Handler uiHandler = new Handler(Looper.getMainLooper());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean success = Util.copyFile(currentDb, backupDb);
                    // With deleteOriginal set and the copy made, only the backup remains afterwards.
                    if (deleteOriginal && success) Util.deleteFile(currentDb);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onDBBackupDone(success);
                        }
                    });
                }
            }).start();
        }
    }


    public static void restorePreviousDatabase(final Context context, final DbRestoreListener listener) {
        final File backupDb = new File(Util.getDataDir(context), DATA_BACKUP_FILE_NAME);

        if (!backupDb.exists()) {
            if (listener != null) listener.onDBRestoreDone(false);
        } else {
            final File normalDb = new File(Util.getDataDir(context), DATA_FILE_NAME);

            final Handler uiHandler = new Handler(Looper.getMainLooper());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Restore copies rather than moves, so the backup stays in place and can be
                    // restored again or removed with deleteBackupDb.
                    final boolean success = Util.copyFile(backupDb, normalDb);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onDBRestoreDone(success);
                        }
                    });
                }
            }).start();

        }
    }


    /**
     * Deletion runs through Util.deleteFileAsync, which also receives the listener.
     */
    public static void deleteDb(final Context context, final Util.FileOperationListener listener) {
        final File currentDb = new File(Util.getDataDir(context), DATA_FILE_NAME);
        Util.deleteFileAsync(currentDb, listener);
    }

    public static void deleteBackupDb(final Context context, final Util.FileOperationListener listener) {
        final File backupDb = new File(Util.getDataDir(context), DATA_BACKUP_FILE_NAME);
        Util.deleteFileAsync(backupDb, listener);
    }


    public static interface DbRestoreListener {
        public void onDBRestoreDone(boolean success);
    }


    public static interface DbBackupListener {
        public void onDBBackupDone(boolean success);
    }
}
