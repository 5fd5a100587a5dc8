/*
 * Launch screen that shows the main menu and keeps a downloaded database and its resource files in
 * step with a server. With no local data and no download running it offers the first download;
 * otherwise getDBVersion compares the stored version with the server's and either offers an update
 * or loads languages and, if needed, resources. Accepting an update runs startDownload, which
 * backs up the database, binds to the Laadur service and starts a request whose callbacks lead to
 * downloadComplete or downloadFailed. Resource paths read from the database go to
 * ResourceDownloadService, whose broadcasts drive the progress dialog. isDownloadInProgress is
 * saved so a re-created screen binds again instead of prompting again.
 */
package mobi.evraren.guideu.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obvara.laadur.Download;
import com.obvara.laadur.DownloadRequest;
import com.obvara.laadur.Laadur;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.evraren.guideu.GuideuApplication;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Language;
import mobi.evraren.guideu.database.DatabaseHelper;
import mobi.evraren.guideu.fragment.LangChoiceDialogFragment;
import mobi.evraren.guideu.fragment.MainMenuFragment;
import mobi.evraren.guideu.fragment.ProgressDialogFragment;
import mobi.evraren.guideu.fragment.UpdateDialogFragment;
import mobi.evraren.guideu.loader.LanguagesLoader;
import mobi.evraren.guideu.loader.ResourceFilesLoader;
import mobi.evraren.guideu.service.ResourceDownloadService;
import mobi.evraren.guideu.util.DataDownloadHelper;
import mobi.evraren.guideu.util.SharedPrefsHelper;
import mobi.evraren.guideu.util.Util;

/**
 * Implements callbacks from the language dialog, the application's download manager, the Laadur
 * service and the update dialog, so all of these end up in the same success and failure methods
 * here.
 */
