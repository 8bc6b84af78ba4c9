/*
 * Reflective field access. getField finds a field declared directly on a class at any access
 * level. The value helpers delegate to Field.get and Field.set, which throw IllegalAccessException
 * for inaccessible fields. debugMember prints each declared field's name, type and public flag.
 */
package cc.zuv.lang.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 属性操作工具
 */
public class MemberUtils {
	/**
	 * 获取Bean属性
	 */
	public static Field getField(Class<?> cls, String fieldName) throws NoSuchFieldException {
		try {
			// Only fields declared by cls itself are found; inherited fields raise
			// NoSuchFieldException.
			Field field = cls.getDeclaredField(fieldName);
			return field;
		} catch (NoSuchFieldException e) {
			throw new NoSuchFieldException("No such field: " + fieldName + "() on class: " + cls.getName());
		}
	}

	/**
	 * 获取Bean属性值
	 */
	public static Object getFieldValue(Field field, Object target) throws IllegalArgumentException, IllegalAccessException {
		// For a static field the target is ignored.
		return field.get(target);
	}

	/**
	 * 设置Bean属性值
	 */
	public static void setFieldValue(Field field, Object target, Object value) throws IllegalArgumentException, IllegalAccessException {
		field.set(target, value);
	}

	/**
	 * 列出属性信息
	 */
	public static void debugMember(Class<?> cls) {
		Field field_list[] = cls.getDeclaredFields();
		for (Field field : field_list) {
			System.out.println("name = " + field.getName());
			System.out.println("type = " + field.getType());
			// Prints only whether the field is public, not its full modifier set.
			System.out.println("modifiers = " + Modifier.isPublic(field.getModifiers()));
		}
	}
}
