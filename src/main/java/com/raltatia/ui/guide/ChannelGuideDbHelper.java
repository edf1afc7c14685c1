package com.raltatia.ui.guide;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The channel-guide database behind ChannelGuideContentProvider: events (programmes, and a
 * radio's current song at channel id + 100000000), dvrs (a recording status per event) and
 * requests. The dvrs columns differ from the events ones, so the provider's join stays
 * unambiguous.
 */
class ChannelGuideDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "channel_guide.db";
    private static final int DATABASE_VERSION = 1;

    ChannelGuideDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (" +
                "id INTEGER PRIMARY KEY" +
                ", channel_id INTEGER" +
                ", channel_type TEXT" +
                ", name TEXT" +
                ", description TEXT" +
                ", start INTEGER" +
                ", end INTEGER" +
                ", img TEXT" +
                ", ppv INTEGER" +
                ", ticket INTEGER" +
                ", modified INTEGER" +
                ", purchase_url TEXT)");
        db.execSQL("CREATE TABLE dvrs (event_id INTEGER PRIMARY KEY, status TEXT)");
        db.execSQL("CREATE TABLE requests (id INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }
}
