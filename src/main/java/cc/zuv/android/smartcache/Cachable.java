package cc.zuv.android.smartcache;

/**
 * 可缓存的对象, identity 为其在目录(catalog)内的标识
 */
public interface Cachable {

	String getIdentity();
}
