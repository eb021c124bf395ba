// Small working replacement for ActiveAndroid's ActiveAndroid, written from this app's calls; not the original.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ActiveAndroid {

	static SQLiteOpenHelper helper;
	static final Set<Class<?>> created = new HashSet<Class<?>>();
	/** One object per table and id: loads refresh it, saves keep it, deletes drop it. */
	static final Map<String, Model> objects = Collections.synchronizedMap(new HashMap<String, Model>());

	/** Points the library at the database "activeandroid.db" of this context; replaces any earlier one. */
	public static synchronized void initialize(Context context) {
		if (helper != null) helper.close();
		created.clear();
		objects.clear();
		// The name is fixed here; ActiveAndroid takes it from the manifest's AA_DB_NAME.
		helper = new SQLiteOpenHelper(context, "activeandroid.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}
}
