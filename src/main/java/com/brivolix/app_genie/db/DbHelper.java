/*
 * Opens the app's SQLite database "genie" and makes sure its one table, genie_apps, exists. Each
 * row holds scraped store metadata, install and launch counters, scores and flags for one package
 * name. open() builds the SQLiteOpenHelper and stores the writable database in the static mDb, so
 * every DbHelper shares the most recently opened handle. open() must be called before mDb is used.
 */
package com.brivolix.app_genie.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DbHelper {
    private static final String DATABASE_NAME = "genie";
    private static final String DATABASE_TABLE_NAME = "genie_apps";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing installs, which drops the
     * table.
     */
    private static final int DATABASE_VERSION = 5;

    private DatabaseHelper mDbHelper;

    public static SQLiteDatabase mDb;
    private final Context mCtx;

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {

            // PackageName is the primary key, so each package has at most one row.
            db.execSQL(
                "CREATE TABLE " + DATABASE_TABLE_NAME + " ("
                + "PackageName TEXT PRIMARY KEY, "
                + "ScrapeStatus INTEGER, InstallStatus INTEGER, VisibilityStatus INTEGER, Name TEXT, Description TEXT, DetectedLanguage TEXT, Category TEXT, Developer TEXT, IconURL TEXT, "
                + "CurrencyCode TEXT, Price INTEGER, USPrice TEXT, "
                + "Rating INTEGER, CommentCount INTEGER, SimilarApps TEXT, "
                + "InstallCount INTEGER, RecommendedCount INTEGER, LaunchCount INTEGER, LastLaunched INTEGER, Score INTEGER, "
                + "PackageNameOfStrongestRecommender TEXT, ScoreFromStrongestRecommender INTEGER, "

                + "Label TEXT, Flags INTEGER, "

                + "CoronaIconCreated INTEGER, "

                + "MetaDataLastUpdated INTEGER, LastModified INTEGER, Created INTEGER"

                + ");"
            );
       }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration is done: an upgrade to any newer version discards all rows and
            // recreates the schema from onCreate.
            Log.w("GenieDbHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME + ";");
            onCreate(db);
        }
    }

    public DbHelper(Context ctx) {
        mCtx = ctx;
    }

    public final DbHelper open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        // The first call creates the database file and runs onCreate or onUpgrade as needed; it
        // throws if the database cannot be opened for writing.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
}
