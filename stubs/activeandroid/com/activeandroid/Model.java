// Small working replacement for ActiveAndroid's Model, written from this app's calls; not the original.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A row of the table named by the subclass's @Table (else its simple class name), with an "Id"
 * primary key and one column per @Column field.
 */
public abstract class Model {

	private Long mId;

	public final Long getId() {
		return mId;
	}

	/** Inserts the row, or replaces the row with this id once it has one. */
	public final void save() {
		ContentValues values = new ContentValues();
		if (mId != null) values.put("Id", mId);
		try {
			for (Field f : columns(getClass())) {
				String name = "\"" + f.getAnnotation(Column.class).name() + "\"";
				Object v = f.get(this);
				if (v == null) values.putNull(name);
				else if (v instanceof Date) values.put(name, ((Date) v).getTime());
				else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
				else if (v instanceof Float || v instanceof Double) values.put(name, ((Number) v).doubleValue());
				else if (v instanceof Number) values.put(name, ((Number) v).longValue());
				else values.put(name, v.toString());
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		// This stub replaces the row, deleting and reinserting any row with this Id, and it throws
		// on failure. ActiveAndroid's own save inserts a model without an id and updates one that
		// has an id, and SQLiteDatabase.insert gives -1 on failure instead of throwing.
		mId = database(getClass()).replaceOrThrow(tableName(getClass()), null, values);
		ActiveAndroid.objects.put(key(getClass(), mId), this);
	}

	public final void delete() {
		database(getClass()).delete(tableName(getClass()), "Id=?", new String[] { String.valueOf(mId) });
		ActiveAndroid.objects.remove(key(getClass(), mId));
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		return o instanceof Model && mId != null && mId.equals(((Model) o).mId)
				&& tableName(getClass()).equals(tableName(o.getClass()));
	}

	@Override
	public int hashCode() {
		return mId == null ? super.hashCode() : mId.hashCode();
	}

	public static String tableName(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		return table != null ? table.name() : type.getSimpleName();
	}

	/** The app's database, with the table of this model created on its first use. */
	public static synchronized SQLiteDatabase database(Class<?> type) {
		SQLiteDatabase db = ActiveAndroid.helper.getWritableDatabase();
		// The stub creates each model's table and indexes here, on first use after initialize.
		// ActiveAndroid instead creates every declared model's table when the database is first
		// created.
		if (ActiveAndroid.created.add(type)) {
			String table = tableName(type);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : columns(type)) {
				Class<?> t = f.getType();
				String sqlType = t == String.class ? "TEXT"
						: t == float.class || t == double.class || t == Float.class || t == Double.class ? "REAL" : "INTEGER";
				sql.append(", \"").append(f.getAnnotation(Column.class).name()).append("\" ").append(sqlType);
			}
			db.execSQL(sql.append(')').toString());
			for (Field f : columns(type)) {
				Column c = f.getAnnotation(Column.class);
				if (c.index()) db.execSQL("CREATE INDEX IF NOT EXISTS index_" + table + "_" + c.name() + " ON " + table + " (\"" + c.name() + "\")");
			}
		}
		return db;
	}

	/** Rows of the model's table as model objects, one per row, refreshed from it (orderBy and limit may be null). */
	public static <T extends Model> List<T> load(Class<T> type, String where, String[] args, String orderBy, String limit) {
		List<T> rows = new ArrayList<T>();
		List<Field> fields = columns(type);
		Cursor c = database(type).query(tableName(type), null, where, args, null, null, orderBy, limit);
		try {
			while (c.moveToNext()) {
				long id = c.getLong(c.getColumnIndexOrThrow("Id"));
				T row = type.cast(ActiveAndroid.objects.get(key(type, id)));
				if (row == null) {
					row = type.newInstance();
					((Model) row).mId = id;
					ActiveAndroid.objects.put(key(type, id), row);
				}
				for (Field f : fields) {
					int i = c.getColumnIndexOrThrow(f.getAnnotation(Column.class).name());
					Class<?> t = f.getType();
					if (c.isNull(i)) {
						if (!t.isPrimitive()) f.set(row, null);
					} else if (t == String.class) f.set(row, c.getString(i));
					else if (t == Date.class) f.set(row, new Date(c.getLong(i)));
					else if (t == boolean.class || t == Boolean.class) f.set(row, c.getInt(i) != 0);
					else if (t == int.class || t == Integer.class) f.set(row, c.getInt(i));
					else if (t == long.class || t == Long.class) f.set(row, c.getLong(i));
					else if (t == float.class || t == Float.class) f.set(row, c.getFloat(i));
					else if (t == double.class || t == Double.class) f.set(row, c.getDouble(i));
				}
				rows.add(row);
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return rows;
	}

	private static String key(Class<?> type, Long id) {
		return tableName(type) + "#" + id;
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> k = type; k != Model.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (f.isAnnotationPresent(Column.class)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}
}
