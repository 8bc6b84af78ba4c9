/*
 * Finds and invokes public constructors by reflection. invokeConstructor derives parameter types
 * from its arguments, looks up the constructor through getConstructor and instantiates it. Lookup
 * failures are rethrown with messages naming the class. debugConstructor prints every declared
 * constructor with its public flag, parameters and declared exceptions.
 */
package cc.zuv.lang.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

/**
 * 构造方法操作工具
 */
public class ConstructorUtils {
	/**
	 * 反射调用构造器
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invokeConstructor(Class<T> cls, Object... args) throws NoSuchMethodException, InstantiationException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Types come from each argument's exact runtime class, so each arg must be non-null.
		// Passing an Integer looks for a (Integer) constructor, not (int) or (Number).
		Class<?> parameterTypes[] = new Class[args.length];

		for (int i = 0; i < args.length; i++) {
			parameterTypes[i] = args[i].getClass();
		}

		// Exceptions thrown inside the constructor body reach the caller as
		// InvocationTargetException from newInstance.
		try {
			Constructor<T> ctor = getConstructor(cls, parameterTypes);
			return ctor.newInstance(args);
		} catch (SecurityException e) {
			throw new SecurityException("No accessible constructor on object: " + cls.getName());
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodException("No such constructor on object: " + cls.getName());
		}
	}

	/**
	 * 获取Bean构造器
	 */
	public static <T> Constructor<T> getConstructor(Class<T> cls, Class<?>... parameterTypes) throws SecurityException, NoSuchMethodException {
		try {
			// Class.getConstructor matches only public constructors whose parameter types equal
			// the given ones exactly.
			return cls.getConstructor(parameterTypes);
		} catch (SecurityException e) {
			throw new SecurityException("No accessible constructor on object: " + cls.getName());
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodException("No such constructor on object: " + cls.getName());
		}
	}

	/**
	 * 列出构造器信息
	 */
	public static void debugConstructor(Class<?> cls) {
		// Declared constructors include non-public ones; the access line prints true only for
		// public ones.
		Constructor<?> list[] = cls.getDeclaredConstructors();
		for (Constructor<?> constructor : list) {
			System.out.println("\n\rname = " + constructor.getName());
			System.out.println("access = " + Modifier.isPublic(constructor.getModifiers()));
			Class<?> parameters[] = constructor.getParameterTypes();
			for (int j = 0; j < parameters.length; j++) {
				System.out.println("parameter #" + j + " " + parameters[j]);
			}
			Class<?> execptions[] = constructor.getExceptionTypes();
			for (int j = 0; j < execptions.length; j++) {
				System.out.println("execption #" + j + " " + execptions[j]);
			}
		}
	}
}
