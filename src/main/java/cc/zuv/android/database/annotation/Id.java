package cc.zuv.android.database.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import cc.zuv.orm.annotation.GeneratorType;

/** 主键, 照 cc.zuv.orm.annotation.Id; SmartRecord 以该字段(列名即字段名)为自增主键, 值为0时插入由库分配 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD, ElementType.METHOD })
public @interface Id {

	String value() default "id";

	GeneratorType generate() default GeneratorType.AUTO;
}
