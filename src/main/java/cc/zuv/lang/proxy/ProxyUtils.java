package cc.zuv.lang.proxy;

/**
 * 代理类操作工具
 */
public class ProxyUtils {
}
