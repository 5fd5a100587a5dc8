package mobi.evraren.guideu.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ee.mobi.scrolls.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import mobi.evraren.guideu.util.Util;

/** Class that controls and creates database */
public class DataBaseCreator extends SQLiteOpenHelper
{
    private final Log log = Log.getInstance(this);

    private final String dbName;
    private final Context myContext;

    public DataBaseCreator(Context context, String dbName)
    {
        // The version is fixed at 1, and onCreate and onUpgrade are empty, so the schema comes
        // only from the asset file copied in createDataBase.
        super(context, dbName, null, 1);
        this.dbName = dbName;
        this.myContext = context;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own
     * database.
     * */
    public void createDataBase(Context context) throws IOException
    {
        String dbFullPath = Util.getDbPath(context, dbName);

        // Only the file's existence is checked, so an existing database file is never replaced,
        // even if the asset has changed.
        boolean dbExist = checkDataBase(dbFullPath);

        if (!dbExist)
        {
            // By calling this method an empty database will be created into
            // the default system path
            // of your application so we are gonna be able to overwrite that
            // database with our database.

            this.getReadableDatabase();

            copyDataBase(dbFullPath, dbName);
        }

    }

    /**
     * Check if the database already exist to avoid re-copying the file each time
     * you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    public static boolean checkDataBase(String dbFullPath)
    {
        File db = new File(dbFullPath);
        return db.exists();
    }

    /**
     * Copies your database from your local assets-folder to the
     * just created empty database in the system folder, from where it can be
     * accessed and handled. This is done by transferring bytestream.
     */
    private void copyDataBase(String dbFullPath, String dbName) throws IOException
    {
        log.d("Copying database");

        // Only the top level of the assets folder is listed. If no asset has this name, nothing is
        // copied and the empty database created above stays in place.
        boolean dbexist = Arrays.asList(myContext.getAssets().list("")).contains(dbName);
        log.d("Database exists in assets: " + String.valueOf(dbexist));

        if (dbexist)
        {
            InputStream myInput = myContext.getAssets().open(dbName);

            OutputStream myOutput = new FileOutputStream(dbFullPath);

            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((length = myInput.read(buffer)) > 0)
            {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        }

        log.d("Database copyind done");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }
}
