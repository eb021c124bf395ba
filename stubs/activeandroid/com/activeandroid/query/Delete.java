// Small working replacement for ActiveAndroid's Delete, written from this app's calls; not the original.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

	private Class<? extends Model> type;

	/**
	 * Always deletes all rows; ActiveAndroid's from returns a From that can take a where.
	 */
	public Delete from(Class<? extends Model> type) {
		this.type = type;
		return this;
	}

	public void execute() {
		Model.database(type).delete(Model.tableName(type), null, null);
	}
}