public class MainActivity extends BaseActivity implements
		LangChoiceDialogFragment.LangChoiceDialogFragmentListener,
        GuideuApplication.DownloadManagerFinished, Laadur.Listener, UpdateDialogFragment.UpdateDialogCallback {

    private final static String KEY_DOWNLOAD_IN_PROGRESS = "mobi.evraren.guideu.activity.KEY_DOWNLOAD_IN_PROGRESS";
    private final static String FRAGMENT_TAG_MAIN_MENU = "mobi.evraren.guideu.activity.FRAGMENT_TAG_MAIN_MENU";
    /**
     * Shared by updateAccepted, the retry button, the broadcast receiver and
     * dismissProgressDialogFragment, which all find the one progress dialog by this tag.
     */
    private final static String TAG_PROGRESS_DIALOG = "com.obvara.touristroutes.TAG_PROGRESS_DIALOG";

    /**
     * True from startDownload until downloadComplete or downloadFailed; onCreate uses it to choose
     * between rebinding and prompting.
     */
    private boolean isDownloadInProgress = false;
	/**
	 * Set only by setupDownloadService; non-null means a bind was already requested, and onDestroy
	 * unbinds it.
	 */
	private ServiceConnection serviceConnection;
	/**
	 * Stays null until onServiceConnected runs, so onDestroy checks it before removing the
	 * listener.
	 */
	private Laadur laadur;

    /**
     * One receiver serves both the done and the progress actions and tells them apart by which
     * extras the intent carries.
     */
    BroadcastReceiver downloadServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The success extra marks the done broadcast; storing false makes getDBVersion start
            // the resource loader again on a later launch.
            if(intent.hasExtra(ResourceDownloadService.BROADCAST_EXTRA_SUCCESS)) {
                boolean result = intent.getExtras().getBoolean(ResourceDownloadService.BROADCAST_EXTRA_SUCCESS);
                SharedPrefsHelper.setResourcesDownloaded(MainActivity.this, result);
                log.d("Resources service done: " + result);
                    dismissProgressDialogFragment();
            } else if(intent.hasExtra(ResourceDownloadService.BROADCAST_EXTRA_TOTAL_PROGRESS)) {
                // The dialog may be gone, for example after a dismiss, and then progress updates
                // are ignored.
                ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG);
                ProgressDialog dialog = null;
                if(fragment != null) {
                    dialog = (ProgressDialog) fragment.getDialog();
                }

                if(dialog != null) {
                    // A default of -1 stands for an extra that is absent.
                    int maxProgress = intent.getIntExtra(ResourceDownloadService.BROADCAST_EXTRA_TOTAL_PROGRESS, -1);
                    int currentProgress = intent.getIntExtra(ResourceDownloadService.BROADCAST_EXTRA_CURRENT_PROGRESS, -1);
                    log.d("onReceive() total: " + maxProgress + ", current: " + currentProgress);

                    // With total 20 and current 5 the bar shows 5 of 20; a total of 0 or a missing
                    // extra switches to a spinner because there is no known size.
                    if(maxProgress > 0 && currentProgress >=0) {
                        dialog.setMax(maxProgress);
                        dialog.setProgress(currentProgress);
                    } else {
                        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    }
                }
            }
        }
    };

    /**
     * initLoader keeps one loader per id, so a repeated call with the same id reuses the existing
     * loader instead of creating another.
     */
    private static final int LOADER_ID_LANGUAGES = 6;
    private static final int LOADER_ID_RESOURCES = 7;

    private static final String TAG_LANGUAGES = "mobi.evraren.guideu.activity.TAG_LANGUAGES";

    /**
     * Filled by LanguageLoaderCallbacks and empty until a load finishes; the language menu item
     * shows a toast while it is empty.
     */
    private ArrayList<Language> languages = new ArrayList<>();
    private LanguageLoaderCallbacks languageLoaderCallbacks = new LanguageLoaderCallbacks(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
        getSupportActionBar().hide();

        // The screen is held in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Runs first so the menu appears whatever the data state is.
		setupMainMenuFragment();
        ((GuideuApplication) getApplicationContext()).setDlmListener(this);

        // A saved flag means the activity was re-created while a download was running.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_DOWNLOAD_IN_PROGRESS)) {
            isDownloadInProgress = savedInstanceState.getBoolean(KEY_DOWNLOAD_IN_PROGRESS);
        }

        // No data and no running download means a first install: the dialog is built with isUpdate
        // false, and rejecting it closes the activity.
        if(!DataDownloadHelper.isDataPresent(this) && !isDownloadInProgress) {
            askForUpdate(false);
        } else {
            if(!isDownloadInProgress) {
                getDBVersion();
            } else if(isDownloadInProgress) {
                // The download is still running, so binding again registers this new instance for
                // the Laadur callbacks.
                setupDownloadService(MainActivity.this);
            }
        }

        // register a receiver for resource service completion and progress updates
        registerReceiver(downloadServiceReceiver, new IntentFilter(ResourceDownloadService.INTENT_ACTION_DONE));
        // Registered once per instance and unregistered in onDestroy.
        registerReceiver(downloadServiceReceiver, new IntentFilter(ResourceDownloadService.INTENT_ACTION_PROGRESS_UPDATE));
	}

    private void getDBVersion() {
        // Read before the request so the response handler compares against the version stored at
        // launch.
        final int currentVersion = SharedPrefsHelper.getDBVersion(this);
        log.d("Requesting db version");
        GuideuApplication app = (GuideuApplication) getApplication();
        app.getQueue().add(new StringRequest(getString(R.string.url_get_db_version),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int serverDBVersion;
                        try {
                            // trim lets a body such as "12" followed by a newline parse as 12.
                            serverDBVersion = Integer.parseInt(response.trim());
                        } catch (NumberFormatException e) {
                            // no version number (e.g. an error page): go on as when the server is unreachable
                            startLanguageLoader();
                            return;
                        }
                        log.d("db version local: " + currentVersion + ", in server: " + serverDBVersion);
                        // For example, local 3 and server 4 shows the update dialog; local 4 and
                        // server 4 keeps the current data and only loads from it.
                        if(serverDBVersion > currentVersion) {
                            askForUpdate(true);
                        } else {
                            // start language/resource loaders
                            startLanguageLoader();
                            // Resources are fetched again only when the last service run did not
                            // report success.
                            if(!SharedPrefsHelper.isResourcesDownloaded(MainActivity.this)) {
                                updateResourceFiles();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log.e("Unable to get DB version from server. " + error.getMessage());
                // When the server can't be reached, languages still load from the local database,
                // but resources are not checked.
                startLanguageLoader();
            }
        }));
    }

    private void setupDownloadService(Context context) {
        log.d("Setting up download Service");
        // A retry finds the service bound already: the one connection is unbound in onDestroy.
        if (serviceConnection != null) {
            return;
        }
        serviceConnection = new android.content.ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                log.d("Service disconnected");
            }

            @SuppressWarnings("unused")
            @Override
            public void onServiceConnected(ComponentName name, IBinder rawBinder) {
                // Enables the library's own logging.
                Laadur.logsEnabled = true;
                log.d("Service connected, current is UI thread: " + Looper.getMainLooper().equals(Looper.myLooper()));
                Laadur.LocalBinder binder = (Laadur.LocalBinder) rawBinder;
                // LocalBinder gives this activity the service object directly, in the same
                // process.
                laadur = binder.getService();
                // Registers the activity for onDownloadStarted, onDownloadCompleted and
                // onDownloadError; onDestroy removes it.
                laadur.addListener(MainActivity.this);
            }
        };

        // BIND_AUTO_CREATE starts the service if it isn't running, so the bind works before any
        // download exists.
        context.bindService(new Intent(context, Laadur.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * isUpdate tells the dialog, and later updateRejected, whether old data exists to fall back
     * on.
     */
    private void askForUpdate(boolean isUpdate) {
        UpdateDialogFragment dialogFragment = UpdateDialogFragment.newInstance(isUpdate);
        Util.showDialogFragment(this, dialogFragment, "updateDialog");
    }

    /**
     * restoreSuccess decides whether Cancel keeps the activity open on the restored database;
     * isWriteError picks the message for a missing data folder.
     */
    private void showDownloadFailedDialog(final boolean restoreSuccess, boolean isWriteError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_error));
        builder.setMessage(isWriteError ? getString(R.string.err_writing_error) : getString(R.string.err_database_download_failed));

        builder.setPositiveButton(getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry shows the progress dialog again and runs the whole backup and download
                // sequence from the start.
                ProgressDialogFragment fragment = ProgressDialogFragment.newInstance();
                Util.showDialogFragment(MainActivity.this, fragment, TAG_PROGRESS_DIALOG);
                startDownload();
            }
        });

        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finish
                if(!restoreSuccess) {
                    MainActivity.this.finish();
                }
            }
        });

        final AlertDialog dialog =builder.create();
        // Touches outside the dialog are ignored, but a back press cancels it and the cancel
        // listener below always finishes the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MainActivity.this.finish();
            }
        });
        dialog.show();
    }

	private void setupMainMenuFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		MainMenuFragment menuFragment = (MainMenuFragment) fragmentManager
				.findFragmentByTag(FRAGMENT_TAG_MAIN_MENU);

		// After re-creation the FragmentManager has already restored the menu under its tag, so a
		// new one is added only when none is found.
		if (menuFragment == null) {
			menuFragment = MainMenuFragment.newInstance();

			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.add(R.id.layout_fragment_container,
					menuFragment, FRAGMENT_TAG_MAIN_MENU);
			// commitAllowingStateLoss lets the commit go ahead even after the activity's state has
			// been saved.
			fragmentTransaction.commitAllowingStateLoss();
		}

	}

    /**
     * Start the language loader that will read from the db
     */
    public void startLanguageLoader() {
        log.d("Start language loader");
        // Results come back in LanguageLoaderCallbacks.onLoadFinished.
        getSupportLoaderManager().initLoader(LOADER_ID_LANGUAGES, null, languageLoaderCallbacks);
    }

	@Override
	public void onChoiceDialogClick(final Language selectedLanguage) {
		// Saves and applies the chosen language code, then the activity is started again from its
		// own intent so every view is built anew.
		Util.saveAndSetLanguage(this, selectedLanguage.getLanguageCode());
		Intent restart = getIntent();
		finish();
		startActivity(restart);
	}

	@Override
	public void downloadComplete() {
        isDownloadInProgress = false;
        // test if database is usable
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        // A file that won't open counts as a failed download, which restores the backup.
        if(!dbHelper.openDataBase()) {
            downloadFailed();
            dbHelper.close();
        } else {
            dbHelper.close();
            // set newest DB version number in shared preferences
            updateDBVersion();
            // Resources, the deletion of the backup and the language load all follow only once the
            // new database has opened.
            updateResourceFiles();
            // delete old database file
            DataDownloadHelper.deleteBackupDb(this, null);
            startLanguageLoader();
        }
	}

    private void updateResourceFiles() {
        // Uses a new callback object each time; results arrive in
        // ResourcesLoaderCallback.onLoadFinished.
        getSupportLoaderManager().initLoader(LOADER_ID_RESOURCES, null, new ResourcesLoaderCallback());
    }

    /**
     * Asks the server for the version again and stores it, so the next launch's comparison in
     * getDBVersion sees the new data as current.
     */
    private void updateDBVersion() {
        log.d("Updating DB version in shared preferences");
        GuideuApplication app = (GuideuApplication) getApplication();
        app.getQueue().add(new StringRequest(getString(R.string.url_get_db_version),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            int version = Integer.parseInt(response.trim());
                            SharedPrefsHelper.setDBVersion(MainActivity.this, version);
                        } catch (NumberFormatException e) {
                            // no version number: the stored version stays, as on a request error
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log.d("DB Version request error: " + error.getMessage());
            }
        }));
    }

    private void downloadFailed(final boolean showErrorMessage, final boolean isWriteError) {
        isDownloadInProgress = false;
        // Restoring is asynchronous; the dialog and cleanup wait for onDBRestoreDone.
        DataDownloadHelper.restorePreviousDatabase(this, new DataDownloadHelper.DbRestoreListener(){
            @Override
            public void onDBRestoreDone(boolean wasSuccessful) {
                postDownloadFailFallback(wasSuccessful, showErrorMessage, isWriteError);
            }
        });
    }

    @Override
    public void downloadFailed() {
	    log.d("onDownloadFailed");
	    // Failures reported by the download callbacks show the error dialog with the download
	    // message, not the write one.
	    downloadFailed(true, false);
    }

    @Override
    public void onDownloadStarted(Download download) {
        log.d("onDownloadStarted: " + download);
    }

    @Override
    public void onDownloadCompleted(Download download) {
        log.d("onDownloadCompleted: " + download);
        // Laadur completion goes through the same checks as the application's downloadComplete
        // callback.
        downloadComplete();
    }

    /**
     * Starts the resource download service with the resource paths read from the database.
     */
    private class ResourcesLoaderCallback implements LoaderManager.LoaderCallbacks<String[]> {

        @Override
        public Loader<String[]> onCreateLoader(int id, Bundle args) {
            return new ResourceFilesLoader(MainActivity.this, LOADER_ID_RESOURCES);
        }

        @Override
        public void onLoadFinished(Loader<String[]> loader, String[] dbResources) {
            log.d("Finished loading the resource files");
            // A null result starts no service, so the progress dialog stays until something else
            // dismisses it.
            if(dbResources != null) {
                // start resource download service with the db resource paths and the current resource folder content
                Intent resourceIntent = new Intent(MainActivity.this, ResourceDownloadService.class);
                resourceIntent.putExtra(ResourceDownloadService.EXTRA_DB_RESOURCE_PATHS, dbResources);
                File resourceFolder = Util.getResourceFolderPath(MainActivity.this);
                // A missing folder is sent as an empty array, so the service gets an array for
                // this extra in both branches.
                if(!resourceFolder.exists()) {
                    resourceIntent.putExtra(ResourceDownloadService.EXTRA_RESOURCE_FOLDER_CONTENT, new String[] {});
                } else {
                    // File.list gives file names only, not full paths.
                    String[] resourceFolderFiles = resourceFolder.list();
                    resourceIntent.putExtra(ResourceDownloadService.EXTRA_RESOURCE_FOLDER_CONTENT, resourceFolderFiles);
                }

                startService(resourceIntent);
            }
        }

        @Override
        public void onLoaderReset(Loader<String[]> loader) {

        }
    }

    @Override
    public void onDownloadError(Download download, String message) {
        log.d("onDownloadError: " + download + ", message=" + message);
        // Download errors share the failure path with a database that won't open.
        downloadFailed();
    }

    private void dismissProgressDialogFragment() {
        log.d("dismissProgressDialogFragment()");
        Util.dismissDialogFragment(this, TAG_PROGRESS_DIALOG);
    }

    private void postDownloadFailFallback(boolean restoreSuccessful, boolean showErrorDialog, boolean isWriteError) {
        // Dismissed first so the error dialog isn't shown behind the progress dialog.
        dismissProgressDialogFragment();

        // Restore failed: the broken database file is deleted and no languages are loaded.
        if(!restoreSuccessful) {
            // delete broken database file
            DataDownloadHelper.deleteDb(this, null);
        } else {
            // Restore worked: the backup is no longer needed, and languages load from the restored
            // database.
            DataDownloadHelper.deleteBackupDb(this, null);
            startLanguageLoader();
        }

        if(showErrorDialog) {
            showDownloadFailedDialog(restoreSuccessful, isWriteError);
        }
    }

    private class LanguageLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Language>> {

        private Context context;

        private LanguageLoaderCallbacks(Context context) {
            this.context = context;
        }

        @Override
        public Loader<List<Language>> onCreateLoader(int id, Bundle args) {
            return new LanguagesLoader(context, LOADER_ID_LANGUAGES);
        }

        @Override
        public void onLoadFinished(Loader<List<Language>> loader, List<Language> data) {
            log.d("Finished loading the languages");
            // Cleared before adding so a repeated load replaces the list instead of appending;
            // null leaves it empty.
            languages.clear();
            if (data != null) {
                languages.addAll(data);
                Util.setDbLanguages(languages, MainActivity.this);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Language>> loader) {

        }
    }

    @Override
    public void onProgressUpdate(Download download) {
    }

    @Override
    public void updateAccepted() {
        log.d("updateAccepted()");
        // On failure postDownloadFailFallback dismisses this dialog; on success it stays until the
        // resource service broadcasts its result.
        ProgressDialogFragment fragment = ProgressDialogFragment.newInstance();
        Util.showDialogFragment(this, fragment, TAG_PROGRESS_DIALOG);
        startDownload();
    }

    public void startDownload() {
        log.d("startDownload()");
        // Set before the backup starts so a re-creation at any later point rebinds instead of
        // prompting.
        isDownloadInProgress = true;
        DataDownloadHelper.backupPreviousDatabase(this, true, new DataDownloadHelper.DbBackupListener() {
            @Override
            public void onDBBackupDone(boolean wasSuccessful) {
                log.d("onDBBackupDone - success : " + wasSuccessful);
                // Runs whether or not the backup succeeded; the bind is requested before the
                // download request starts.
                setupDownloadService(MainActivity.this);
                download(MainActivity.this);
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads this value so a screen rebuilt during a download binds again.
        super.onSaveInstanceState(outState);
        // read in onCreate, so that a screen made again during a download binds to it again
        outState.putBoolean(KEY_DOWNLOAD_IN_PROGRESS, isDownloadInProgress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only set once the service has connected.
        if(laadur != null) {
            laadur.removeListener(this);
        }

        if(serviceConnection != null) {
            unbindService(serviceConnection);
        }

        // Matches the registration in onCreate.
        unregisterReceiver(downloadServiceReceiver);
    }

	/**
	 * Downloads the guideu data using Laadur.
	 *
	 * @param context Context to get the folder path to download in.
	 */
	private void download(Context context) {
		File folderPath = Util.getDataDir(context);
		// With no data folder there is nothing to write into, so this is reported as a write
		// error.
		if (folderPath == null) {
			log.e("can't download - no directory to download into.");
            downloadFailed(true, true);
		} else {
			DownloadRequest.Builder builder = DownloadRequest.builder();
			builder.setFolderPath(folderPath);
			builder.setUri(getString(R.string.url_get_db));
			builder.setFileName(DataDownloadHelper.DATA_FILE_NAME);

			Intent intent = new Intent(this, MainActivity.class);
			// This PendingIntent, passed as the request's content intent, opens MainActivity.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
			builder.setContentIntent(pendingIntent);
			// The text resource is a format string that receives the app name.
			builder.setTitle(String.format(getString(R.string.text_database_download), getString(R.string.app_name)));
			// The context passed in starts the request; its completion arrives through the Laadur
			// listener methods.
			builder.build().start(context);
		}
	}

    @Override
    public void updateRejected(boolean isUpdate) {
        log.d("updateRejected(" + isUpdate + ")");
        // Declining the first download leaves no data, so the activity closes; declining an update
        // keeps the old data and the screen.
        if (!isUpdate) {
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_feedback:
                Util.sendEmail(this, getString(R.string.feedback_email), getString(R.string.text_feedback_title));
                break;
            case R.id.menu_language:
                // Languages arrive only after the loader finishes, so an early tap gets a toast
                // instead of an empty dialog.
                if(languages.isEmpty()) {
                    Toast.makeText(this, R.string.err_languages_not_available, Toast.LENGTH_LONG).show();
                } else {
                    LangChoiceDialogFragment languageChoice = LangChoiceDialogFragment.newInstance(getString(R.string.title_choose_language),
                            languages);
                    Util.showDialogFragment(this, languageChoice, TAG_LANGUAGES);
                }

                break;
            case R.id.menu_about:
                showAboutDialog();
                break;
            default:
                // Unhandled items go to the superclass, and its result is returned.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_about_dialog));
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View aboutLayout = inflater.inflate(R.layout.about_dialog_layout, null);
        builder.setView(aboutLayout);
        // The listener does nothing; an AlertDialog button closes the dialog on its own.
        builder.setNegativeButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
