/*
 * Opens the local SQLite database for news posts at version 1 and passes table creation and
 * upgrades to NewsPostsTable. The helper creates the file on first use and calls onUpgrade when
 * the version constant increases.
 */
package com.cyvinix.starbound.guide.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewsPostDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "newspost.db";
    private static final int DATABASE_VERSION = 1;

    public NewsPostDatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database){
        NewsPostsTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        NewsPostsTable.onUpgrade(db, oldVersion, newVersion);
    }
}
