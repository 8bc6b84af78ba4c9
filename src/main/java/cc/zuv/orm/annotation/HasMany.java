/*
 * Runtime-retained marker for a has-many link on a field or getter. foreignKey and order are empty
 * unless given, and dependent defaults to NULLIFY.
 */
package cc.zuv.orm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 拥有多个 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD, ElementType.METHOD })
public @interface HasMany {

	String foreignKey() default "";

	DependentType dependent() default DependentType.NULLIFY;

	String order() default "";
}
