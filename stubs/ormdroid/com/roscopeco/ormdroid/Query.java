// Small working replacement for ORMDroid's Query (with this app's own extra execute methods), written from this app's calls; not the original.
package com.roscopeco.ormdroid;

import java.util.List;

public class Query<T extends Entity> {

	/** A condition on one column with one bound value. */
	public static final class SQLExpression {
		final String sql;
		final String arg;

		SQLExpression(String column, String op, Object value) {
			sql = "\"" + column + "\" " + op + " ?";
			arg = String.valueOf(value);
		}
	}

	public static SQLExpression eql(String column, Object value) {
		return new SQLExpression(column, "=", value);
	}

	public static SQLExpression geq(String column, Object value) {
		return new SQLExpression(column, ">=", value);
	}

	private final Class<T> type;
	private SQLExpression where;
	private String orderBy;

	Query(Class<T> type) {
		this.type = type;
	}

	public Query<T> where(SQLExpression expression) {
		where = expression;
		return this;
	}

	public Query<T> orderBy(String... columns) {
		orderBy = android.text.TextUtils.join(", ", columns);
		return this;
	}

	/** The first matching row, or null. */
	public T execute() {
		List<T> rows = run("1");
		return rows.isEmpty() ? null : rows.get(0);
	}

	public List<T> executeMulti() {
		return run(null);
	}

	/** Risk rows of one SJA, by sort. */
	public List<T> executeOrderBySort(int sjaId) {
		return where(eql("sja_id", sjaId)).orderBy("sort").executeMulti();
	}

	/** Checkpoint rows of one IA, by sort. */
	public List<T> executeCheckpointOrderBySort(int iaId) {
		return where(eql("ai_id", iaId)).orderBy("sort").executeMulti();
	}

	/** At most 200 matching rows, newest id first. */
	public List<T> execute200OrderByIdDesc() {
		orderBy = "\"" + Entity.columnName(Entity.primaryKey(type)) + "\" DESC";
		return run("200");
	}

	private List<T> run(String limit) {
		return Entity.load(type, where == null ? null : where.sql, where == null ? null : new String[] { where.arg }, orderBy, limit);
	}
}
