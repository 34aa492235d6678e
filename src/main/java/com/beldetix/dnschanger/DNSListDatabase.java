package com.beldetix.dnschanger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the downloaded preset list. The dns column comes first because the application reads
 * column 0 as the value and columns 1 and 2 as the label. dns is unique, so replaceOrThrow
 * overwrites a server that a later download lists again.
 */
public class DNSListDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dnslist.db";
    private static final int DATABASE_VERSION = 1;

    public DNSListDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE dnslist (dns TEXT PRIMARY KEY, country TEXT, isp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
