/*
 * Produces an instance of T on each call to build().
 */
package cc.zuv.lang.builder;

/**
 * 创建器
 */
public interface Builder<T> {
    T build();
}
