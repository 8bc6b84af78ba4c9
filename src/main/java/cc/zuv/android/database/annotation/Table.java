/*
 * Runtime-retained, class-level marker that holds a table name.
 */
package cc.zuv.android.database.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 表名 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface Table {

	// There is no default, so every use of the annotation must supply a name.
	String name();
}
