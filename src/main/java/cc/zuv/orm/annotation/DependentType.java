/*
 * Three dependent choices; HasOne and HasMany both default theirs to NULLIFY.
 */
package cc.zuv.orm.annotation;

public enum DependentType {

	DESTROY, DELETE, NULLIFY

}
