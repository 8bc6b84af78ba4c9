/*
 * Runtime-retained marker for a primary-key field or getter. value names its column and defaults
 * to "id"; generate picks the key strategy and defaults to AUTO.
 */
package cc.zuv.android.database.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import cc.zuv.orm.annotation.GeneratorType;

/** 主键 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD, ElementType.METHOD })
public @interface Id {

	String value() default "id";

	GeneratorType generate() default GeneratorType.AUTO;
}
