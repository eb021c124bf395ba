// Small working replacement for ActiveAndroid's From, written from this app's calls; not the original.
package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.List;

public final class From<T extends Model> {

	private final Class<T> type;
	private String where;
	private String[] args;
	private String orderBy;

	From(Class<T> type) {
		this.type = type;
	}

	public From<T> where(String clause, Object... values) {
		where = clause;
		args = new String[values.length];
		for (int i = 0; i < values.length; i++) args[i] = String.valueOf(values[i]);
		return this;
	}

	public From<T> orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	public List<T> execute() {
		return Model.load(type, where, args, orderBy, null);
	}

	public T executeSingle() {
		List<T> rows = Model.load(type, where, args, orderBy, "1");
		return rows.isEmpty() ? null : rows.get(0);
	}
}
