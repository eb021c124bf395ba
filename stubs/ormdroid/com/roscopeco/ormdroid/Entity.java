// Small working replacement for ORMDroid's Entity (with this app's own setTransient), written from this app's calls; not the original.
package com.roscopeco.ormdroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of the table named by @Table (else the simple class name): one column per public
 * non-static non-final field, the @Column(primaryKey = true) int field being the row id.
 * A new entity is transient (save inserts it); a loaded one is not (save updates it).
 */
public abstract class Entity {

	private boolean mTransient = true;

	public void setTransient(boolean isTransient) {
		mTransient = isTransient;
	}

	/** Inserts (transient) or updates this row and returns its id. */
	public int save() {
		Class<?> type = getClass();
		Field pk = primaryKey(type);
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields(type)) {
				if (f.equals(pk)) continue;
				String name = "\"" + columnName(f) + "\"";
				Object v = f.get(this);
				if (v == null) values.putNull(name);
				else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
				else if (v instanceof Float || v instanceof Double) values.put(name, ((Number) v).doubleValue());
				else if (v instanceof Number) values.put(name, ((Number) v).longValue());
				else values.put(name, v.toString());
			}
			SQLiteDatabase db = database(type);
			if (mTransient) {
				pk.setInt(this, (int) db.insertOrThrow(tableName(type), null, values));
				mTransient = false;
			} else {
				db.update(tableName(type), values, "\"" + columnName(pk) + "\" = ?", new String[] { String.valueOf(pk.getInt(this)) });
			}
			return pk.getInt(this);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public void delete() {
		Class<?> type = getClass();
		Field pk = primaryKey(type);
		try {
			database(type).delete(tableName(type), "\"" + columnName(pk) + "\" = ?", new String[] { String.valueOf(pk.getInt(this)) });
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T extends Entity> Query<T> query(Class<T> type) {
		return new Query<T>(type);
	}

	static String tableName(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		return table != null ? table.name() : type.getSimpleName();
	}

	static String columnName(Field f) {
		Column c = f.getAnnotation(Column.class);
		return c != null && c.name().length() > 0 ? c.name() : f.getName();
	}

	static Field primaryKey(Class<?> type) {
		for (Field f : fields(type)) {
			Column c = f.getAnnotation(Column.class);
			if (c != null && c.primaryKey()) return f;
		}
		// Throws here; ORMDroid falls back to a field named id or _id.
		throw new IllegalArgumentException(type + " has no @Column(primaryKey = true) field");
	}

	static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field f : type.getFields()) {
			if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) fields.add(f);
		}
		return fields;
	}

	/** The app's database, with the entity's table created on its first use. */
	static SQLiteDatabase database(Class<?> type) {
		synchronized (ORMDroidApplication.class) {
			SQLiteDatabase db = ORMDroidApplication.helper.getWritableDatabase();
			if (ORMDroidApplication.created.add(type)) {
				Field pk = primaryKey(type);
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type) + " (");
				for (Field f : fields(type)) {
					Class<?> t = f.getType();
					String sqlType = f.equals(pk) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : t == String.class ? "TEXT"
							: t == float.class || t == double.class || t == Float.class || t == Double.class ? "REAL" : "INTEGER";
					if (sql.charAt(sql.length() - 1) != '(') sql.append(", ");
					sql.append('"').append(columnName(f)).append("\" ").append(sqlType);
				}
				db.execSQL(sql.append(')').toString());
			}
			return db;
		}
	}

	/** Matching rows as entities that are not transient (orderBy and limit may be null). */
	static <T extends Entity> List<T> load(Class<T> type, String where, String[] args, String orderBy, String limit) {
		List<T> rows = new ArrayList<T>();
		List<Field> fields = fields(type);
		Cursor c = database(type).query(tableName(type), null, where, args, null, null, orderBy, limit);
		try {
			while (c.moveToNext()) {
				T row = type.newInstance();
				((Entity) row).mTransient = false;
				for (Field f : fields) {
					int i = c.getColumnIndexOrThrow(columnName(f));
					Class<?> t = f.getType();
					// NULL in a column of a boxed number reads as 0 (Cursor.getInt), as TimesheetItem's callers expect.
					if (c.isNull(i) && !Number.class.isAssignableFrom(t)) {
						if (!t.isPrimitive()) f.set(row, null);
					} else if (t == String.class) f.set(row, c.getString(i));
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
}
