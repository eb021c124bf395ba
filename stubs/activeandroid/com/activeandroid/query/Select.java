// Small working replacement for ActiveAndroid's Select, written from this app's calls; not the original.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

	public <T extends Model> From<T> from(Class<T> type) {
		return new From<T>(type);
	}
}
