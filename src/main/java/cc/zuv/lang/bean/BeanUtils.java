/*
 * Prints to standard output the methods, with parameter type names, and the properties found by
 * JavaBeans introspection of a class.
 */
package cc.zuv.lang.bean;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * Bean操作工具类
 */
public class BeanUtils {
    /**
     * 打印Bean的所有方法和属性
     */
    public static void debugBean(Class<?> cls) throws IntrospectionException {
        // Using the superclass as stop class limits the report to features introduced by cls
        // itself. A getName/setName(String) pair prints "getName", then "setName
        // java.lang.String", then "name java.lang.String".
        BeanInfo info = Introspector.getBeanInfo(cls, cls.getSuperclass());
        MethodDescriptor[] mDescArray = info.getMethodDescriptors();
        for (int i = 0; i < mDescArray.length; i++) {
            String methodName = mDescArray[i].getName();
            System.out.print(methodName);
            Method methodObj = mDescArray[i].getMethod();
            Class<?> parameters[] = methodObj.getParameterTypes();
            if (parameters.length > 0) {
                for (int j = 0; j < parameters.length; j++) {
                    System.out.print(" " + parameters[j].getName());
                }
            }
            System.out.println();
        }
        PropertyDescriptor[] mPropertyArray = info.getPropertyDescriptors();
        for (int i = 0; i < mPropertyArray.length; i++) {
            String propertyName = mPropertyArray[i].getName();
            Class<?> propertyType = mPropertyArray[i].getPropertyType();
            System.out.println(propertyName + " " + propertyType.getName());
        }
    }
}
