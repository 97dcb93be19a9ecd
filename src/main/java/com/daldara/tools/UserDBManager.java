/*
 * Keeps saved account rows in a local SQLite table keyed by username, through one shared helper.
 * init must run before getInstance returns anything but null. Rows are written whole, so saving an
 * existing username replaces its earlier row.
 */
package com.daldara.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDBManager extends SQLiteOpenHelper {
	private static UserDBManager instance;
	private final Context context;

	private UserDBManager(Context context) {
		super(context, "daldara_users.db", null, 1);
		this.context = context;
	}

	public static void init(Context context) {
		// Rebuilds the helper only when it is absent or bound to another application context, so
		// repeated calls from activities reuse one helper.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new UserDBManager(context.getApplicationContext());
		}
	}

	public static UserDBManager getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE users (username TEXT PRIMARY KEY, pwd TEXT,"
				+ " usertype TEXT, savepwd TEXT, autologin TEXT, isidentity TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addNormalUserInfo(String username, String pwd, String usertype,
			String savepwd, String autologin, String isidentity) {
		getWritableDatabase().execSQL(
				"INSERT OR REPLACE INTO users VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { username, pwd, usertype, savepwd, autologin, isidentity });
	}
}
