/*
 * Runtime-retained marker for a belongs-to link on a field or getter; foreignKey is an empty
 * string unless one is given.
 */
package cc.zuv.orm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 属于 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD, ElementType.METHOD })
public @interface BelongsTo {

	String foreignKey() default "";
}
