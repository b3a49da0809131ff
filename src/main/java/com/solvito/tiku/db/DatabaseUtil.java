package com.solvito.tiku.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app database. live_vod holds one row a recording, keyed by vodId.
 */
public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE live_vod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The row of vodId, or a LiveVod of empty strings when there is none. */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT status, localPath FROM live_vod WHERE vodId = ?", new String[] { vodId });
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	/** Writes status and localPath to the row of vodId, making the row when it is not there yet. */
	public void UpdateVodId(LiveVod vod, String vodId) {
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO live_vod (vodId, status, localPath) VALUES (?, ?, ?)",
				new Object[] { vodId, vod.status, vod.localPath });
	}
}
