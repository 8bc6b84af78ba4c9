/*
 * Abstract SQL dialect in which each subclass supplies its name, its paging syntax, its identity
 * query and its sequence syntax.
 */
package cc.zuv.orm.adapter;

public abstract class Adapter {

	public abstract boolean supportsLimitOffset();

	public abstract String getAdapterName();

	public abstract String getLimitString(String sql, int limit, int offset);

	public abstract String getSequenceNextValString(String sequenceName);

	public abstract String getIdentitySelectString();

}
