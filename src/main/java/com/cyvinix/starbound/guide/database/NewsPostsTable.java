/*
 * Holds the table and column names for stored news posts and the SQL that builds the table. The
 * database helper calls these static methods from its own create and upgrade callbacks, so callers
 * can reuse the same name constants in queries.
 */
package com.cyvinix.starbound.guide.database;

import android.database.sqlite.SQLiteDatabase;

public class NewsPostsTable {

    public static final String TABLE_NEWSPOSTS = "newsposts";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_UNREAD = "unread";

    /**
     * _id autoincrements, and unread is the only column that allows null. Because date is UNIQUE,
     * inserting a second post with the same date string violates the constraint.
     */
    private static final String DATABASE_CREATE =
            "create table " +
                    TABLE_NEWSPOSTS +
                    "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_TITLE + " text not null, " +
                    COLUMN_DESCRIPTION + " text not null, " +
                    COLUMN_URI + " text not null, " +
                    COLUMN_DATE + " text not null UNIQUE, " +
                    COLUMN_AUTHOR + " text not null, " +
                    COLUMN_CONTENT + " text not null, " +
                    COLUMN_UNREAD + " integer" +
                    ");";

    public static void onCreate(SQLiteDatabase database){
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Any version change drops the table and recreates it empty, so every stored post is discarded
     * rather than migrated.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWSPOSTS);
        onCreate(database);
    }
}
