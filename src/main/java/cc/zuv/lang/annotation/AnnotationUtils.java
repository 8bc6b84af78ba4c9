package cc.zuv.lang.annotation;

/**
 * 注解工具
 */
public class AnnotationUtils {
}
