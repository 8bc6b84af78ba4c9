/*
 * SQLite dialect: it pages with LIMIT, reads generated keys with last_insert_rowid() and has no
 * sequence syntax.
 */
package cc.zuv.orm.adapter;

public class SqliteAdapter extends Adapter {

	public String getAdapterName() {
		return "sqlite";
	}

	public String getLimitString(String sql, int limit, int offset) {
		// An offset of 0 is left out, so limit 10 gives "sql limit 10", while offset 20 gives "sql
		// limit 20,10", with the offset written before the count.
		if (offset == 0) {
			return sql + " limit " + limit;
		} else {
			return sql + " limit " + offset + "," + limit;
		}
	}

	public boolean supportsLimitOffset() {
		return true;
	}

	public String getIdentitySelectString() {
		return "select last_insert_rowid()";
	}

	public String getSequenceNextValString(String sequenceName) {
		return null;
	}

}
